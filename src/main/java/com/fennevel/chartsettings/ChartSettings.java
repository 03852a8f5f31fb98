/*
 * Builds the top-level chart settings form from live state in the ChartOptionsDocument singleton.
 * Each toggle field reads its checked state through a supplier that queries the document, and its
 * listener writes back to the same document; some listeners also report an analytics event. A
 * nested moving-averages form comes first among the overlays, and nested Bollinger Bands and
 * Parabolic SAR editors follow their toggles. At the end, study entries are generated as one
 * toggle plus one nested StudySettings form per name from getStudyNames, so the field count grows
 * with the number of studies.
 */
package com.fennevel.chartsettings;

import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BollingerBandsOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BookValueLineOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.ParabolicSarOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.TradeMarkersOverlayType;
import com.fennevel.ui.forms.DynamicForm;
import com.fennevel.ui.forms.FormFieldImpl;
import com.fennevel.util.Analytics;

import java.util.ArrayList;
import java.util.List;

public class ChartSettings implements DynamicForm.FormModel{

	/**
	 * The order of the list is the display order: general toggles, then overlays, then studies.
	 * Each supplier reads the document when it is invoked, not when this list is built.
	 */
	@Override
	public List<DynamicForm.FormField> getFields() {
        List <DynamicForm.FormField> fields = new ArrayList<DynamicForm.FormField>();

        // The "General" hint is set only on this first field. Later groups put their hint on their
        // own first field, such as "Overlays" and "Studies".
        fields.add(new FormFieldImpl.Builder().withKey("Combine Price & Volume Chart")
                    .withHint("General")
                    .withType(DynamicForm.FormField.FieldType.bool)
                    .withValueSupplier(new FormFieldImpl.FieldValueSupplier() {
                        @Override
                        public Object supplyValue() {
                            return ChartOptionsDocument.getInstance().isCombineVolAndPrice();
                        }
                    })
                    .withListener(new FormFieldImpl.FieldChangeListener() {
                        @Override
                        public void onChanged(Object value, DynamicForm form) {
                            // The instanceof check skips null and non-Boolean values, so only a
                            // real boolean updates the document. Only then is the analytics event
                            // sent, with the value text "true" or "false" as its label.
                            if (value instanceof Boolean){
                                ChartOptionsDocument.getInstance().setCombineVolAndPrice(((Boolean) value).booleanValue());
                                Analytics.trackEventWithLabel("Chart Settings", "Set Combine Price & Vol Chart", value.toString());

                            }
                        }
                    })
                    .build());

        fields.add(new FormFieldImpl.Builder().withKey("Display News Chart")
                .withType(DynamicForm.FormField.FieldType.bool)
                .withValueSupplier(new FormFieldImpl.FieldValueSupplier() {
                    @Override
                    public Object supplyValue() {
                        return ChartOptionsDocument.getInstance().isDisplayNews();
                    }
                })
                .withListener(new FormFieldImpl.FieldChangeListener() {
                    @Override
                    public void onChanged(Object value, DynamicForm form) {
                        if (value instanceof Boolean){
                            ChartOptionsDocument.getInstance().updateDisplayNews(((Boolean) value).booleanValue());
                            Analytics.trackEventWithLabel("Chart Settings", "Set Display News", value.toString());


                        }
                    }
                })
                .build());

        fields.add(new FormFieldImpl.Builder().withKey("Trade Position Line")
                .withType(DynamicForm.FormField.FieldType.bool)
                .withValueSupplier(new FormFieldImpl.FieldValueSupplier() {
                    @Override
                    public Object supplyValue() {
                        // A fresh BookValueLineOverlayType is made for each query and each toggle.
                        // For this field to work, hasOverlay and toggleOverlay must match overlays
                        // by type or content rather than by instance.
                        return ChartOptionsDocument.getInstance().hasOverlay(new BookValueLineOverlayType());
                    }
                })
                .withListener(new FormFieldImpl.FieldChangeListener() {
                    @Override
                    public void onChanged(Object value, DynamicForm form) {
                        if (value instanceof Boolean){
                            // toggleOverlay flips the current state instead of applying value, so
                            // the checkbox and the document stay in step only if the shown state
                            // matched the document before the click.
                            ChartOptionsDocument.getInstance().toggleOverlay(new BookValueLineOverlayType());
                            Analytics.trackEventWithLabel("Chart Settings", "Set Trade Position Line", value.toString());

                        }
                    }
                })
                .build());

        fields.add(new FormFieldImpl.Builder().withKey("Trade Markers")
                .withType(DynamicForm.FormField.FieldType.bool)
                .withValueSupplier(new FormFieldImpl.FieldValueSupplier() {
                    @Override
                    public Object supplyValue() {
                        return ChartOptionsDocument.getInstance().hasOverlay(new TradeMarkersOverlayType());
                    }
                })
                .withListener(new FormFieldImpl.FieldChangeListener() {
                    @Override
                    public void onChanged(Object value, DynamicForm form) {
                        if (value instanceof Boolean){
                            ChartOptionsDocument.getInstance().toggleOverlay(new TradeMarkersOverlayType());
                            Analytics.trackEventWithLabel("Chart Settings", "Set Trade Markers", value.toString());

                        }
                    }
                })
                .build());

        // A form-type field takes a nested FormModel as its value instead of a supplier and
        // listener. Here MovingAveragesSettings provides its own toggles and the periods editor.
        fields.add(new FormFieldImpl.Builder().withKey("Moving Averages")
                        .withType(DynamicForm.FormField.FieldType.form)
                        .withHint("Overlays")
                        .withValue(movingAveragesSettings())
                        .build());

        fields.add(new FormFieldImpl.Builder().withKey("Bollinger Bands")
                .withType(DynamicForm.FormField.FieldType.bool)
                .withValueSupplier(new FormFieldImpl.FieldValueSupplier() {
                    @Override
                    public Object supplyValue() {
                        return ChartOptionsDocument.getInstance().hasOverlay(new BollingerBandsOverlayType());
                    }
                })
                .withListener(new FormFieldImpl.FieldChangeListener() {
                    @Override
                    public void onChanged(Object value, DynamicForm form) {
                        // No instanceof check guards this toggle, unlike the fields above. Any
                        // value, null included, flips the overlay, and no analytics event is sent.
                        ChartOptionsDocument.getInstance().toggleOverlay(new BollingerBandsOverlayType());
                    }
                })
                .build());
        // This nested editor sits right after its toggle, is labelled "Edit" and has no key.
        // BollingerBandsSettings supplies its own action title with the stored period and
        // multiplier.
        fields.add(new FormFieldImpl.Builder()
                .withLabel("Edit")
                .withType(DynamicForm.FormField.FieldType.form)
                .withValue(bollingerBandsSettings())
                .build());
        fields.add(new FormFieldImpl.Builder().withKey("Parabolic SAR")
                .withType(DynamicForm.FormField.FieldType.bool)
                .withValueSupplier(new FormFieldImpl.FieldValueSupplier() {
                    @Override
                    public Object supplyValue() {
                        return ChartOptionsDocument.getInstance().hasOverlay(new ParabolicSarOverlayType());
                    }
                })
                .withListener(new FormFieldImpl.FieldChangeListener() {
                    @Override
                    public void onChanged(Object value, DynamicForm form) {
                        ChartOptionsDocument.getInstance().toggleOverlay(new ParabolicSarOverlayType());
                    }
                })

                .build());
        // Follows the same pattern as the Bollinger editor; the SAR form's action title shows the
        // stored multiplier.
        fields.add(new FormFieldImpl.Builder()
                .withLabel("Edit")
                .withType(DynamicForm.FormField.FieldType.form)
                .withValue(parabolicSarSettings())
                .build());
        //Studies
        boolean isFirst = true;

        // Each study name is captured as a final variable, so the supplier and listener built in
        // this pass keep referring to that study. Every name must have a definition map that holds
        // a "label" string, because the cast and get run without a null check.
        for (final String studyName: ChartOptionsDocument.getInstance().getStudyNames()){
            String label = (String) ((java.util.Map)ChartOptionsDocument.getInstance().getStudyDefinitions().get(studyName)).get("label");
            FormFieldImpl.Builder builder = new FormFieldImpl.Builder()
                    .withKey(label)
                    .withType(DynamicForm.FormField.FieldType.bool)
                    .withValueSupplier(new FormFieldImpl.FieldValueSupplier() {
                            @Override
                            public Object supplyValue() {
                                return ChartOptionsDocument.getInstance().hasStudy(studyName);
                            }
                    })
                    .withListener(new FormFieldImpl.FieldChangeListener() {
                        @Override
                        public void onChanged(Object value, DynamicForm form) {
                            // Toggles by name whatever the value is, so the study flips between
                            // active and inactive on each change event.
                            ChartOptionsDocument.getInstance().toggleStudyByName(studyName);

                        }
                    });
            // Only the first study toggle gets the "Studies" hint. With no study names, the loop
            // adds nothing and no hint appears.
            if (isFirst){
                builder.withHint("Studies");
                isFirst = false;
            }
            fields.add(builder.build());
            // Each study toggle is followed by a nested form with no key, whose StudySettings
            // model edits that study's parameters.
            fields.add(new FormFieldImpl.Builder()
                    .withType(DynamicForm.FormField.FieldType.form)
                    .withValue(new StudySettings(studyName)).build());
        }

		return fields;
	}

    /**
     * These helpers build a new nested model each time getFields runs, so no settings model is
     * shared between calls.
     */
    private DynamicForm.FormModel parabolicSarSettings() {
        return new ParabolicSarSettings();
    }

    private DynamicForm.FormModel bollingerBandsSettings() {
        return new BollingerBandsSettings();
    }

    DynamicForm.FormModel movingAveragesSettings() {
        return new MovingAveragesSettings();
    }


    @Override
	public String getTitle() {
		return "Chart Setting";
	}

	@Override
	public String getActionTitle() {
		return null;
	}

    /**
     * This form uses the same minimum width as the available-periods form; the nested Bollinger,
     * SAR and study forms return 0.
     */
    @Override
    public int getMinWidth() {
        return 400;
    }
}

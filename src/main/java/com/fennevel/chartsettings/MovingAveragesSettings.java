/*
 * Builds the moving-averages form: a nested editor for the list of available periods, followed by
 * one SMA and one EMA toggle per period. The periods come from SmaOverlayType.getPeriods() and are
 * sorted before both groups are generated, so the two groups list the same periods in the same
 * ascending order. Each toggle holds one overlay object made by an OverlayFactory, and uses it
 * both to report and to flip its state in ChartOptionsDocument.
 */
package com.fennevel.chartsettings;

import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BaseOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.EmaOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.SmaOverlayType;
import com.fennevel.ui.forms.DynamicForm;
import com.fennevel.ui.forms.FormFieldImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MovingAveragesSettings implements DynamicForm.FormModel {

    @Override
    public int getMinWidth() {
        return 350;
    }

    @Override
    public List<DynamicForm.FormField> getFields() {
        ArrayList <DynamicForm.FormField>fields = new ArrayList<DynamicForm.FormField>();
        // The nested editor's key is the current periods text itself, or "None Defined" when that
        // text is blank.
        fields.add(new FormFieldImpl.Builder().withKey(getPeriodsLabel())
                .withType(DynamicForm.FormField.FieldType.form)
                .withHint("Available Periods")
                .withValue(availablePeriodsSettings())
                .build());

        ArrayList<Integer> periods = SmaOverlayType.getPeriods();
        // Sorts in place the list that getPeriods returned. For example, [50, 10, 200] becomes
        // [10, 50, 200], which gives "SMA (10)", "SMA (50)", "SMA (200)" and then the same three
        // EMA keys.
        Collections.sort(periods);

        addOverlays(fields, periods, "SMA", new OverlayFactory() {
            @Override
            public BaseOverlayType create(int period) {
                SmaOverlayType overlay = new SmaOverlayType();
                overlay.setPeriod(period);
                return overlay;
            }
        });
        addOverlays(fields, periods, "EMA", new OverlayFactory() {
            @Override
            public BaseOverlayType create(int period) {
                com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.EmaOverlayType overlay = new EmaOverlayType();
                overlay.setPeriod(period);
                return overlay;
            }
        });
        return fields;
    }

    public String getPeriodsLabel(){
        String label = SmaOverlayType.periodsSetting();
        // Blank or whitespace-only text, such as "   ", yields "None Defined"; any other text is
        // returned untrimmed.
        return label.trim().length() == 0 ? "None Defined": label;
    }

    public void addOverlays(ArrayList<DynamicForm.FormField> fields,
                            ArrayList<Integer> periods,
                            String overlayName,
                            OverlayFactory factory){
        boolean isFirst = true;
        for (final Number period: periods){
            // The overlay is created once per period and captured by both callbacks, so the toggle
            // and the state check work on the same object.
            final BaseOverlayType overlay = factory.create(period.intValue());
            FormFieldImpl.Builder builder = new FormFieldImpl.Builder()
                    .withKey(String.format("%s (%s)", overlayName, period))
                    .withType(DynamicForm.FormField.FieldType.bool)
                    .withListener(new FormFieldImpl.FieldChangeListener() {
                        @Override
                        public void onChanged(Object value, DynamicForm form) {
                            ChartOptionsDocument.getInstance().toggleOverlay(overlay);
                        }
                    })
                    .withValueSupplier(new FormFieldImpl.FieldValueSupplier() {
                        @Override
                        public Object supplyValue() {
                            return ChartOptionsDocument.getInstance().hasOverlay(overlay);
                        }
                    });
            // Only the first toggle in each group carries the group name as its hint. An empty
            // period list adds no fields and no hint.
            if (isFirst){
                builder.withHint(overlayName);
                isFirst = false;
            }
            fields.add(builder.build());
        }
    }

    /**
     * Lets addOverlays stay the same for SMA and EMA: the factory turns a period into a configured
     * overlay of the right type.
     */
    private interface OverlayFactory {
        BaseOverlayType create(int period);
    }

    private DynamicForm.FormModel availablePeriodsSettings() {
        return new AvailablePeriodsSettings();
    }

    @Override
    public String getTitle() {
        return "Moving Averages";
    }

    @Override
    public String getActionTitle() {
        return null;
    }
}

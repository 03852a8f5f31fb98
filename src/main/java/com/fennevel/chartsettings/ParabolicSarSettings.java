/*
 * Builds the Parabolic SAR editing form with one text field for the multiplier, backed by static
 * settings on ParabolicSarOverlayType. The supplier parses the stored string with fallbacks. The
 * listener saves the raw text and posts "chartOptionsNeedSetup" on the EventBus, and the action
 * title shows the stored multiplier.
 */
package com.fennevel.chartsettings;

import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.ParabolicSarOverlayType;
import com.fennevel.ui.forms.DynamicForm;
import com.fennevel.ui.forms.FormFieldImpl;

import java.util.ArrayList;
import java.util.List;

public class ParabolicSarSettings implements DynamicForm.FormModel {
    @Override
    public int getMinWidth() {
        return 0;
    }

    @Override
    public List<DynamicForm.FormField> getFields() {
        List <DynamicForm.FormField>fields = new ArrayList<DynamicForm.FormField>();

        fields.add(new FormFieldImpl.Builder().withKey("Multiplier")
                .withType(DynamicForm.FormField.FieldType.text)
                .withValueSupplier(getMultiplier())
                .withListener(setMultiplier())
                .build());
        return fields;
    }

    public FormFieldImpl.FieldValueSupplier getMultiplier(){

        return new FormFieldImpl.FieldValueSupplier(){
            @Override
            public Object supplyValue() {
                // Example: a stored "0.03" shows as 0.03. An unparseable stored value leads to the
                // type's default multiplier, and if that fails too, to 0.02.
                String selected = ParabolicSarOverlayType.multiplierSetting();
                Double value;
                // falls back to the default multiplier, then to 0.02
                try{
                    value = Double.parseDouble(selected);
                }catch(NumberFormatException e){
                    try{
                        value = Double.parseDouble(ParabolicSarOverlayType.defaultMultiplier());
                    }catch(NumberFormatException e1){
                        value = 0.02;
                    }
                }
                return value;
            }
        };
    }
    public FormFieldImpl.FieldChangeListener setMultiplier(){
        return new FormFieldImpl.FieldChangeListener(){
            @Override
            public void onChanged(Object value, DynamicForm form) {
                // Null is ignored. Any other value is saved via toString() without trimming, then
                // the event is posted with a null payload.
                if (value != null){
                    ParabolicSarOverlayType.saveMultiplier(value.toString());
                    EventBus.getInstance().post("chartOptionsNeedSetup", null);
                }

            }
        };
    }

    @Override
    public String getTitle() {
        return "Parabolic SAR";
    }

    @Override
    public String getActionTitle() {
        // Uses the stored string, e.g. "Edit (0.02)", so unparseable text appears here exactly as
        // typed.
        return String.format("Edit (%s)", ParabolicSarOverlayType.multiplierSetting());
    }
}

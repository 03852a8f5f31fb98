/*
 * Builds the Bollinger Bands editing form with two text fields, period and multiplier, each backed
 * by a static setting on BollingerBandsOverlayType. The suppliers parse the stored string and fall
 * back to the type's default, then to a fixed constant, so the form shows a number even when a
 * stored string does not parse. The listeners save the raw text and post "chartOptionsNeedSetup"
 * on the EventBus. The action title is built from the stored strings, not from the parsed values.
 */
package com.fennevel.chartsettings;

import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BollingerBandsOverlayType;
import com.fennevel.ui.forms.DynamicForm;
import com.fennevel.ui.forms.FormFieldImpl;

import java.util.ArrayList;
import java.util.List;

public class BollingerBandsSettings implements DynamicForm.FormModel {
    @Override
    public int getMinWidth() {
        return 0;
    }

    @Override
    public List<DynamicForm.FormField> getFields() {
        List <DynamicForm.FormField>fields = new ArrayList<DynamicForm.FormField>();
        fields.add(new FormFieldImpl.Builder().withKey("Period")
                .withType(DynamicForm.FormField.FieldType.text)
                .withValueSupplier(getPeriod())
                .withListener(setPeriod())
                .build());
        fields.add(new FormFieldImpl.Builder().withKey("Multiplier")
                .withType(DynamicForm.FormField.FieldType.text)
                .withValueSupplier(getMultiplier())
                .withListener(setMultiplier())
                .build());
        return fields;
    }

    public FormFieldImpl.FieldValueSupplier getPeriod(){

        return new FormFieldImpl.FieldValueSupplier(){
            @Override
            public Object supplyValue() {
                // Example: a stored "abc" fails parseInt, so the default period string is tried
                // next; if that is also unparseable, the field shows 10. Integer.parseInt throws
                // NumberFormatException on null as well, so a missing setting takes the same path.
                String selected = BollingerBandsOverlayType.periodSetting();
                Integer value;
                // falls back to the default period, then to 10
                try{
                    value = Integer.parseInt(selected);
                }catch(NumberFormatException e){
                    try{
                        value = Integer.parseInt(BollingerBandsOverlayType.defaultPeriod());
                    }catch(NumberFormatException e1){
                        value = 10;
                    }
                }
               return value;
            }
        };
    }
    public FormFieldImpl.FieldChangeListener setPeriod(){
        return new FormFieldImpl.FieldChangeListener(){
            @Override
            public void onChanged(Object value, DynamicForm form) {
                // Null means there is nothing to store. The text is saved unchanged, without
                // trimming, and the event carries no payload.
                if (value != null){
                    BollingerBandsOverlayType.savePeriod(value.toString());
                    EventBus.getInstance().post("chartOptionsNeedSetup", null);
                }

            }
        };
    }

    public FormFieldImpl.FieldValueSupplier getMultiplier(){

        return new FormFieldImpl.FieldValueSupplier(){
            @Override
            public Object supplyValue() {
                String selected = BollingerBandsOverlayType.multiplierSetting();
                Double value;
                // falls back to the default multiplier, then to 0.02
                try{
                    // Uses the same two-step fallback as the period, but with doubles: "2.5"
                    // parses to 2.5, while "x" leads to the default multiplier and then to 0.02.
                    value = Double.parseDouble(selected);
                }catch(NumberFormatException e){
                    try{
                        value = Double.parseDouble(BollingerBandsOverlayType.defaultMultiplier());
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
                if (value != null){
                    BollingerBandsOverlayType.saveMultiplier(value.toString());
                    EventBus.getInstance().post("chartOptionsNeedSetup", null);
                }

            }
        };
    }

    @Override
    public String getTitle() {
        return "Bollinger Bands";
    }

    @Override
    public String getActionTitle() {
        // Shows the stored strings as they are, e.g. "Edit (20, 2)". An unparseable stored period
        // appears here in raw form even though the field shows a fallback number.
        return String.format("Edit (%s, %s)",
                BollingerBandsOverlayType.periodSetting(), BollingerBandsOverlayType.multiplierSetting());
    }
}

/*
 * Builds a one-field form for editing the moving-average periods as one text value. Each time the
 * field asks for a value, it reads the current text from SmaOverlayType.periodsSetting(). A change
 * writes the trimmed text back through SmaOverlayType.savePeriods.
 */
package com.fennevel.chartsettings;

import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.SmaOverlayType;
import com.fennevel.ui.forms.DynamicForm;
import com.fennevel.ui.forms.FormFieldImpl;

import java.util.ArrayList;
import java.util.List;

public class AvailablePeriodsSettings implements DynamicForm.FormModel {
    @Override
    public int getMinWidth() {
        return 400;
    }

    @Override
    public List<DynamicForm.FormField> getFields() {
        List <DynamicForm.FormField>fields = new ArrayList<DynamicForm.FormField>();
        fields.add(new FormFieldImpl.Builder().withKey("Periods")
                .withType(DynamicForm.FormField.FieldType.text)
                .withValueSupplier(getPeriods())
                .withListener(setPeriods())
                .build());
        return fields;
    }

    /**
     * A null value is ignored. Any other value is converted with toString() and trimmed, so " 20 "
     * is saved as "20". This listener posts no chart-refresh event, unlike the Bollinger and SAR
     * forms.
     */
    private FormFieldImpl.FieldChangeListener setPeriods() {
        return new FormFieldImpl.FieldChangeListener(){

            @Override
            public void onChanged(Object value, DynamicForm form) {

                if (value != null){
                    SmaOverlayType.savePeriods(value.toString()
                            .trim());
                }

            }
        };
    }

    private FormFieldImpl.FieldValueSupplier getPeriods() {
        return new FormFieldImpl.FieldValueSupplier() {

            @Override
            public Object supplyValue() {
                return SmaOverlayType.periodsSetting();
            }
        };
    }

    @Override
    public String getTitle() {
        return "Available Periods";
    }

    @Override
    public String getActionTitle() {
        return null;
    }
}

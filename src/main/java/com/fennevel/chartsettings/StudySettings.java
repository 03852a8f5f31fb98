/*
 * Builds an editor for the parameters of one study, named at construction, from its
 * OverlayDefinition in ChartOptionsDocument. For each parameter, getFields reads its type, label
 * and property key from the definition and seeds a shared values map with the current value. It
 * then creates a field whose supplier reads that map. On a change, the listener updates the map,
 * then saveProperty swaps the document's study for one carrying the new value, saves the options
 * and stores the value under the parameter's property key.
 */
package com.fennevel.chartsettings;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaydef.OverlayDefinition;
import com.fennevel.ui.forms.DynamicForm;
import com.fennevel.ui.forms.FormFieldImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StudySettings implements DynamicForm.FormModel {
    private String studyName;
    /**
     * Holds parameter values by parameter name, shared by every supplier and listener this
     * instance creates. getFields overwrites the entries from the study each time it runs.
     */
    private HashMap values;
    /**
     * Maps a parameter's "type" string to a field type. Any other type string gets null from get,
     * so such a parameter gets a null field type.
     */
    private HashMap<String, DynamicForm.FormField.FieldType> types;

    public StudySettings(String label) {

        this.studyName = label;
        values = new HashMap<String, String>();
        types = new HashMap<String, DynamicForm.FormField.FieldType>();
        types.put("float", DynamicForm.FormField.FieldType.decimal);
        types.put("integer", DynamicForm.FormField.FieldType.integer);
        types.put("unsigned", DynamicForm.FormField.FieldType.unsigned);
        types.put("unsignedfloat", DynamicForm.FormField.FieldType.unsignedDecimal);
    }

    @Override
    public int getMinWidth() {
        return 0;
    }

    @Override
    public List<DynamicForm.FormField> getFields() {

        List <DynamicForm.FormField>fields = new ArrayList<DynamicForm.FormField>();
        java.util.Map props = new HashMap();

        // Fields are built from the copy returned by copy(); edits reach the document only through
        // saveProperty.
        OverlayDefinition study = ChartOptionsDocument.getInstance().getOrCreateStudy(studyName).copy();
        for (final String name : study.getParamNames()){
            java.util.Map param = study.findEntry(name);
            String type = (String)param.get("type");
            String label = (String)param.get("label");
            final String propKey = (String)param.get("propKey");

            values.put(name, study.getParams().get(name));

            DynamicForm.FormField.FieldType fieldType = (DynamicForm.FormField.FieldType)types.get(type);
            fields.add(new FormFieldImpl.Builder().withKey(label)
                    .withType(fieldType)
                    .withValueSupplier(new FormFieldImpl.FieldValueSupplier() {
                        @Override
                        public Object supplyValue() {
                            return values.get(name);
                        }
                    })
                    .withListener(new FormFieldImpl.FieldChangeListener() {
                        @Override
                        public void onChanged(Object value, DynamicForm form) {
                            if (value != null){
                                // The value is stored as text and then read back from the same
                                // map, so saveProperty receives exactly that string; for example,
                                // 14 becomes "14".
                                values.put(name, value.toString());
                                saveProperty(studyName, name,
                                        (String)getValues().get(name), propKey);
                            }
                        }
                    })
                    .build());
        }
        return fields;
    }

    private HashMap getValues() {
        return values;
    }

    // Replaces the active study with one carrying the new parameter value and persists the value.
    public void saveProperty(String studyName, String name, String value, String propKey) {
        // When findStudy returns null, only the property is stored. Otherwise the old definition
        // is removed before the one from withParam is added, and then the options are saved.
        OverlayDefinition study = ChartOptionsDocument.getInstance().findStudy(studyName);
        if (study != null){
            ChartOptionsDocument.getInstance().removeStudy(study);
            ChartOptionsDocument.getInstance().addStudy(study.withParam(value, name));
            ChartOptionsDocument.getInstance().saveOptions();
        }
        AppProperties.storeProperty(propKey, value);
    }

    @Override
    public String getTitle() {
       // The study's definition holds its title under "label".
       java.util.Map defs = (java.util.Map)ChartOptionsDocument.getInstance().getStudyDefinitions().get(studyName);
        // A study with no definition gets an empty title.
        return defs != null ? String.valueOf(defs.get("label")) : "";
    }

    @Override
    public String getActionTitle() {

        // Lists the study's parameter values in parameter-name order, separated by commas. For
        // example, values 20 and 2 give "Edit (20, 2)", a null value leaves an empty slot such as
        // "Edit (, 2)", and no parameters give "Edit ()".
        StringBuilder builder = new StringBuilder("Edit (");
        boolean isFirst = true;

        OverlayDefinition study = ChartOptionsDocument.getInstance().getOrCreateStudy(studyName).copy();

        for (final String name : study.getParamNames()){
            if (!isFirst){
                builder.append(", ");
            }
            Object value = study.getParams().get(name);
            if (value != null){
                builder.append(value.toString());
            }
            isFirst = false;

        }
        builder.append(")");
        return builder.toString();

    }
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: a column of a filter container, on a field path ("settlecenter.name"), with its default values. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {

    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The first default value, or null. */
    public String getDefaultValue() {
        return defaultValues.isEmpty() ? null : String.valueOf(defaultValues.get(0));
    }

    /** One default value; null clears the defaults. */
    public void setDefaultValue(String defaultValue) {
        defaultValues.clear();
        if (defaultValue != null) {
            defaultValues.add(defaultValue);
        }
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues.clear();
        defaultValues.addAll(values);
    }

    @Override
    public String toString() {
        return fieldName + (defaultValues.isEmpty() ? "" : "=" + defaultValues);
    }
}

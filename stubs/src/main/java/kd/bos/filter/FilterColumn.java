/* Stand-in for the host platform (kd.bos), written from this project's callers: a column of a filter container, on a field path ("company.number"), with its default values. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {

    private final String fieldName;
    private LocaleString caption;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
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
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: a common (always shown) column of a filter container, with the items of a combo field. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private final List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String toString() {
        return getFieldName() + (getCaption() == null ? "" : " \"" + getCaption() + "\"")
                + (getDefaultValues().isEmpty() ? "" : " default=" + (getDefaultValues().size() == 1 ? getDefaultValue() : getDefaultValues())) + (comboItems.isEmpty() ? "" : " items=" + comboItems);
    }
}

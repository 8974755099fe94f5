/* Stand-in for the host platform (kd.bos), written from this project's callers: a combo field's editor and the items it offers. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> items) {
        comboItems = new ArrayList<>(items);
    }

    /** The items set by a plug-in, or null when the field offers its metadata's items. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String describe() {
        String must = super.describe();
        return comboItems == null ? must : (must == null ? "" : must + ", ") + "items " + comboItems;
    }
}

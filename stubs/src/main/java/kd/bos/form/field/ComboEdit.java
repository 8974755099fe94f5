/* Stand-in for the host platform (kd.bos), written from this project's callers: the editor of a combo or multi-select combo field; plug-ins narrow the items it offers. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    /** The items offered, or null while the field's own items are offered. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String describe() {
        String d = super.describe();
        return comboItems == null ? d : (d == null ? "" : d + ", ") + "items=" + comboItems;
    }
}

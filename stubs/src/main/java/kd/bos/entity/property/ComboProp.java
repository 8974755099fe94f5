/* Stand-in for the host platform (kd.bos), written from this project's callers: a combo (drop-down) or multi-select combo field and its items. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String kind) {
        super(name, kind);
    }

    /** The items given by the metadata as "v1,v2,..." (each item's name is its value here). */
    public void setItems(String values) {
        for (String v : values.split(",")) {
            comboItems.add(new ValueMapItem(v, new LocaleString(v)));
        }
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}

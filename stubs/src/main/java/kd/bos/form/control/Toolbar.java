/* Stand-in for the host platform (kd.bos), written from this project's callers: a toolbar whose items the user clicks. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /** The user clicks an item of the toolbar. */
    public void itemClick(String itemKey) {
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey));
        }
    }
}

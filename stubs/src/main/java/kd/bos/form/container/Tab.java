/* Stand-in for the host platform (kd.bos), written from this project's callers: a tab container: the user selects its pages. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String selected;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The user selects the page tabKey; the listeners hear it. */
    public void select(String tabKey) {
        selected = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(e));
    }

    @Override
    public String describe() {
        return selected == null ? null : "page " + selected;
    }
}

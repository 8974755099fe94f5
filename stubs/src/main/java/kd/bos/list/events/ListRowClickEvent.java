/* Stand-in for the host platform (kd.bos), written from this project's callers: a row of a bill list was clicked. */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {

    private final ListSelectedRow row;

    public ListRowClickEvent(Object source, ListSelectedRow row) {
        super(source);
        this.row = row;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return row;
    }
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: the grid of a bill list: its selected rows, its column settings and whether it is a lookup. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.standin.Meta;

public class BillList extends Control {

    /** What the list was opened as. */
    public static class Context {
        private boolean lookup;

        public boolean isLookup() {
            return lookup;
        }

        public void setLookup(boolean lookup) {
            this.lookup = lookup;
        }
    }

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<Map<String, Object>> listFieldsControlColumns = new ArrayList<>();
    private final Context context = new Context();

    /** The bill form whose records the list shows. */
    public String getBillFormId() {
        return ((IListView) view).getBillFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The list's columns as configured: maps with "listFieldKey" and the "visible" bits. */
    public List<Map<String, Object>> getListFieldsControlColumns() {
        return listFieldsControlColumns;
    }

    /** The entity the list shows. */
    public MainEntityType getEntityType() {
        return Meta.entity(view.getEntityId());
    }

    public Context getContext() {
        return context;
    }

    /** The user selects records of the list by pk; each row key is the record's place in the selection. */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (int i = 0; i < pks.length; i++) {
            selectedRows.add(new ListSelectedRow(pks[i], i));
        }
    }

    @Override
    public String describe() {
        return selectedRows.isEmpty() ? null : "selected " + selectedRows;
    }
}

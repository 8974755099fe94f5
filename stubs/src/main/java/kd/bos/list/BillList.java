/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: the grid of a bill list: its rows,
 * selected rows, column settings and whether it is a lookup. It is the grid of a list form, or a list embedded in a
 * form (control type "billlist:entityId"), which reads its rows through its own filter and setFilter listeners and
 * hands its rows, row clicks and hyperlinks to its listeners.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforePackageDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class BillList extends Control {

    /** What the list was opened as. */
    public static class Context {
        private boolean lookup;

        public boolean isLookup() {
            return lookup;
        }
    }

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<Map<String, Object>> listFieldsControlColumns = new ArrayList<>();
    private final Context context = new Context();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<Object> rows = new ArrayList<>();
    private QFilter filter;
    private Object focusRowPkId;

    /** The bill form whose records the list shows (an embedded list's: the entity of its control type). */
    public String getBillFormId() {
        return view instanceof IListView ? ((IListView) view).getBillFormId() : getEntityId();
    }

    public String getEntityId() {
        if (view instanceof IListView) {
            return view.getEntityId();
        }
        String type = ((FormView) view).getMeta().controls.get(key);
        return type.substring(type.indexOf(':') + 1);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** The list's own filter (replaces the one set before). */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Reads the rows again (a list form reads through its plug-ins first). */
    public void refresh() {
        if (view instanceof IListView) {
            ((IListView) view).refresh();
        } else {
            read(new SetFilterEvent(new ArrayList<>(), null));
        }
    }

    /** Reads the rows: the records of the entity that pass e's filters, as the setFilter listeners add to them, and the list's own. */
    public void read(SetFilterEvent e) {
        new ArrayList<>(setFilterListeners).forEach(l -> l.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.add(filter);
        all.add(e.getMainOrgQFilter());
        rows.clear();
        rows.addAll(Query.pks(getEntityId(), all));
    }

    /** The pks of the rows, in order. */
    public List<Object> getRows() {
        return rows;
    }

    /** The rows as the list shows them: copies of their records, as the beforePackageData listeners leave them. */
    public DynamicObjectCollection getPageData() {
        DynamicObjectCollection page = new DynamicObjectCollection(getEntityType(), null);
        rows.forEach(pk -> page.add(Store.loadCopy(getEntityId(), pk)));
        BeforePackageDataEvent e = new BeforePackageDataEvent(this, page);
        new ArrayList<>(packageDataListeners).forEach(l -> l.beforePackageData(e));
        return page;
    }

    /** The pk of the row the user last clicked. */
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The user clicks the row at index: it is focused and selected; the row click listeners hear it. */
    public void clickRow(int index) {
        selectRows(index);
        ListRowClickEvent e = new ListRowClickEvent(this, selectedRows.get(0));
        new ArrayList<>(rowClickListeners).forEach(l -> l.listRowClick(e));
    }

    /** The user clicks a hyperlink cell of the row at index: it is focused; the hyperlink listeners hear it. */
    public void clickHyperlink(String fieldName, int index) {
        focusRowPkId = rows.get(index);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, index);
        new ArrayList<>(hyperClickListeners).forEach(l -> l.hyperLinkClick(e));
    }

    /** Selects the row at index (and focuses it); a list without that row keeps its selection. */
    public void selectRows(int index) {
        if (index >= rows.size()) {
            return;
        }
        focusRowPkId = rows.get(index);
        selectedRows.clear();
        selectedRows.add(new ListSelectedRow(focusRowPkId, index));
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
        return Meta.entity(getEntityId());
    }

    public Context getContext() {
        return context;
    }

    /** The user selects records of the list by pk; each row key is the record's row index in the list, with its bill number. */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (int i = 0; i < pks.length; i++) {
            ListSelectedRow row = new ListSelectedRow(pks[i], rows.indexOf(pks[i]));
            DynamicObject record = Store.find(getEntityId(), pks[i]);
            row.setBillNo(record != null && record.containsProperty("billno") ? record.getString("billno") : null);
            selectedRows.add(row);
        }
    }

    @Override
    public String describe() {
        if (!(view instanceof IListView)) {
            StringBuilder sb = new StringBuilder(getEntityId() + " list, " + rows.size() + " rows");
            getPageData().forEach(r -> sb.append("; ").append(r.getPkValue()).append(r.containsProperty("billno") ? " " + r.getString("billno") : ""));
            return sb + (selectedRows.isEmpty() ? "" : ", selected " + selectedRows);
        }
        return selectedRows.isEmpty() ? null : "selected " + selectedRows;
    }
}

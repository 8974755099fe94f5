/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the base of the treasury bill lists, with the selected rows' pks. */
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {

    /** The pk of the first selected row, or null. */
    public Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    public List<Long> getSelectedIdList() {
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        List<Long> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(((Number) r.getPrimaryKeyValue()).longValue()));
        return ids;
    }

    /** The bill form the list shows. */
    protected String getBillFormId() {
        return ((IListView) getView()).getBillFormId();
    }

    /** The entity the list shows. */
    protected String getDataEntityName() {
        return getView().getEntityId();
    }

    /** The permission item the list was opened with. */
    protected String getPermissionItem() {
        return getView().getFormShowParameter().getPermissionItemId();
    }

    /** The values the user chose in a column of the list's filter panel (a field path, "settlecenter.name"). */
    protected List<Object> getPageFilterColumnCache(String filterField) {
        return ((ListView) getView()).getFilterValues(filterField);
    }

    /** The filters a subclass adds to the choices of a filter column (its field, "org.name"). */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        return new ArrayList<>();
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        args.getQFilters().addAll(addCustomFilterForFilterCol(args.getFieldName()));
    }
}

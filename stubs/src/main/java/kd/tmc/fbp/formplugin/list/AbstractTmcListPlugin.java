/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the base of the treasury bill lists, with the selected rows' pks. */
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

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
}

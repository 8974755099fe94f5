/*
 * Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the base of a dynamic list
 * form, whose grid (entry "entryentity") the plug-in fills itself. It hands the events of the form's filter container
 * ("filtercontainerap") to the plug-in and reads the filters the filter plug-in keeps in the page cache ("qfilters",
 * a JSON list of serialized QFilters).
 */
package kd.tmc.fbp.formplugin.dync;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.filter.FilterContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTmcDyncListPlugin extends AbstractFormPlugin {

    protected abstract void fillPageData();

    protected abstract String getEntityName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filter = getControl("filtercontainerap");
        filter.addFilterContainerInitListener(this::filterContainerInit);
        filter.addSearchClickListener(this::filterSearchClickEvent);
        filter.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
    }

    public void filterContainerInit(FilterContainerInitEvent event) {
    }

    public void filterSearchClickEvent(SearchClickEvent event) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    /** The filters kept in the page cache; an empty list when there are none. */
    protected List<QFilter> getQFilterFromPagCache() {
        List<QFilter> filters = new ArrayList<>();
        String cached = getPageCache().get("qfilters");
        if (cached != null) {
            JSON.parseArray(cached, String.class).forEach(f -> filters.add(QFilter.fromSerializedString(f)));
        }
        return filters;
    }

    /** The ids of the grid rows the user selected; null when none is selected. */
    protected List<Long> getSelectedIdList() {
        int[] rows = ((EntryGrid) getControl("entryentity")).getSelectRows();
        if (rows.length == 0) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (int row : rows) {
            ids.add(getModel().getEntryRowEntity("entryentity", row).getLong("id"));
        }
        return ids;
    }
}

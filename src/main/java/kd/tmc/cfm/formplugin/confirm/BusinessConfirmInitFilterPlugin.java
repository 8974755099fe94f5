/*
 * Builds the filter panel and the cached filter state for the cfm_business_confirm list.
 * filterContainerInit keeps the framework event and its args in fields and runs initFilterItem
 * once per page. Each search click in filterSearchClickEvent reads the chosen company, business
 * type and create time into single-element lists, then runs initFilterItem again. initFilterItem
 * turns those lists into column defaults and serialized QFilters stored under the page-cache key
 * "qfilters". filterSearchClickEvent reuses the args saved in filterContainerInit, so it relies on
 * that method having run first on the same page.
 */
package kd.tmc.cfm.formplugin.confirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;

public class BusinessConfirmInitFilterPlugin extends AbstractTmcDyncListPlugin {

    /**
     * Saved in filterContainerInit so that filterSearchClickEvent can rebuild the filter columns
     * later without a new init event.
     */
    protected FilterContainerInitArgs initArgs;
    protected FilterContainerInitEvent event;
    /**
     * These three lists each hold at most one entry, the latest search choice. An empty list means
     * no filter for that field and removes its page-cache key.
     */
    protected List<Long> openOrgIdList = new ArrayList<>(10);
    protected List<Object> createTimeList = new ArrayList<>(10);
    protected List<Object> isInitList = new ArrayList<>();
    /**
     * This class only reads busTypeMap. It maps a businesstype combo value to a display caption,
     * and while it is empty, captions stay unchanged.
     */
    protected Map<String,String> busTypeMap = new HashMap<>(16);

    @Override
    public void filterContainerInit(FilterContainerInitEvent event){
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        this.event = event;
        this.initArgs = args;
        // The "init" cache key makes the first-time setup run once per page, even if the framework
        // raises this event again.
        if (getPageCache().get("init") == null){
            getPageCache().put("init","true");
            initFilterItem(args);
            IPageCache pageCache = getPageCache();
            // Copies each filter's property and value into the page cache, keyed by property name,
            // so later handlers can read the current selection by field.
            for (QFilter qfilter : getQFilterFromPagCache()){
                pageCache.put(qfilter.getProperty(),qfilter.getValue().toString());
            }
        }
    }


    @Override
    protected void fillPageData() {

    }

    @Override
    protected String getEntityName() {
        return "cfm_business_confirm";
    }


    public void filterSearchClickEvent(SearchClickEvent event){
        IPageCache pageCache = getPageCache();
        // The "customfilter" entry is a list of maps, each with a "FieldName" list and a "Value"
        // list. Only the first element of each is used, except for createtime.
        Map<String, List<Map<String, List<Object>>>> filtervalue = event.getFilterValues();
        List<Map<String, List<Object>>> customfilterList = filtervalue.get("customfilter");
        if (customfilterList != null) {
            String openOrgId = "";
            String createTime = "";
            String busType = "";
            for (Map<String, List<Object>> map : customfilterList) {
                String FieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
                String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
                // If the same field appears more than once, the later entry overwrites the earlier
                // one, because each match simply reassigns the local string.
                if (FieldName.equals("businesstype")) {
                    busType = value;
                    continue;
                }else if(FieldName.equals("company.id")){
                    openOrgId = value;
                    continue;
                }else if(FieldName.equals("createtime")){
                    // A range on createtime has a second value. It is joined with "#", so the
                    // values a and b become "a#b", and that combined string is used as both the
                    // column default and the filter value.
                    if (map.get("Value").size()>1) {
                        Object time = map.get("Value").get(1);
                        if (EmptyUtil.isNoEmpty(time)) {
                            value =value+"#" + time.toString();
                        }
                    }
                    createTime = value;
                }
            }
            // The lists are cleared before refilling, so a field left empty in this search drops
            // its earlier filter.
            createTimeList.clear();
            isInitList.clear();
            openOrgIdList.clear();
            if (StringUtils.isNotEmpty(openOrgId)) {
                // Long.valueOf throws NumberFormatException if the company value is not a plain
                // integer.
                openOrgIdList.add(Long.valueOf(openOrgId));
            }
            if(StringUtils.isNotEmpty(busType)){
                isInitList.add(busType);
            }
            if(StringUtils.isNotEmpty(createTime)){
                createTimeList.add(createTime);
            }
            // This uses the args saved by filterContainerInit. If no init has happened on this
            // page, initArgs is null.
            initFilterItem(this.initArgs);
        }
        // This runs even when no "customfilter" entry exists, so the cache is refreshed from the
        // current filters either way.
        for (QFilter qfilter : getQFilterFromPagCache()){
            pageCache.put(qfilter.getProperty(),qfilter.getValue().toString());
        }
    }


    private void initFilterItem(FilterContainerInitArgs args) {
        IPageCache pageCache=getPageCache();
        List<String> qFilterStrList = new ArrayList<>();
        // Every common filter column is cast to CommonFilterColumn, so the form must define only
        // that column type here.
        for(FilterColumn filterColumn:args.getFilterContainerInitEvent().getCommonFilterColumns()){
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String FieldName = commonFilterColumn.getFieldName();
            // The company column is keyed by number, but the filter is built on company.id from
            // the search value. Its default is always cleared, so the panel does not pre-select a
            // company.
            if (FieldName.equals("company.number")) {
                if (!busTypeMap.isEmpty()) {
                    commonFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("贷款组织", "BusinessConfirmInitFilterPlugin_0", "tmc-cfm-formplugin", new Object[0])));
                }
                commonFilterColumn.setDefaultValue("");
                if (openOrgIdList.size()>0) {
                    qFilterStrList.add(new QFilter("company.id", "=", openOrgIdList.get(0)).toSerializedString());
                }else{
                    // With no company chosen, the cached "company.id" entry is removed so an
                    // earlier company does not linger.
                    pageCache.remove("company.id");
                }
            }
            if (FieldName.equals("createtime")) {
                if (createTimeList.size() > 0) {
                    commonFilterColumn.setDefaultValue(createTimeList.get(0).toString());
                    qFilterStrList.add(new QFilter("createtime", "=", createTimeList.get(0).toString()).toSerializedString());
                } else {
                    pageCache.remove("createtime");
                }
            }
            if(FieldName.equals("businesstype")){
                if (!busTypeMap.isEmpty()) {
                    List<ComboItem> busComboItems = commonFilterColumn.getComboItems();
                    // Each combo item's caption is looked up in busTypeMap by the item's value.
                    busComboItems.forEach(c->c.setCaption(new LocaleString(busTypeMap.get(c.getValue()))));
                }
                if(isInitList.size()>0){
                    commonFilterColumn.setDefaultValue(isInitList.get(0).toString());
                    qFilterStrList.add(new QFilter("businesstype","=",isInitList.get(0).toString()).toSerializedString());
                }else{
                    pageCache.remove("businesstype");
                }
            }
        }
        // Overwrites "qfilters" with a JSON array of serialized filters. When nothing is selected,
        // the array is empty.
        pageCache.put("qfilters", SerializationUtils.toJsonString(qFilterStrList));
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Any F7 on a company.* field is limited to the organizations that
        // PermissionServiceHelper.getUserOrgs returns for the current request's user id.
        if (args.getFieldName().startsWith("company.")) {
            List<QFilter> qfilters = args.getQfilters();
            qfilters.add(new QFilter("id", "in", PermissionServiceHelper.getUserOrgs(Long.parseLong(RequestContext.get().getUserId()))));
        }
    }
}

/*
 * Builds one grid of bills that are waiting for business confirmation and lets the user confirm
 * them or return them. The bill types are contracts, loans, repayments, extensions, contract
 * changes, pre-interest, interest and combined principal-and-interest bills. fillPageData turns
 * the filter panel's cached conditions into QFilters and calls setQueryData once per business
 * type. Each call loads that type's bills, links them to a loan contract through a per-type key
 * map, and flattens them into 16-column rows plus any extension columns. The rows are merged,
 * sorted by creation time and written into entryentity. Confirm and return go through
 * afterDoOperation to toolbarOp, and every finished confirm, return or closed bill form calls
 * fillPageData again.
 */
package kd.tmc.cfm.formplugin.confirm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.tmc.cfm.extpoint.confirm.IConfirmListInterface;
import kd.tmc.cfm.common.enums.ConfirmLayoutEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;

/**
 * Grid rows are created by code rather than bound to a list query, so every row's Object[] layout
 * must follow the fields declared in fillPageData. getOrgInfo and getDataSource supply the
 * organisation field name and the data source that all queries and entity names depend on.
 */
public class BusinessConfirmInitPlugin extends AbstractTmcDyncListPlugin implements HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(BusinessConfirmInitPlugin.class);

    /**
     * Operation key matched in afterDoOperation. It is also passed unchanged to executeOperate for
     * each business type's bills.
     */
    private final String OP_CONFIRM = "businessconfirm";

    /**
     * Operation key for returning a bill. toolbarOp handles it by opening the return dialog rather
     * than running an operation directly.
     */
    private final String OP_BACK = "back";

    /**
     * Holds the arguments of the most recent filter container initialisation, set in
     * filterContainerInit.
     */
    protected FilterContainerInitArgs initArgs;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        EntryGrid entryentity = this.getView().getControl("entryentity");
        entryentity.addHyperClickListener(this);
    }

    /**
     * 监听工具栏点击事件
     * @param evt 界面交互事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only refresh is handled here; confirm and return arrive through afterDoOperation as form
        // operations.
        switch (itemKey) {
            case "bar_refresh":
                this.fillPageData();
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilds the grid whenever data is bound, because entryentity rows come only from
        // fillPageData's queries.
        fillPageData();
    }

    /**
     * 填充主界面数据
     */
    protected void fillPageData() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Clears the grid first so that a reload replaces the rows instead of appending to them.
        model.deleteEntryData("entryentity");
        String org = this.getOrgInfo();
        List<QFilter> qFilters = new ArrayList();
        // Conditions the user set in the filter panel, read from the page cache. When this is
        // null, only the fixed conditions added below apply.
        List<QFilter> cacheFilters = this.getQFilterFromPagCache();
        Set<String> businesstypeSet = new HashSet();
        if (cacheFilters != null) {
            for (QFilter qFilter : cacheFilters) {
                String property = qFilter.getProperty();
                // Business type is not a field of the queried bills, so its values are collected
                // to choose which types to query. An empty set means every type is queried.
                if ("businesstype".equals(property)) {
                    businesstypeSet.add(qFilter.getValue().toString());
                } else if ("createtime".equals(property)) {
                    String value = qFilter.getValue().toString();
                    // A custom range arrives as two yyyy-MM-dd strings joined by #. It becomes an
                    // inclusive createtime condition from the start of the first day through the
                    // end of the second.
                    if (value.contains("#")) {
                        String[] values = value.split("#");
                        qFilters.add((new QFilter("createtime", ">=", DateUtils.getDataFormat(DateUtils.stringToDate(values[0], "yyyy-MM-dd"), true))).and(new QFilter("createtime", "<=", DateUtils.getDataFormat(DateUtils.stringToDate(values[1], "yyyy-MM-dd"), false))));
                    } else {
                        // Any other createtime value is a preset key that getQfilter translates;
                        // keys it does not know add no condition.
                        this.getQfilter(value, qFilters);
                    }
                } else if ("company.id".equals(property)) {
                    // The panel filters on company.id, but each bill stores its organisation in
                    // the field named by getOrgInfo, so the property is renamed before use.
                    qFilter.__setProperty(org + ".id");
                    qFilters.add(qFilter);
                } else {
                    qFilters.add(qFilter);
                }
            }
        }

        // Fixed conditions for every type: only bills with confirmstatus waitconfirm, from this
        // plugin's data source, and whose creditortype is not settlecenter.
        qFilters.add(new QFilter("confirmstatus", "=", "waitconfirm"));
        qFilters.add(new QFilter("datasource", "=", this.getDataSource()));
        qFilters.add(new QFilter("creditortype", "!=", "settlecenter"));
        // The column order declared here is the order of every Object[] built in setQueryData.
        // createtime must stay at index 15 because the sort below reads that index.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("id", new Object[0]);
        vs.addField("company", new Object[0]);
        vs.addField("businesstype", new Object[0]);
        vs.addField("billno", new Object[0]);
        vs.addField("lender", new Object[0]);
        vs.addField("contractno", new Object[0]);
        vs.addField("bizdate", new Object[0]);
        vs.addField("currency", new Object[0]);
        vs.addField("amount", new Object[0]);
        vs.addField("interestamount", new Object[0]);
        vs.addField("clientorg", new Object[0]);
        vs.addField("startdate", new Object[0]);
        vs.addField("enddate", new Object[0]);
        vs.addField("registorg", new Object[0]);
        vs.addField("creator", new Object[0]);
        vs.addField("createtime", new Object[0]);
        // Extension plugins may append columns after the 16 fixed ones, and dealResultObject
        // supplies their values.
        String[] columnsName = this.addShowField();
        for (String column : columnsName) {
            vs.addField(column, new Object[0]);
        }

        List<Object[]> allRow = new ArrayList();
        logger.info("customlog: businesstypeSet: {},qFilters: {}", businesstypeSet, qFilters);
        // A type is queried when no type was chosen or when it is among the chosen ones. All types
        // share the same qFilters list, so a condition appended for one type stays in force for
        // every type queried after it.
        if (businesstypeSet.isEmpty() || businesstypeSet.contains("contract")) {
            allRow.addAll(this.setQueryData("contract", qFilters, org));
        }

        if (businesstypeSet.isEmpty() || businesstypeSet.contains("loan")) {
            allRow.addAll(this.setQueryData("loan", qFilters, org));
        }

        if (businesstypeSet.isEmpty() || businesstypeSet.contains("repay")) {
            allRow.addAll(this.setQueryData("repay", qFilters, org));
        }

        if (businesstypeSet.isEmpty() || businesstypeSet.contains("extend")) {
            allRow.addAll(this.setQueryData("extend", qFilters, org));
        }

        if (businesstypeSet.isEmpty() || businesstypeSet.contains("contractchange")) {
            allRow.addAll(this.setQueryData("contractchange", qFilters, org));
        }

        if (businesstypeSet.isEmpty() || businesstypeSet.contains("preinterest")) {
            // From here on the shared list also requires audited bills, so interest and
            // payprinandinte below are limited to audited bills as well.
            qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            allRow.addAll(this.setQueryData("preinterest", qFilters, org));
        }

        if (businesstypeSet.isEmpty() || businesstypeSet.contains("interest")) {
            // Interest rows exclude the combined principal-and-interest category. payprinandinte
            // reads the same interest bills with the opposite condition.
            qFilters.add(new QFilter("instbillctg", "!=", InterestbillctgEnum.PAYPRINANDINTE.getValue()));
            qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            allRow.addAll(this.setQueryData("interest", qFilters, org));
        }

        if (businesstypeSet.isEmpty() || businesstypeSet.contains("payprinandinte")) {
            // Removes the exclusion added for interest before adding the equality condition;
            // otherwise the two instbillctg conditions would contradict each other and return
            // nothing. When interest was not queried, nothing is removed.
            qFilters.removeIf(q -> q.getProperty().equals("instbillctg"));
            qFilters.add(new QFilter("instbillctg", "=", InterestbillctgEnum.PAYPRINANDINTE.getValue()));
            qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            allRow.addAll(this.setQueryData("payprinandinte", qFilters, org));
        }

        // Newest createtime first, and rows without a createtime last. Example: a later day, null
        // and an earlier day sort as later, earlier, null.
        allRow.sort((d1, d2) -> {
            if (d1[15] == null) {
                return 1;
            } else if (d2[15] == null) {
                return -1;
            } else {
                Date date1 = (Date)d1[15];
                Date date2 = (Date)d2[15];
                return date2.compareTo(date1);
            }
        });

        for (Object[] objects : allRow) {
            vs.addRow(objects);
        }

        // Creates all rows in one batch and then refreshes only the grid control.
        model.batchCreateNewEntryRow("entryentity", vs);
        this.getView().updateView("entryentity");
    }

    /**
     * Translates a preset createtime key into a range condition. Key 10 spans
     * DateUtils.getWeekDate's beginDate to endDate, and 13 spans today. Key 24 runs from
     * DateUtils.getLastMonth three back up to today, and 63 spans the current month's first to
     * last day. Any other key leaves qFilters unchanged.
     */
    private void getQfilter(String key, List<QFilter> qFilters) {
        switch (key) {
            case "10":
                qFilters.add((new QFilter("createtime", ">=", DateUtils.getDataFormat((Date)DateUtils.getWeekDate().get("beginDate"), true))).and(new QFilter("createtime", "<=", DateUtils.getDataFormat((Date)DateUtils.getWeekDate().get("endDate"), false))));
                break;
            case "13":
                qFilters.add((new QFilter("createtime", ">=", DateUtils.getDataFormat(new Date(), true))).and(new QFilter("createtime", "<=", DateUtils.getDataFormat(new Date(), false))));
                break;
            case "24":
                qFilters.add((new QFilter("createtime", ">=", DateUtils.getDataFormat(DateUtils.getLastMonth(new Date(), 3), true))).and(new QFilter("createtime", "<=", DateUtils.getDataFormat(new Date(), false))));
                break;
            case "63":
                qFilters.add((new QFilter("createtime", ">=", DateUtils.getDataFormat(DateUtils.getFirstDayOfCurMonth(), true))).and(new QFilter("createtime", "<=", DateUtils.getDataFormat(DateUtils.getLastDayOfCurMonth(), false))));
                break;
        }

    }

    /**
     * Entity of this list form itself; the bills shown in the grid come from the entities resolved
     * by getQueryEntityName.
     */
    protected String getEntityName() {
        return "cfm_business_confirm";
    }

    /**
     * Organisation field name. It is joined into select strings, used when renaming the company
     * filter, and read to fill the company column.
     */
    public String getOrgInfo() {
        return "";
    }

    /**
     * Data source code. It is the datasource filter value, it selects entity names in
     * ConfirmLayoutEntityEnum, it is passed to extension plugins, and it is compared with cfm to
     * pick the lender text field.
     */
    public String getDataSource() {
        return "";
    }

    /**
     * Loads the grid the first time the filter panel initialises. The isFirstInit page cache entry
     * stops later initialisations from querying again; explicit searches go through
     * filterSearchClickEvent.
     */
    public void filterContainerInit(FilterContainerInitEvent event) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        this.initArgs = args;
        if (this.getPageCache().get("isFirstInit") == null) {
            this.getPageCache().put("isFirstInit", "true");
            this.fillPageData();
        }

    }

    /**
     * Each search reruns the full load, which rereads the cached filter conditions.
     */
    public void filterSearchClickEvent(SearchClickEvent event) {
        this.fillPageData();
    }

    /**
     * Runs confirm or return on the selected grid rows. Return takes exactly one row and opens the
     * cfm_confirm_back dialog, which finishes in closedCallBack. Confirm groups the rows by
     * business type, runs the operation once per type on the reloaded source bills, sums the
     * results into one message and reloads the grid.
     */
    private void toolbarOp(String opType) {
        List<DynamicObject> selectedData = this.getSelectedData();
        // Only a null list stops here; an empty list passes this check.
        if (selectedData == null) {
            return;
        }

        if (opType.equals("back")) {
            // A return on several rows is refused with a tip; with no row selected, nothing
            // happens.
            if (selectedData.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("退回仅支持对单张单据处理，请修改选择范围。", "BusinessConfirmInitPlugin_0", "tmc-cfm-formplugin"));
            } else if (selectedData.size() == 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cfm_confirm_back");
                // The dialog receives the bill id and business type and hands them back, together
                // with the reason, in closedCallBack's return data.
                showParameter.setCustomParam("billid", selectedData.get(0).getLong("id"));
                showParameter.setCustomParam("businesstype", selectedData.get(0).getString("businesstype"));
                showParameter.getOpenStyle().setShowType(ShowType.NonModal);
                showParameter.setCloseCallBack(new CloseCallBack(this, "cfm_confirm_back"));
                getView().showForm(showParameter);
            }
            return;
        }

        List<String> contractList = selectedData.stream().filter(dy -> "contract".equals(dy.getString("businesstype"))).map(dy -> dy.getString("billno")).collect(Collectors.toList());
        List<DynamicObject> loanList = selectedData.stream().filter(dy -> "loan".equals(dy.getString("businesstype"))).collect(Collectors.toList());
        List<DynamicObject> repayList = selectedData.stream().filter(dy -> "repay".equals(dy.getString("businesstype"))).collect(Collectors.toList());
        // Interest and payprinandinte rows are confirmed together because setQueryData reads both
        // from the interest entity.
        List<DynamicObject> interestList = selectedData.stream().filter(
                dy -> "interest".equals(dy.getString("businesstype"))
                        || "payprinandinte".equals(dy.getString("businesstype"))
        ).collect(Collectors.toList());
        List<DynamicObject> extendList = selectedData.stream().filter(dy -> "extend".equals(dy.getString("businesstype"))).collect(Collectors.toList());
        List<DynamicObject> contractChangeList = selectedData.stream().filter(dy -> "contractchange".equals(dy.getString("businesstype"))).collect(Collectors.toList());
        List<DynamicObject> preinterestList = selectedData.stream().filter(dy -> "preinterest".equals(dy.getString("businesstype"))).collect(Collectors.toList());
        List<String> failsBills = new ArrayList<>();
        int failsCount = 0;
        // Contracts are confirmed by opening the bill itself. A single selected contract opens its
        // layout form and stops here. A contract inside a multi-row selection is not processed and
        // counts as a failure, with its bill number in the message.
        if (!contractList.isEmpty()) {
            if (selectedData.size() == 1) {
                String formId = getQueryEntityName("contract", true);
                showBill(formId, selectedData.get(0).getLong("id"));
                return;
            } else {
                contractList.forEach(contract ->
                        failsBills.add(String.format(ResManager.loadKDString("%s:业务确认类型为合同，不支持批量确认，请重新选择数据。",
                                                "BusinessConfirmInitPlugin_1", "tmc-cfm-formplugin"),
                                contract))
                );
                failsCount = contractList.size();
            }
        }
        if (!loanList.isEmpty()) {
            // Reloads full bill objects by the selected ids, since grid rows hold only display
            // columns, then runs the same operation key on them.
            DynamicObject[] load = BusinessDataServiceHelper.load(
                    loanList.stream().map(dy -> dy.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType(getQueryEntityName("loan", false)));
            OperationResult result = OperationServiceHelper.executeOperate(
                    opType, getQueryEntityName("loan", false), load, OperateOption.create());
            List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            // When the operation fails without detailed messages, its general message is kept so
            // the user still sees a reason.
            if (!result.isSuccess()) {
                if (errorInfos.size() == 0) {
                    failsBills.add(result.getMessage());
                }
                for (IOperateInfo iOperateInfo : errorInfos) {
                    failsBills.add(iOperateInfo.getMessage());
                }
            }
            // Failures are derived from the success ids rather than from the messages. Example: 3
            // loan rows with 2 success ids add 1 to failsCount, however many messages were
            // collected.
            failsCount = failsCount + loanList.size() - result.getSuccessPkIds().size();
        }
        if (!repayList.isEmpty()) {
            // Same load, operate and count steps as for loans, applied to the repay entity.
            DynamicObject[] load = BusinessDataServiceHelper.load(repayList.stream().map(dy -> dy.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType(getQueryEntityName("repay", false)));
            OperationResult result = OperationServiceHelper.executeOperate(opType, getQueryEntityName("repay", false), load, OperateOption.create());
            List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            if (!result.isSuccess()) {
                if (errorInfos.size() == 0) {
                    failsBills.add(result.getMessage());
                }
                for (IOperateInfo iOperateInfo : errorInfos) {
                    failsBills.add(iOperateInfo.getMessage());
                }
            }
            failsCount = failsCount + repayList.size() - result.getSuccessPkIds().size();
        }
        if (!interestList.isEmpty()) {
            // Interest and combined bills are loaded from the interest entity and confirmed in one
            // operation call.
            DynamicObject[] load = BusinessDataServiceHelper.load(interestList.stream().map(dy -> dy.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType(getQueryEntityName("interest", false)));
            OperationResult result = OperationServiceHelper.executeOperate(opType, getQueryEntityName("interest", false), load, OperateOption.create());
            List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            if (!result.isSuccess()) {
                if (errorInfos.size() == 0) {
                    failsBills.add(result.getMessage());
                }
                for (IOperateInfo iOperateInfo : errorInfos) {
                    failsBills.add(iOperateInfo.getMessage());
                }
            }
            failsCount = failsCount + interestList.size() - result.getSuccessPkIds().size();
        }
        if (!extendList.isEmpty()) {
            // Same load, operate and count steps, applied to the extend entity.
            DynamicObject[] load = BusinessDataServiceHelper.load(
                    extendList.stream().map(dy -> dy.getLong("id")).toArray(),
                    MetadataServiceHelper.getDataEntityType(getQueryEntityName("extend", false)));
            OperationResult result = OperationServiceHelper.executeOperate(opType, getQueryEntityName("extend", false), load, OperateOption.create());
            List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            if (!result.isSuccess()) {
                if (errorInfos.size() == 0) {
                    failsBills.add(result.getMessage());
                }
                for (IOperateInfo iOperateInfo : errorInfos) {
                    failsBills.add(iOperateInfo.getMessage());
                }
            }
            failsCount = failsCount + extendList.size() - result.getSuccessPkIds().size();
        }
        if (!contractChangeList.isEmpty()) {
            // Same load, operate and count steps, applied to the contract change entity.
            DynamicObject[] load = BusinessDataServiceHelper.load(contractChangeList.stream().map(dy -> dy.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType(getQueryEntityName("contractchange", false)));
            OperationResult result = OperationServiceHelper.executeOperate(opType, getQueryEntityName("contractchange", false), load, OperateOption.create());
            List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            if (!result.isSuccess()) {
                if (errorInfos.size() == 0) {
                    failsBills.add(result.getMessage());
                }
                for (IOperateInfo iOperateInfo : errorInfos) {
                    failsBills.add(iOperateInfo.getMessage());
                }
            }
            failsCount = failsCount + contractChangeList.size() - result.getSuccessPkIds().size();
        }
        if (!preinterestList.isEmpty()) {
            // Same load, operate and count steps, applied to the pre-interest entity.
            DynamicObject[] load = BusinessDataServiceHelper.load(preinterestList.stream().map(dy -> dy.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType(getQueryEntityName("preinterest", false)));
            OperationResult result = OperationServiceHelper.executeOperate(opType, getQueryEntityName("preinterest", false), load, OperateOption.create());
            List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            if (!result.isSuccess()) {
                if (errorInfos.size() == 0) {
                    failsBills.add(result.getMessage());
                }
                for (IOperateInfo iOperateInfo : errorInfos) {
                    failsBills.add(iOperateInfo.getMessage());
                }
            }
            failsCount = failsCount + preinterestList.size() - result.getSuccessPkIds().size();
        }
        // A summary dialog appears whenever any message was gathered. Example: 5 selected rows
        // with failsCount 2 report 5 in total, 3 confirmed and 2 failed, with each message on its
        // own line.
        if (!failsBills.isEmpty()) {
            this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条记录，确认成功%2$s条，确认失败%3$s条。", "BusinessConfirmInitPlugin_2", "tmc-cfm-formplugin"), selectedData.size(), selectedData.size() - failsCount, failsCount), String.join("\n", failsBills), MessageTypes.Default);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "BusinessConfirmInitPlugin_5", "tmc-cfm-formplugin"));
        }
        // Reloads so that the grid reflects the state of the bills after the operation.
        this.fillPageData();
    }

    /**
     * Handles the return dialog and the bill form opened by showBill. For cfm_confirm_back, the
     * returned map carries businesstype, billid and reason, and the back operation runs on that
     * bill. For gotoConfirm, the grid is only reloaded.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("cfm_confirm_back".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>)e.getReturnData();
            if (null != data) {
                // The entity resolved for the business type is swapped with its counterpart before
                // loading: cfm_interestbill with cim_invest_interestbill, and cim_invest_contract
                // with cfm_loancontractbill. Any other entity name is used unchanged.
                String entityName = getQueryEntityName(String.valueOf(data.get("businesstype")), false);
                if ("cfm_interestbill".equals(entityName)) {
                    entityName = "cim_invest_interestbill";
                } else if ("cim_invest_interestbill".equals(entityName)) {
                    entityName = "cfm_interestbill";
                } else if ("cim_invest_contract".equals(entityName)) {
                    entityName = "cfm_loancontractbill";
                } else if ("cfm_loancontractbill".equals(entityName)) {
                    entityName = "cim_invest_contract";
                }
                DynamicObject[] load = BusinessDataServiceHelper.load(
                        new Object[]{data.get("billid")},
                        MetadataServiceHelper.getDataEntityType(entityName)
                );
                // If the bill no longer exists, the user is told and the grid is reloaded to drop
                // the stale row.
                if (EmptyUtil.isEmpty(load)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("操作的数据已被删除，请检查。", "BusinessConfirmInitPlugin_3", "tmc-cfm-formplugin"));
                    this.fillPageData();
                    return;
                }
                for (DynamicObject dynamicObject : load) {
                    // The reason typed in the dialog is written to returnreason on the loaded bill
                    // before the back operation runs, so the operation works on a bill that
                    // carries it.
                    dynamicObject.set("returnreason", String.valueOf(data.get("reason")));
                }
                OperationResult result = OperationServiceHelper.executeOperate("back", entityName, load, OperateOption.create());
                List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
                // Detailed validation messages are preferred; the general result message is shown
                // only when there are none. The grid is reloaded only on success.
                if (!result.isSuccess()) {
                    List<String> errorMessages = new ArrayList<>(errorInfos.size());
                    for (IOperateInfo iOperateInfo : errorInfos) {
                        errorMessages.add(iOperateInfo.getMessage());
                    }
                    if (!errorMessages.isEmpty()) {
                        this.getView().showErrorNotification(String.join("\n", errorMessages));
                    } else {
                        this.getView().showErrorNotification(result.getMessage());
                    }
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("退回成功。", "BusinessConfirmInitPlugin_4", "tmc-cfm-formplugin"));
                    this.fillPageData();
                }
            }
        } else if ("gotoConfirm".equals(actionId)) {
            // The bill form opened from the grid or for a single contract has closed, so the grid
            // is reloaded to reflect any confirmation done there.
            this.fillPageData();
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters();
    }


    /**
     * 获取选中的数据
     * @return
     */
    private List<DynamicObject> getSelectedData() {
        // Maps the selected ids back to the grid's entry rows, so each result carries the id,
        // businesstype and billno columns built by fillPageData. The rows keep grid order, not
        // selection order.
        List<Long> selectedIdList = this.getSelectedIdList();
        DynamicObject dynFormObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection dataList = dynFormObj.getDynamicObjectCollection("entryentity");
        // Null means no selection list was available, and toolbarOp then does nothing.
        if (selectedIdList == null) {
            return null;
        } else {
            return dataList.stream().filter(i -> selectedIdList.contains(i.getLong("id"))).collect(Collectors.toList());
        }
    }


    /**
     * 监听超链接点击事件
     * @param evt
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // A negative row index carries no row to open.
        if (rowIndex > -1) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
            String businesstype = entryRowEntity.getString("businesstype");
            // Combined principal-and-interest rows are interest bills, so they open with the
            // interest layout.
            businesstype = "payprinandinte".equals(businesstype) ? "interest" : businesstype;
            String formId = this.getQueryEntityName(businesstype, true);
            showBill(formId, entryRowEntity.getLong("id"));
        }
    }

    /**
     * 显示单据
     * @param formId
     * @param pkId
     */
    private void showBill(String formId, Object pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        // Passes confirm as a custom parameter that the opened form can read.
        showParameter.setCustomParam("confirm", "confirm");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Closing the bill triggers closedCallBack with gotoConfirm, which reloads the grid.
        CloseCallBack closeCallBack = new CloseCallBack(this, "gotoConfirm");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Resolves the entity for a business type under the current data source through
     * ConfirmLayoutEntityEnum, or the display form when isLayOut is true.
     */
    private String getQueryEntityName(String businesstype, boolean isLayOut) {
        return ConfirmLayoutEntityEnum.getEntityFormId(businesstype, this.getDataSource(), isLayOut);
    }

    /**
     * Loads one business type's waiting bills and turns each into a grid row. Bills are read with
     * the shared filters plus the user's organisation permission filter. loanMap then links a key
     * of each bill to a loan contract id: contracts map their own id, loans and extensions their
     * sourcebillid, and repayments and contract changes their loancontractbill. Interest-type
     * bills map through cfm_loanbill. An empty loanMap yields no rows.
     */
    private List<Object[]> setQueryData(String businesstype, List<QFilter> qFilters, String org) {
        String formId = this.getQueryEntityName(businesstype, false);
        // Combined principal-and-interest bills are interest bills filtered differently, so they
        // are read from the interest entity.
        if ("payprinandinte".equals(businesstype)) {
            formId = getQueryEntityName("interest", false);
        }

        // sourcePro first holds the extra select field that links a bill to its contract: none for
        // contracts, loancontractbill for repayments and contract changes, and sourcebillid
        // otherwise.
        String sourcePro = ",sourcebillid";
        if ("contract".equals(businesstype)) {
            sourcePro = "";
        } else if ("repay".equals(businesstype)
                || "contractchange".equals(businesstype)
        ) {
            sourcePro = ",loancontractbill";
        }

        // Copies the shared filters so that the permission filter added here does not reach the
        // other types' queries.
        List<QFilter> queryFilter = new ArrayList(10);
        queryFilter.addAll(qFilters);
        QFilter orgFilter = TmcOrgDataHelper.getAuthMainOrgFilter("cfm", formId);
        if (orgFilter != null) {
            queryFilter.add(orgFilter);
        }
        logger.info("customlog: businesstype: {},queryFilter: {}", businesstype, queryFilter);
        // The select string always starts with id and the organisation field. Amount fields whose
        // names come back empty are left out further down.
        String selects = "id," + org + ",billno,description" + sourcePro + ",registorg,creator,createtime,currency";
        boolean isInterest = "cim_invest_interestbill".equals(formId) || "cfm_interestbill".equals(formId);
        if (isInterest) {
            selects = selects + ",actualinstamt,repaymentid";
        }

        // Pre-interest bills select textcreditor in place of registorg, so their registration
        // organisation column stays null.
        if ("preinterest".equals(businesstype)) {
            selects = "id," + org + ",billno,description" + sourcePro + ",textcreditor,creator,createtime,currency";
        }

        if ("repay".equals(businesstype)) {
            selects = selects + ",e_actintamt";
        }

        // Amount fields are appended last. For repay they name entry fields that getAmount sums
        // over the loans entries.
        selects = EmptyUtil.isEmpty(this.getAmountFieldName(businesstype)) ? selects : selects + "," + this.getAmountFieldName(businesstype);
        selects = EmptyUtil.isEmpty(this.getInterestAmountFieldName(businesstype)) ? selects : selects + "," + this.getInterestAmountFieldName(businesstype);
        DynamicObject[] dataList = TmcDataServiceHelper.load(formId, selects, queryFilter.toArray(new QFilter[0]));
        Map<Long, Long> loanMap = null;
        // From here sourcePro names the field whose value is looked up in loanMap: id for
        // contracts, repayments and contract changes, and sourcebillid for every other type.
        sourcePro = "sourcebillid";
        if ("contract".equals(businesstype)) {
            // For contracts the map is id to id, so every contract finds its own details in the
            // contract query.
            loanMap = Arrays.stream(dataList).map(dy -> dy.getLong("id")).collect(Collectors.toMap(m1 -> m1, m2 -> m2));
            sourcePro = "id";
        } else if (!"loan".equals(businesstype) && !"extend".equals(businesstype)) {
            if (!"interest".equals(businesstype) && !"payprinandinte".equals(businesstype)) {
                if ("repay".equals(businesstype)) {
                    // Repayments without a loancontractbill are left out of the map; for duplicate
                    // ids the first entry is kept.
                    loanMap = Arrays.stream(dataList).filter(o -> EmptyUtil.isNoEmpty(o.getLong("id")) && EmptyUtil.isNoEmpty(o.getDynamicObject("loancontractbill"))).collect(Collectors.toMap(m1 -> m1.getLong("id"), dy -> dy.getDynamicObject("loancontractbill").getLong("id"), (d1, d2) -> d1));
                    sourcePro = "id";
                } else if ("contractchange".equals(businesstype)) {
                    // Contract changes map their id to their loancontractbill's id and skip those
                    // that have none.
                    loanMap = Arrays.stream(dataList).filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("loancontractbill"))).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getDynamicObject("loancontractbill").getLong("id")));
                    sourcePro = "id";
                } else if ("preinterest".equals(businesstype)) {
                    // Pre-interest bills store a cfm_loanbill id in sourcebillid, and that
                    // record's own sourcebillid is used as the contract id. The map is therefore
                    // keyed by the cfm_loanbill id.
                    Set<Long> sourcebillids = Arrays.stream(dataList).filter(dy -> EmptyUtil.isNoEmpty(dy.getLong("sourcebillid"))).map(dy -> dy.getLong("sourcebillid")).collect(Collectors.toSet());
                    loanMap = QueryServiceHelper.query("cfm_loanbill", "id,sourcebillid", new QFilter[]{new QFilter("id", "in", sourcebillids)}).stream().filter(dy -> EmptyUtil.isNoEmpty(dy.getLong("sourcebillid"))).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("sourcebillid")));
                }
            } else {
                if ("payprinandinte".equals(businesstype)) {
                    // Only combined bills whose repaymentid is among repayment bills with
                    // confirmstatus YETCONFIRM are kept. If none qualify, this type contributes no
                    // rows.
                    Object[] repaymentIds = Arrays.stream(dataList).map(v -> v.get("repaymentid")).toArray();
                    DynamicObjectCollection repayments = QueryServiceHelper.query("cfm_repaymentbill", "id", new QFilter[]{new QFilter("id", "in", repaymentIds), new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())});
                    if (null == repayments || repayments.size() == 0) {
                        return new ArrayList();
                    }

                    List<Object> repaymentIdList = repayments.stream().map(v -> v.get("id")).collect(Collectors.toList());
                    dataList = Arrays.stream(dataList).filter(v -> repaymentIdList.contains(v.get("repaymentid"))).toArray(DynamicObject[]::new);
                }

                // Interest bills, like pre-interest bills, reach the contract through the
                // cfm_loanbill that their sourcebillid points to.
                Set<Long> sourcebillids = Arrays.stream(dataList).filter(dy -> EmptyUtil.isNoEmpty(dy.getLong("sourcebillid"))).map(dy -> dy.getLong("sourcebillid")).collect(Collectors.toSet());
                loanMap = QueryServiceHelper.query("cfm_loanbill", "id,sourcebillid", new QFilter[]{new QFilter("id", "in", sourcebillids)}).stream().filter(dy -> EmptyUtil.isNoEmpty(dy.getLong("sourcebillid"))).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("sourcebillid")));
            }
        } else {
            // Loans and extensions hold the contract id directly in sourcebillid, so the map is
            // identity on that value. Bills with an empty sourcebillid are absent from it.
            loanMap = Arrays.stream(dataList).filter(dy -> EmptyUtil.isNoEmpty(dy.getLong("sourcebillid"))).map(dy -> dy.getLong("sourcebillid")).collect(Collectors.toMap(m1 -> m1, m2 -> m2, (d1, d2) -> d1));
        }

        String dataSource = this.getDataSource();
        // The lender column shows the contract's creditor text, or the debtor text when the data
        // source is cfm.
        String lenderField = "textcreditor";
        if ("cfm".equals(dataSource)) {
            lenderField = "textdebtor";
        }

        List<Object[]> rows = new ArrayList(dataList.length);
        // Rows are built only when at least one bill was linked. With an empty map this type
        // returns no rows, even if bills were loaded.
        if (loanMap != null && loanMap.size() > 0) {
            QFilter contractFilter = new QFilter("id", "in", loanMap.values());
            logger.info("customlog: businesstype: {},contractFilter: {}", businesstype, contractFilter);
            // One query fetches every linked contract, keyed by id, instead of one query per bill.
            Map<Long, DynamicObject> sourceMap = QueryServiceHelper.query("cfm_loancontractbill", "id,textcreditor,textdebtor,contractno,bizdate,currency,amount,clientorg,startdate,enddate", contractFilter.toArray()).stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
            DynamicObject contract = null;

            for (DynamicObject row : dataList) {
                // The lookup goes from bill key to contract id to contract record. A miss at
                // either step gives null, and the row is then built without contract columns.
                contract = sourceMap.get(loanMap.get(row.getLong(sourcePro)));
                Object[] objects;

                if (EmptyUtil.isEmpty(contract)) {
                    // Without contract details, the lender, contract number, business date, client
                    // organisation and date columns stay null, while the bill's own columns are
                    // filled as usual.
                    objects = new Object[]{row.get("id"), row.getDynamicObject(org) == null ? null : row.getDynamicObject(org).getPkValue(), businesstype, row.get("billno"), null, null, null, row.get("currency") == null ? null : ((DynamicObject)row.get("currency")).get("id"), this.getAmount(row, businesstype, "amount"), this.getAmount(row, businesstype, "interest"), null, null, null, row.containsProperty("registorg") && row.getDynamicObject("registorg") != null ? row.getDynamicObject("registorg").getPkValue() : null, row.getDynamicObject("creator") == null ? null : row.getDynamicObject("creator").getPkValue(), row.get("createtime")};
                } else {
                    // The currency id is 0 when the bill has no currency.
                    Long currencyId = 0L;
                    Object currency = row.get("currency");
                    if (currency != null) {
                        currencyId = ((DynamicObject)currency).getLong("id");
                    }

                    // The index order matches fillPageData's columns. The contract supplies
                    // lender, contract number, business date, client organisation and start and
                    // end dates; the bill supplies the rest.
                    objects = new Object[]{row.get("id"), row.getDynamicObject(org) == null ? null : row.getDynamicObject(org).getPkValue(), businesstype, row.get("billno"), contract.get(lenderField), contract.get("contractno"), contract.get("bizdate"), currencyId, this.getAmount(row, businesstype, "amount"), this.getAmount(row, businesstype, "interest"), contract.get("clientorg"), contract.get("startdate"), contract.get("enddate"), row.containsProperty("registorg") && row.getDynamicObject("registorg") != null ? row.getDynamicObject("registorg").getPkValue() : null, row.getDynamicObject("creator") == null ? null : row.getDynamicObject("creator").getPkValue(), row.get("createtime")};
                }

                // Extension plugins may replace the row, for example to fill the extra columns
                // declared by addShowField.
                objects = this.dealResultObject(row, objects);
                rows.add(objects);
            }
        }

        logger.info("customlog: rows.size: {}", rows.size());
        return rows;
    }

    /**
     * Returns a bill's actual interest. Interest bills use actualinstamt; other bills use the sum
     * of e_actintamt across their loans entries, or zero when there are no such entries. Example:
     * entries of 10 and 5 give 15.
     */
    private static BigDecimal getActIntAmt(boolean isInterest, DynamicObject row) {
        if (isInterest) {
            return row.getBigDecimal("actualinstamt");
        } else if (row.containsProperty("loans") && EmptyUtil.isNoEmpty(row.getDynamicObjectCollection("loans"))) {
            return row.getDynamicObjectCollection("loans").stream().map(d -> d.getBigDecimal("e_actintamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 获取行的本金金额或利息金额
     * @param row
     * @param businessType
     * @param amountType
     * @return BigDecimal
     */
    private BigDecimal getAmount(DynamicObject row, String businessType, String amountType) {
        BigDecimal amount = null;
        // The amount type amount picks the principal field; any other value picks the interest
        // field.
        String amountFieldName = amountType.equals("amount") ? this.getAmountFieldName(businessType) : this.getInterestAmountFieldName(businessType);
        // An empty field name means the type has no such amount, so the column stays null rather
        // than zero.
        if (EmptyUtil.isEmpty(amountFieldName)) {
            return null;
        } else {
            switch (businessType) {
                case "repay":
                    // 还款金额取各分录之和
                    DynamicObjectCollection loans = row.getDynamicObjectCollection("loans");
                    // Starts at zero and counts an empty entry value as zero. Example: entries of
                    // 100, empty and 50 give 150.
                    amount = BigDecimal.ZERO;
                    for (DynamicObject loan : loans) {
                        amount = amount.add(EmptyUtil.isEmpty(loan.getBigDecimal(amountFieldName)) ? BigDecimal.ZERO : loan.getBigDecimal(amountFieldName));
                    }
                    break;
                default:
                    // Other types read the header field directly, which may be null.
                    amount = row.getBigDecimal(amountFieldName);
                    break;
            }

            return amount;
        }
    }

    /**
     * Names the principal amount field for each business type: drawamount for loan, the entry
     * field e_convertrepayamt for repay, and actpreinstamt for preinterest. Contract-style types
     * and any unlisted type use amount. Interest and payprinandinte get an empty name, so their
     * principal column stays null.
     */
    private String getAmountFieldName(String businessType) {
        String fieldName = "amount";
        switch (businessType) {
            case "contract":
            case "contractchange":
            case "extend":
                fieldName = "amount";
                break;
            case "loan":
                fieldName = "drawamount";
                break;
            case "repay":
                fieldName = "e_convertrepayamt";
                break;
            case "preinterest":
                fieldName = "actpreinstamt";
                break;
            case "interest":
                fieldName = "";
                break;
            case "payprinandinte":
                fieldName = "";
                break;
        }

        return fieldName;
    }

    /**
     * Names the interest amount field for each business type: the entry field e_convertactintamt
     * for repay and actualinstamt for both interest types. Contract, loan, preinterest, extend and
     * contractchange get an empty name, and any unlisted type gets amount.
     */
    private String getInterestAmountFieldName(String businessType) {
        String fieldName = "amount";
        switch (businessType) {
            case "contract":
            case "loan":
            case "preinterest":
            case "extend":
            case "contractchange":
                fieldName = "";
                break;
            case "repay":
                fieldName = "e_convertactintamt";
                break;
            case "interest":
                fieldName = "actualinstamt";
                break;
            case "payprinandinte":
                fieldName = "actualinstamt";
                break;
        }

        return fieldName;
    }

    /**
     * 处理结果数据
     * @param row
     * @param result
     * @return
     */
    private Object[] dealResultObject(DynamicObject row, Object[] result) {
        // Looks up IConfirmListInterface extension plugins on every call; with none registered,
        // the row is returned as built.
        PluginProxy<IConfirmListInterface> pluginProxy = PluginProxy.create(IConfirmListInterface.class, "kd.sdk.tmc.cfm.extpoint.confirm.IConfirmListInterface");
        if (pluginProxy.getPlugins().isEmpty()) {
            return result;
        } else {
            // Each plugin receives the data source, the bill and the row. Null results are
            // dropped, and the first remaining result becomes the row; with none, the row stays.
            List<Object[]> list = pluginProxy.callReplace(plugin -> plugin.resultObject(this.getDataSource(), row, result)).stream().filter(Objects::nonNull).collect(Collectors.toList());
            return list.isEmpty() ? result : list.get(0);
        }
    }

    /**
     * Asks IConfirmListInterface extension plugins for extra column names under the current data
     * source and uses the first non-null answer. With no plugins or no such answer, the grid keeps
     * only its 16 fixed columns. The names must line up with the values that dealResultObject's
     * plugins append to each row.
     */
    private String[] addShowField() {
        PluginProxy<IConfirmListInterface> pluginProxy = PluginProxy.create(IConfirmListInterface.class, "kd.sdk.tmc.cfm.extpoint.confirm.IConfirmListInterface");
        if (pluginProxy.getPlugins().isEmpty()) {
            return new String[0];
        } else {
            List<String[]> list = pluginProxy.callReplace(plugin -> plugin.columnsName(this.getDataSource())).stream().filter(Objects::nonNull).collect(Collectors.toList());
            return list.isEmpty() ? new String[0] : list.get(0);
        }
    }

    /**
     * Confirm and return are defined as form operations. After one completes, toolbarOp does the
     * work on the selected rows; any other operation key is ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case OP_CONFIRM:
                this.toolbarOp(OP_CONFIRM);
                break;

            case OP_BACK:
                this.toolbarOp(OP_BACK);
                break;
        }
    }

}

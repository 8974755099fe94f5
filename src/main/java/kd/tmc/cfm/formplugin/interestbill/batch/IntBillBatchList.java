/*
 * Drives the interest batch bill list, which serves both the ifm and the cfm variants of the list.
 * setFilter restricts rows by data source, business type, loan type, settle-center permission and
 * main-organization permission. beforeDoOperation intercepts new and tracking operations, and it
 * blocks multi-bill submit and audit. Adding a bill takes two steps: a modal navigation form opens
 * first, and its closed callback then opens the bill in ADDNEW status. Closing that bill refreshes
 * the list. Most decisions key off getFormId, which maps two cfm list form ids to their "_b"
 * variants before they reach BatchIntViewInfoEnum.
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.enums.BillTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 计息批单列表界面插件
 */
public class IntBillBatchList extends AbstractTmcListPlugin {

    /**
     * Chooses which form opens when a row is shown. For ifm_intbill_batch_pre the parameter keeps
     * its own form id. For every other list, the form id is replaced with the list's bill form id.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        ListView source = (ListView) e.getSource();
        BillShowParameter billShowParameter = e.getParameter();
        String billFormId = source.getBillFormId();
        if (StringUtils.equals(billFormId, "ifm_intbill_batch_pre")) {
            if (OperationStatus.EDIT == e.getParameter().getStatus() || OperationStatus.VIEW == e.getParameter().getStatus()) {
                e.getParameter().setFormId(billShowParameter.getFormId());
            }
        } else {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String trackTag = (String) customParams.get("bos_call_source_type");
            Long selectedId = getSelectedId();
            // Only when the list was opened with a bos_call_source_type and a row is selected does
            // the loan batch entity get checked. A bond loan type then switches the form to
            // cfm_intbill_batch_bond.
            if ("cfm_intbill_batch_loan".equals(billFormId) && !EmptyUtil.isAnyoneEmpty(trackTag, selectedId)) {
                DynamicObject batchBill = QueryServiceHelper.queryOne("cfm_intbill_batch_loan", "loantype", new QFilter[]{new QFilter("id", "=", selectedId)});
                billFormId = LoanTypeEnum.isBond(batchBill.getString("loantype")) ? "cfm_intbill_batch_bond" : billFormId;
            }
            billShowParameter.setFormId(billFormId);
        }

    }

    /**
     * Adds the list's row filters, unless bos_call_source_type is botp_track. In that case the
     * filters already supplied are left as they are.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String trackTag = (String) customParams.get("bos_call_source_type");
        if (EmptyUtil.isNoEmpty(trackTag) && StringUtils.equals(trackTag, "botp_track")) {
            return;
        }
        // The data source derived from the view info enum decides which filter set applies. An ifm
        // source gets addIfmListFilter, and every other value falls to addCfmListFilter.
        String datasource = BatchIntBillHelper.getDatasource(this.getBatchIntViewInfo());
        if (StringUtils.equals(datasource, "ifm")) {
            addIfmListFilter(e);
        } else {
            addCfmListFilter(e);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        List<String> singleOps = Arrays.asList("submit", "unsubmit", "audit", "unaudit");
        // Primary keys are collected into a set, so several selected rows of the same bill count
        // once. Only more than one distinct bill triggers the block below.
        Set<Object> selectedPks = args.getListSelectedData().stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toSet());
        if (singleOps.contains(operateKey) && selectedPks.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作。", "IntBillBatchList_0", "tmc-cfm-formplugin"));
            args.setCancel(true);
        } else if (StringUtils.equals(operateKey, "new")) {
            args.setCancel(true);
            openAddNewNavigateForm();
        } else if (StringUtils.equals("trackup", operateKey) || StringUtils.equals("trackdown", operateKey)) {
            args.setCancel(true);
            track(args.getListSelectedData(), operateKey);
        }
    }

    /**
     * Handles both steps of the add flow. CLOSE_BAKE_KEY_FILTER carries the navigation form's
     * return data, which must be non-null before the bill is opened. CLOSE_BAKE_KEY_EXIST fires
     * when that bill closes and refreshes the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Map<?, ?> navParam = (Map<?, ?>) evt.getReturnData();
        if (StringUtils.equals("CLOSE_BAKE_KEY_FILTER", evt.getActionId()) && null != evt.getReturnData()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            this.initShowParameter(parameter, navParam);
            // The whole navigation result is passed to the new bill as the navparam custom
            // parameter. The bill opens with a callback, so the list can refresh afterwards.
            parameter.setCustomParam("navparam", evt.getReturnData());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_EXIST"));
            this.getView().showForm(parameter);
        } else if (StringUtils.equals("CLOSE_BAKE_KEY_EXIST", evt.getActionId())) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

    /**
     * Picks the bill form for a new record. For the ifm pre list, viewparam ifm#loanpreint selects
     * ifm_preintbill_batch_l and any other value selects ifm_preintbill_batch_c. Other lists reuse
     * the mapped form id.
     */
    private void initShowParameter(BillShowParameter parameter, Map<?, ?> navParam) {
        String formid = this.getFormId();
        if ("ifm_intbill_batch_pre".equals(formid)) {
            String viewparam = (String) this.getView().getFormShowParameter().getCustomParams().get("viewparam");
            if (StringUtils.equals("ifm#loanpreint", viewparam)) {
                parameter.setFormId("ifm_preintbill_batch_l");
            } else {
                parameter.setFormId("ifm_preintbill_batch_c");
            }
        } else {
            parameter.setFormId(this.getFormId());
        }
    }

    /**
     * 打开新增导航界面
     */
    private void openAddNewNavigateForm() {
        FormShowParameter showParameter = new FormShowParameter();
        // Only the first settle center name from the page filter cache is forwarded. With no
        // cached value, the navigation form gets no settlecenter parameter.
        List<Object> settleCenters = this.getPageFilterColumnCache("settlecenter.name");
        if (EmptyUtil.isNoEmpty(settleCenters)) {
            showParameter.getCustomParams().put("settlecenter", settleCenters.get(0));
        }
        configShowParameter(showParameter);
        String entity = this.getEntityId();
        showParameter.getCustomParams().put("entity", entity);
        showParameter.getCustomParams().put("formid", this.getFormId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_FILTER"));
        // Dialog height is set only for the ifm current and loan entities. Other entities get an
        // empty style.
        StyleCss sc = new StyleCss();
        if ("ifm_intbill_batch_current".equals(entity)) {
            sc.setHeight("500px");
        } else if ("ifm_intbill_batch_loan".equals(entity)) {
            sc.setHeight("670px");
        }
        showParameter.getOpenStyle().setInlineStyleCss(sc);
        this.getView().showForm(showParameter);
    }

    /**
     * Resolves the navigation form. The ifm pre list branches on viewparam, and the bank accrual
     * list has its own form. Everything else comes from BatchIntBillHelper using the view info
     * enum.
     */
    private void configShowParameter(FormShowParameter showParameter) {
        String formId = getFormId();
        if (StringUtils.equals("ifm_intbill_batch_pre", formId)) {
            String viewparam = (String) this.getView().getFormShowParameter().getCustomParams().get("viewparam");
            if (StringUtils.equals("ifm#loanpreint", viewparam)) {
                showParameter.setFormId("cfm_navigate_pre_addnew");
            } else {
                showParameter.setFormId("ifm_navigate_pre_addnew");
            }
        } else if (StringUtils.equals("ifm_accrual_batch_bank", formId)) {
            showParameter.setFormId("ifm_navigate_bank_addnew");
        } else {
            showParameter.setFormId(BatchIntBillHelper.getAddNewNavFormId(this.getBatchIntViewInfo()));
        }
    }

    /**
     * Loads each selected batch bill with its entries and builds the related ids upstream or
     * downstream. A view opens per bill, so selecting three bills can open three tabs or tips.
     */
    private void track(ListSelectedRowCollection selectedData, String trackType) {
        Object[] batchBillIds = selectedData.getPrimaryKeyValues();
        String entityId = this.getEntityId();
        DynamicObject[] batchBills = TmcDataServiceHelper.load(batchBillIds, EntityMetadataCache.getDataEntityType(entityId));
        Pair<String, List<Long>> trackPair = null;
        for (DynamicObject batchBill : batchBills) {
            if (StringUtils.equals(trackType, "trackup")) {
                trackPair = genTrackUpPair(batchBill);
            } else {
                trackPair = genTrackDownPair(batchBill);
            }
            // A null pair means the bill had no related ids. The user then gets a no-related-data
            // tip instead of a view.
            if (trackPair != null) {
                showTrackView(StringUtils.equals(trackType, "trackdown") ? removeUnExistData(trackPair) : trackPair);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "IntBillBatchList_1", "tmc-cfm-formplugin"));
            }
        }
    }

    /**
     * Exactly one id opens that bill directly in a new tab with the toolbar hidden. Two or more
     * ids open a list limited to those ids.
     */
    private void showTrackView(Pair<String, List<Long>> trackPair) {
        IFormView view = this.getView();
        if (null == trackPair || EmptyUtil.isEmpty(trackPair.getLeft()) || EmptyUtil.isEmpty(trackPair.getRight())) {
            view.showTipNotification(ResManager.loadKDString("没有关联数据。", "IntBillBatchList_1", "tmc-cfm-formplugin"));
        } else {
            List<Long> pkIds = trackPair.getRight();
            String formId = trackPair.getLeft();
            if (pkIds.size() == 1) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(pkIds.get(0));
                showParameter.setFormId(formId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("isshowtoolbarap", "no");
                view.showForm(showParameter);
            } else {
                ListShowParameter showParameter = new ListShowParameter();
                // The list is not organization-isolated, and its filter panels are hidden. The id
                // filter is therefore the only restriction the user sees.
                showParameter.setIsolationOrg(false);
                showParameter.setBillFormId(formId);
                List<QFilter> qFilters = new ArrayList<>(16);
                qFilters.add(new QFilter("id", "in", pkIds));
                showParameter.getListFilterParameter().setQFilters(qFilters);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("isshowtoolbarap", "yes");
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                view.showForm(showParameter);
            }
        }

    }

    /**
     * Builds the upstream target from the entry rows. The ifm current list maps to interest
     * objects, where intsource accountview selects ifm_extintobject. The ifm pre list with
     * viewparam ifm#currpreint maps to inner accounts. All other lists use loanbillid with the
     * loan bill form from the view info enum.
     */
    private Pair<String, List<Long>> genTrackUpPair(DynamicObject batchBill) {
        DynamicObjectCollection entrys = batchBill.getDynamicObjectCollection("entry");
        String trackObjName = "";
        List<Long> trackObjIds = new ArrayList<>();
        String formId = this.getFormId();
        if (StringUtils.equals("ifm_intbill_batch_current", formId)) {
            trackObjIds = entrys.stream().map(v -> v.getDynamicObject("intobject").getLong("id")).collect(Collectors.toList());
            trackObjName = StringUtils.equals(batchBill.getString("intsource"), "accountview") ? "ifm_extintobject" : "ifm_intobject";
        } else if (StringUtils.equals("ifm_intbill_batch_pre", formId) && StringUtils.equals((String) this.getView().getFormShowParameter().getCustomParams().get("viewparam"), "ifm#currpreint")) {
            trackObjIds = entrys.stream().map(v -> v.getDynamicObject("inneracct").getLong("id")).collect(Collectors.toList());
            trackObjName = "am_accountbank";
        } else {
            trackObjIds = entrys.stream().map(v -> v.getLong("loanbillid")).collect(Collectors.toList());
            BatchIntViewInfoEnum batchIntViewInfo = this.getBatchIntViewInfo();
            trackObjName = batchIntViewInfo.getLoanBillFormId();
        }
        // An empty id list returns null rather than an empty pair, and track relies on this to
        // show its tip.
        if (EmptyUtil.isNoEmpty(trackObjIds)) {
            return Pair.of(trackObjName, trackObjIds);
        } else {
            return null;
        }
    }

    private Pair<String, List<Long>> genTrackDownPair(DynamicObject batchBill) {
        DynamicObjectCollection entrys = batchBill.getDynamicObjectCollection("entry");
        // Zero or empty intbillid values are dropped. A bill whose entries have no generated
        // interest bills therefore yields null.
        List<Long> trackObjIds = entrys.stream().map(v -> v.getLong("intbillid")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(trackObjIds)) {
            return null;
        } else {
            String trackObjName;
            // Only the ifm pre list chooses the downstream form by viewparam. Other lists take the
            // interest bill form id from the view info enum.
            if (StringUtils.equals("ifm_intbill_batch_pre", this.getFormId())) {
                if (StringUtils.equals((String) this.getView().getFormShowParameter().getCustomParams().get("viewparam"), "ifm#loanpreint")) {
                    trackObjName = "ifm_preinterestbill";
                } else {
                    trackObjName = "ifm_currentintbill_p";
                }
            } else {
                trackObjName = this.getBatchIntViewInfo().getIntBillFormId();
            }
            return Pair.of(trackObjName, trackObjIds);
        }
    }

    /**
     * Returns the pair as it is when it is null or either side is empty. Otherwise it queries the
     * listed ids from the interest bill entity and returns a pair of only the ids that were found.
     */
    private Pair<String, List<Long>> removeUnExistData(Pair<String, List<Long>> trackPair) {
        if (null == trackPair || EmptyUtil.isEmpty(trackPair.getLeft()) || EmptyUtil.isEmpty(trackPair.getRight())) {
            return trackPair;
        }
        // An operate type of preint queries cfm_preinterestbill; any other operate type queries
        // cfm_interestbill.
        String intBillFormId = StringUtils.equals(this.getBatchIntViewInfo().getOperateType(), "preint")
                ? "cfm_preinterestbill" : "cfm_interestbill";
        DynamicObject[] trackBills = TmcDataServiceHelper.load(intBillFormId, "id", new QFilter("id", "in", trackPair.getRight()).toArray());
        List<Long> trackBillIds = Arrays.stream(trackBills).map(v -> v.getLong("id")).collect(Collectors.toList());
        return Pair.of(trackPair.getLeft(), trackBillIds);
    }

    /**
     * Returns the settle centers the user holds the permission item for within the current app.
     * Without an app id the result is an empty set, and no settle-center filter is then added.
     */
    private Set<Long> getAuthorizedBankCenterIds() {
        String appId = this.getView().getFormShowParameter().getAppId();

        if (EmptyUtil.isNoEmpty(appId)) {
            return SettleCenterHelper.hasPermissionSettleCenter(appId, this.getDataEntityName(), this.getPermissionItem());

        }
        return Collections.emptySet();
    }

    /**
     * Looks up the view info by the mapped form id, so cfm loan and pre lists resolve through
     * their "_b" ids.
     */
    protected BatchIntViewInfoEnum getBatchIntViewInfo() {
        return BatchIntViewInfoEnum.getInfoEnumByFormId(getFormId());
    }

    /**
     * Always restricts rows to the ifm and hand data sources plus one biztype. A form id outside
     * the four cases leaves bizType empty, and the filter then compares biztype with an empty
     * string.
     */
    private void addIfmListFilter(SetFilterEvent e) {
        String formId = this.getFormId();
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("datasource", "in", new String[]{"ifm", "hand"}));
        String bizType = "";
        switch (formId) {
            case "ifm_intbill_batch_current":
                bizType = BillTypeEnum.CURRENTINT.getValue();
                qFilters.add(new QFilter("intsource", "not in", Arrays.asList("bankjournal", "bei")));
                break;
            case "ifm_intbill_batch_pre":
                bizType = BillTypeEnum.PREINT.getValue();
                qFilters.add(new QFilter("loantype", "!=", LoanTypeEnum.DEPOSIT.getValue()));
                break;
            case "ifm_intbill_batch_loan":
                bizType = BillTypeEnum.LOAN.getValue();
                break;
            case "ifm_depositprebatch":
                bizType = BillTypeEnum.PREINT.getValue();
                qFilters.add(new QFilter("loantype", "=", LoanTypeEnum.DEPOSIT.getValue()));
                break;
            default:
        }
        qFilters.add(new QFilter("biztype", "=", bizType));
        Set<Long> bankIds = getAuthorizedBankCenterIds();
        // If any existing filter already targets settlecenter.id, the permission filter is
        // skipped. The data source and biztype filters added above stay in place.
        for (QFilter fi : qFilters) {
            if ("settlecenter.id".equals(fi.getProperty())) {
                return;
            }
        }
        if (EmptyUtil.isNoEmpty(bankIds)) {
            // Settle center id 0 is kept alongside the authorized ids, so bills without a settle
            // center stay visible.
            QFilter filter = new QFilter("settlecenter.id", "in", bankIds)
                    .or("settlecenter.id", "=", 0);
            e.getQFilters().add(filter);
        }
    }

    /**
     * Builds the cfm filter once per page and caches it as Base64. Later calls deserialize a fresh
     * copy, so repeated and() calls never pile up on the cached filter.
     */
    private void addCfmListFilter(SetFilterEvent e) {
        QFilter qFilter = null;
        String customFilter = getPageCache().get("intBillBatchCustomFilter");
        BatchIntViewInfoEnum batchIntViewInfo = getBatchIntViewInfo();
        if (EmptyUtil.isNoEmpty(customFilter)) {
            qFilter = (QFilter) SerializationUtils.deSerializeFromBase64(customFilter);
        } else {
            qFilter = getLoanTypeFilter(batchIntViewInfo);
            qFilter.and("biztype", "=", batchIntViewInfo.getOperateType());
            qFilter.and("datasource", "=", BatchIntBillHelper.getDatasource(batchIntViewInfo));
            // For cfm forms without the related app setting, only bills with a null settle center
            // or settle center id 0 are shown.
            if (getFormId().startsWith("cfm") && !CfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue())) {
                qFilter.and(QFilter.isNull("settlecenter").or("settlecenter.id", "=", 0));
            }
            // The cache is written before the main-organization filter is attached. That filter is
            // rebuilt on every call from the current user and app.
            getPageCache().put("intBillBatchCustomFilter", SerializationUtils.serializeToBase64(qFilter));
        }

        String appid = getView().getFormShowParameter().getAppId();
        QFilter mainOrgFilter = TmcOrgDataHelper.getAuthMainOrgFilter(Long.valueOf(RequestContext.get().getCurrUserId()), appid, batchIntViewInfo.getEntityId(), batchIntViewInfo.getPermissionId());
        qFilter.and(mainOrgFilter);
        e.getQFilters().add(qFilter);
    }

    /**
     * Maps the data source and loan type to allowed loan types. For example, a cfm source with a
     * bank or banks loan type yields both BANKLOAN and BANKSLOAN, while a cim source yields only
     * DEPOSIT.
     */
    private QFilter getLoanTypeFilter(BatchIntViewInfoEnum batchIntViewInfo) {
        List<String> loanTypes = new ArrayList<>();
        String dataSource = BatchIntBillHelper.getDatasource(batchIntViewInfo);
        String loanType = batchIntViewInfo.getLoanType();
        if (DataSourceEnum.isCfm(dataSource) && (LoanTypeEnum.isBankLoan(loanType) || LoanTypeEnum.isBanksLoan(loanType))) {
            loanTypes.addAll(Arrays.asList(LoanTypeEnum.BANKLOAN.getValue(), LoanTypeEnum.BANKSLOAN.getValue()));
        } else if (DataSourceEnum.isBond(dataSource)) {
            loanTypes.add(LoanTypeEnum.BOND.getValue());
        } else if (DataSourceEnum.isCim(dataSource) || (DataSourceEnum.isIfm(dataSource) && LoanTypeEnum.isDeposit(loanType))) {
            loanTypes.add(LoanTypeEnum.DEPOSIT.getValue());
        } else if ((DataSourceEnum.isCfm(dataSource) || DataSourceEnum.isInvest(dataSource)) && (LoanTypeEnum.isLinklend(loanType) || LoanTypeEnum.isEntrustLoan(loanType))) {
            loanTypes.addAll(Arrays.asList(LoanTypeEnum.LINKLEND.getValue(), LoanTypeEnum.ENTRUSTLOAN.getValue()));
        } else {
            loanTypes.addAll(Arrays.asList(LoanTypeEnum.BANKLOAN.getValue(), LoanTypeEnum.BANKSLOAN.getValue()));
        }
        return new QFilter("loantype", "in", loanTypes);
    }

    /**
     * Reads the bill form id from the billlistap control. cfm_intbill_batch_loan becomes
     * cfm_intbill_batch_b and cfm_intbill_batch_pre becomes cfm_intbill_batch_pre_b, while other
     * ids pass through unchanged.
     */
    private String getFormId() {
        BillList billList = this.getControl("billlistap");
        String billFormId = billList.getBillFormId();
        if (StringUtils.equals(billFormId, "cfm_intbill_batch_loan")) {
            billFormId = "cfm_intbill_batch_b";
        } else if (StringUtils.equals(billFormId, "cfm_intbill_batch_pre")) {
            billFormId = "cfm_intbill_batch_pre_b";
        }
        return billFormId;
    }

    /**
     * Unlike getFormId, returns the list control's entity id without any mapping. track and
     * openAddNewNavigateForm use it for loading and sizing.
     */
    private String getEntityId() {
        BillList billList = this.getControl("billlistap");
        return billList.getEntityId();
    }

}

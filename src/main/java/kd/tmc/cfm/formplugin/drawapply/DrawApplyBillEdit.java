/*
 * Edit-form logic for a draw application bill. The "loandraw" operation builds a filter of
 * eligible loan contract bills and opens them in a list for the user to pick one. The list's close
 * callback copies header values from the chosen contract and rebuilds the "drawplan" entry from
 * the contract's drawdown plan. It also highlights the row that matches the expected draw date and
 * amount. On data binding the plan rows are reloaded from the cached contract; save and submit are
 * refused without a contract bill, and edits to "predrawdate" are checked against the contract
 * period.
 */
package kd.tmc.cfm.formplugin.drawapply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BillMainOrgHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 提款申请(单据编辑
 */
public class DrawApplyBillEdit extends AbstractBasePlugIn {
    /**
     * Used only by showBillF7, to record the final list filter so the contracts offered can be
     * traced.
     */
    private static Log logger = LogFactory.getLog(DrawApplyBillEdit.class);

    /**
     * 选择合同账单回调监听
     */
    private final static String DRAW_CLOSECALLBACK = "draw_closecallback";

    /**
     * 查询字段
     */
    private final static String FIELDS_CONTRACTBILL = "id, org, currency, amount, notdrawamount, " +
            "drawdownplan_entry, " +
            "drawdownplan_entry.e_plandrawdate, " +
            "drawdownplan_entry.e_plandrawamt, " +
            " drawdownplan_entry.e_drawstate, " +
            "drawdownplan_entry.e_drawdescription, " +
            "drawdownplan_entry.e_drawacctbank, " +
            "drawdownplan_entry.e_drawmodifier, " +
            "drawdownplan_entry.e_drawmodifytime";

    /**
     * 与预计提款日期、预计提款金额一致的提款计划行背景色
     */
    private final static String COLOR = "#fcf0c7";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // queryDrawPlans returns null when no contract bill is set, and loadDrawPlans then adds
        // nothing; otherwise the "drawplan" entry is rebuilt from the contract's plan rows.
        getModel().deleteEntryData("drawplan");
        loadDrawPlans(queryDrawPlans());
    }

    /**
     * Only delegates to the base class; a new bill starts with no contract, so there is no plan to
     * load.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 【提款申请单(编辑页面)】添加校验：保存、提交时，校验必填字段[合同账单]，如果为空，不允许保存和提交
        super.beforeDoOperation(args);
        // The cast assumes the event source is a FormOperate, which getOperateKey needs.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                if (EmptyUtil.isEmpty(getModel().getValue("loancontractbill"))) {
                    getView().showErrorNotification(CfmFormResourceEnum.DrawApplyBillEdit_1.loadKDString());
                    // Cancelling here stops the operation before it runs, so nothing is saved or
                    // submitted without a contract bill.
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        //提款-弹出合同账单
        switch (opKey) {
            // Runs only after the operation itself has finished; it then builds the filter and
            // opens the contract bill list.
            case "loandraw":
                loanDrawOp();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Returns before the action id is checked, so a list closed with nothing returned changes
        // no field.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        if (DRAW_CLOSECALLBACK.equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // Only the first selected row is used, even if more rows came back.
            drawCloseCallback(selectedRows.get(0));
        }
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Object value = e.getValue();
        // An empty value returns at once, so clearing the date is never checked or cancelled.
        if (EmptyUtil.isEmpty(value)) {
            return;
        }
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if ("predrawdate".equals(key)) {
            //未选择合同账单时，先提示选择合同账单，不再校验预计提款日期
            if (EmptyUtil.isEmpty(getModel().getValue("loancontractbill"))) {
                getView().showErrorNotification(CfmFormResourceEnum.DrawApplyBillEdit_1.loadKDString());
                // Cancelling rejects the posted date, so the field keeps its previous value.
                e.setCancel(true);
                return;
            }
            preDrawDateBeforePost(e, value);
        }
    }

    /**
     * 提款
     */
    private void loanDrawOp() {
        //1、构建QFilter条件：【贷款合同账单】
        //1.1、单据状态=已审核，已确认，合同状态为已登记或执行中，排除债券和融资租赁，未提款金额>0
        QFilter comFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())
                .and("contractstatus", "in", Arrays.asList(LoanContractStatusEnum.REGISTERED.getValue(), LoanContractStatusEnum.EXECUTING.getValue()))
                .and("loantype", "not in", Arrays.asList(BizTypeEnum.BOND.getValue(), BizTypeEnum.FINLEASE.getValue()))
                .and("notdrawamount", ">", 0);

        // The three permission filters are built only when an authorized org list comes back;
        // otherwise they remain null.
        QFilter applyFilter = null;
        QFilter loanBillFilter = null;
        QFilter contractBillFilter = null;
        //查询权限
        String appId = getView().getFormShowParameter().getAppId();
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedOrgId(appId, getModel().getDataEntityType().getName());
        //如果有根据权限过滤
        if (authOrgIds != null) {
            applyFilter = getBillFilter(authOrgIds, "cfm_draw_apply");
            loanBillFilter = getBillFilter(authOrgIds, "cfm_loanbill");
            contractBillFilter = TmcOrgDataHelper.getOtherBillAuthMainOrgFilter(appId, getModel().getDataEntityType().getName(), "cfm_loancontractbill");
        }
        comFilter.and(contractBillFilter);
        //1.2、提款申请单业务状态为申请、办理中或未办理
        QFilter ingApplyFilter = new QFilter("businessstatus", "in", Arrays.asList(ApplyBusinessStatusEnum.APPLY.getValue(), ApplyBusinessStatusEnum.HANDING.getValue(), ApplyBusinessStatusEnum.NOTHAND.getValue())).and(applyFilter);
        //1.3、贷款合同账单id not in 查 贷款账单合同账单id提款申请单的合同账单id集合
        DynamicObjectCollection drawApplyBills = QueryServiceHelper.query("cfm_draw_apply", "id, loancontractbill", ingApplyFilter.toArray());
        // The set starts with the contracts of loan bills whose currency differs or that are
        // unconfirmed, then the contracts of open applications are added; a contract in either
        // group is hidden from the list.
        Set<Long> contractIdSet = getContractIds(loanBillFilter);
        for (DynamicObject drawApplyBill : drawApplyBills) {
            contractIdSet.add(drawApplyBill.getLong("loancontractbill"));
        }
        // The "not in" condition is added only when there is at least one id, so the filter never
        // carries an empty list.
        if (EmptyUtil.isNoEmpty(contractIdSet)) {
            comFilter.and("id", "not in", contractIdSet);
        }
        //操作跳转到合同账单列表select
        showBillF7(comFilter);
    }

    /**
     * 按单据的主组织构建授权组织过滤条件，无主组织属性时返回null
     *
     * @param authOrgIds 授权组织id
     * @param entityNumber 单据标识
     * @return 过滤条件
     */
    private QFilter getBillFilter(List<Long> authOrgIds, String entityNumber) {
        // A null result means the entity has no main-org property, so no org restriction is
        // applied for it.
        String mainOrgProp = BillMainOrgHelper.getMainOrgProp(entityNumber);
        return mainOrgProp != null ? new QFilter(mainOrgProp, "in", authOrgIds) : null;
    }

    /**
     * 查询币别与合同币别不一致或未确认的贷款账单所关联的合同账单id
     *
     * @param permQfilter 权限过滤条件
     * @return 合同账单id集合
     */
    private Set<Long> getContractIds(QFilter permQfilter) {
        // A loan bill qualifies when its currency differs from contractcny or it is not yet
        // confirmed; either one is enough.
        QFilter qFilter = QFilter.of("currency != contractcny")
                .or("confirmstatus", "!=", ConfirmStatusEnum.YETCONFIRM.getValue());
        qFilter.and(permQfilter);
        DynamicObjectCollection loadBills = QueryServiceHelper.query("cfm_loanbill", "id, loancontractbill", qFilter.toArray());
        // A mutable empty set is returned because loanDrawOp adds more ids to the result.
        Set<Long> ids = new HashSet<>(16);
        if (EmptyUtil.isEmpty(loadBills)) {
            return ids;
        } else {
            // Several loan bills can point at one contract, and collecting into a set merges those
            // duplicates.
            return loadBills.stream().map(v -> v.getLong("loancontractbill")).collect(Collectors.toSet());
        }
    }

    /**
     * 打开合同账单列表供选择
     *
     * @param filter 列表过滤条件
     */
    private void showBillF7(QFilter filter) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("cfm_loancontractbill", false, 2);
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.getListFilterParameter().getQFilters().add(filter);
        logger.info("show cfm_loancontractbill filter: " + lsp.getListFilterParameter().getQFilters());
        // The action id set here is what closedCallBack compares against to route the result to
        // drawCloseCallback.
        CloseCallBack closeCallBack = new CloseCallBack(this, DRAW_CLOSECALLBACK);
        lsp.setCloseCallBack(closeCallBack);
        getView().showForm(lsp);
    }

    private void drawCloseCallback(ListSelectedRow listSelectedRow) {
        //内存中加载合同账单完整数据
        DynamicObject contractBill = TmcDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "cfm_loancontractbill", FIELDS_CONTRACTBILL);
        // The contract is set first, so the validation in beforeDoOperation and
        // beforeFieldPostBack sees a contract from here on.
        getModel().setValue("loancontractbill", contractBill.getPkValue());
        //带出-合同账单 对应内容
        getModel().setValue("org", contractBill.getDynamicObject("org").getPkValue());
        getModel().setValue("currency", contractBill.getDynamicObject("currency"));
        getModel().setValue("amount", contractBill.getBigDecimal("amount"));
        getModel().setValue("notdrawamount", contractBill.getBigDecimal("notdrawamount"));
        // Today and zero are defaults; they are overwritten below when the contract has a pending
        // plan line.
        getModel().setValue("predrawdate", new Date());
        getModel().setValue("predrawamount", BigDecimal.ZERO);
        getView().setEnable(true, "predrawdate", "predrawamount");
        //清空-提款计划分录
        getModel().deleteEntryData("drawplan");

        //取合同账单提款计划中第一条提款状态为0的计划，带出预计提款日期和金额
        DynamicObjectCollection drawPlans = contractBill.getDynamicObjectCollection("drawdownplan_entry");
        // The plan entry is hidden when the contract has no drawdown plan, and shown otherwise.
        getView().setVisible(EmptyUtil.isNoEmpty(drawPlans), "drawplan");
        // The plan lines are taken in entry order. Example: lines A (state "1"), B (state "0",
        // amount 500) and C (state "0") give B's date and 500.
        Optional<DynamicObject> firstPlan = drawPlans.stream().filter(v -> "0".equals(v.getString("e_drawstate"))).findFirst();
        if (firstPlan.isPresent()) {
            DynamicObject plan = firstPlan.get();
            getModel().setValue("predrawdate", plan.getDate("e_plandrawdate"));
            getModel().setValue("predrawamount", plan.getBigDecimal("e_plandrawamt"));
        }
        // Must run after predrawdate and predrawamount are set, because loadDrawPlans reads them
        // from the model to choose the highlighted row.
        loadDrawPlans(drawPlans);
    }

    /**
     * 加载合同账单的提款计划分录数据到提款申请单提款计划分录
     *
     * @param drawPlans 提款计划分录数据
     */
    private void loadDrawPlans(DynamicObjectCollection drawPlans) {
        // Null means no contract bill is selected, and the entry is left untouched.
        if (null == drawPlans) {
            return;
        }
        // The expected date and amount are read once before the loop, and every plan line is
        // compared against them.
        Date preDrawDate = (Date) getModel().getValue("predrawdate");
        BigDecimal preDrawAmount = (BigDecimal) getModel().getValue("predrawamount");
        EntryGrid entryGrid = (EntryGrid) getView().getControl("drawplan");
        // Once a row has been coloured the flag stays true, so only the first matching row is
        // highlighted even if later lines match too.
        boolean isSetColor = Boolean.FALSE;
        for (DynamicObject drawPlan : drawPlans) {
            int rowIndex = getModel().createNewEntryRow("drawplan");
            getModel().setValue("e_plandrawdate", drawPlan.getDate("e_plandrawdate"), rowIndex);
            getModel().setValue("e_plandrawamt", drawPlan.getBigDecimal("e_plandrawamt"), rowIndex);
            getModel().setValue("e_drawstate", drawPlan.getString("e_drawstate"), rowIndex);
            getModel().setValue("e_drawdescription", drawPlan.getString("e_drawdescription"), rowIndex);
            getModel().setValue("e_drawacctbank", drawPlan.get("e_drawacctbank"), rowIndex);
            getModel().setValue("e_drawmodifier", drawPlan.get("e_drawmodifier"), rowIndex);
            getModel().setValue("e_drawmodifytime", drawPlan.getDate("e_drawmodifytime"), rowIndex);
            // Both the date and the amount must match. BigDecimal.compareTo ignores scale, so
            // 500.00 matches 500; Date.compareTo needs the same instant down to the millisecond.
            if (!isSetColor && EmptyUtil.isNoEmpty(preDrawDate)
                    && (preDrawDate.compareTo(drawPlan.getDate("e_plandrawdate")) == 0)
                    && (EmptyUtil.isNoEmpty(preDrawAmount)
                    && preDrawAmount.compareTo(drawPlan.getBigDecimal("e_plandrawamt")) == 0)) {
                entryGrid.setRowBackcolor(COLOR, rowIndex);
                isSetColor = Boolean.TRUE;
            }
        }
        // Refreshes the grid so the new rows and colour appear on the client.
        getView().updateView("drawplan");
    }

    /**
     * 查询合同账单的提款计划分录
     *
     * @return 提款计划分录数据，未选择合同账单时返回null
     */
    private DynamicObjectCollection queryDrawPlans() {

        //根据提款申请单-合同账单字段，从缓存中加载合同账单数据
        DynamicObject contractBill = (DynamicObject) getModel().getValue("loancontractbill");
        // Null tells afterBindData that there is nothing to load.
        if (null == contractBill) {
            return null;
        }
        // The contract is reloaded by primary key with FIELDS_CONTRACTBILL, so that
        // drawdownplan_entry and its plan fields can be read from it.
        contractBill = TmcDataServiceHelper.loadSingleFromCache(contractBill.getPkValue(), "cfm_loancontractbill", FIELDS_CONTRACTBILL);

        //获取合同账单-提款计划数据
        return contractBill.getDynamicObjectCollection("drawdownplan_entry");
    }

    /**
     * 预计提款日期字段，控制提款日期不能超出合同周期
     *
     * @param e 字段回传事件
     * @param value 预计提款日期的输入值
     */
    private void preDrawDateBeforePost(BeforeFieldPostBackEvent e, Object value) {
        //预计提款日期
        String fmtStr = ((DateEdit) getControl("predrawdate")).getFormatString();
        // The posted value arrives as text, so it is parsed with the date control's own display
        // format.
        Date preDrawDate = DateUtils.stringToDate(value.toString(), fmtStr);

        DynamicObject contractBill = (DynamicObject) getModel().getValue("loancontractbill");
        Date contractStartDate = contractBill.getDate("startdate");
        Date contractEndDate = contractBill.getDate("enddate");
        // When a renewal expiry date is present it replaces the contract end date as the upper
        // limit.
        Date renewalExpiredate = contractBill.getDate("renewalexpiredate");
        if (EmptyUtil.isNoEmpty(renewalExpiredate)) {
            contractEndDate = renewalExpiredate;
        }
        String drawDatePropName = CfmBillCommonHelper.getPropLocalDisplayName(getView(), "predrawdate");
        // before and after are strict, so a date exactly on the start or end day is accepted.
        // Example: with the period from the 1st to the 30th, the 30th passes and the 31st is
        // rejected.
        if (EmptyUtil.isNoEmpty(preDrawDate) && preDrawDate.before(contractStartDate)) {
            e.setCancel(true);
            getView().showTipNotification(CfmFormResourceEnum.DrawPlanModifyPlugin_1.loadKDString(drawDatePropName, DateUtils.formatString(contractStartDate, "yyyy-MM-dd")));
            // Redraws the field so the rejected input no longer shows.
            getView().updateView("predrawdate");
        }
        // The start-date and end-date checks run one after the other, and each one cancels and
        // shows its own message.
        if (EmptyUtil.isNoEmpty(contractEndDate) && preDrawDate.after(contractEndDate)) {
            e.setCancel(true);
            getView().showTipNotification(CfmFormResourceEnum.DrawPlanModifyPlugin_2.loadKDString(drawDatePropName, DateUtils.formatString(contractEndDate, "yyyy-MM-dd")));
            getView().updateView("predrawdate");
        }
    }

}

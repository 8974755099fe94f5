/*
 * Runs the edit form of a repayment application bill. The user picks either a loan contract or a
 * single loan receipt, depending on the header field repayway, from a filtered list that opens
 * after the repaydraw operation. The pick fills the header and the "loans" grid. Edits to row
 * amounts, the header amount, the repay date or the pay-interest flag go through propertyChanged
 * into calInt, which reloads the receipt and contract and stores expected interest per row. Header
 * totals are then summed again from the grid. Which fields can be edited depends on whether the
 * contract repays by plan, on the receipt's repayment way and on zero-rate, non-float interest.
 */
package kd.tmc.cfm.formplugin.repayapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RepaySelectWayEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.BillMainOrgHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 还款申请单-编辑插件
 */
public class RepayApplyBillEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(RepayApplyBillEdit.class);

    /**
     * 选择单据的回调操作标识
     */
    private static final String SELECTBILLNO_CLOSECALLBACK = "selectbillno_closeCallBack";
    /**
     * 转换方式的回调操作标识
     */
    private static final String CHANGE_REPAYWAY_CALLBACKID = "change_repayway_callBackId";

    /**
     * 借据查询字段
     */
    private static final String SELECTS = "id, drawamount, notrepayamount, loantype, repaymentway, repayplan_entry, repayplan_entry.exrepaymentdate, repayplan_entry.enotrepayamount, repayplan_entry.repaystate, interest_entry, interest_entry.interesdate, interest_entry.interestcalamount, interest_entry.intstate";


    // 利息单查询字段
    private static final String[] repayProps = {
            "amount", "bizdate", "predictinstamt", "entrys", "entrys.inststartdate",
            "entrys.instenddate", "entrys.instdays", "entrys.instprincipalamt",
            "entrys.rate", "entrys.ratetrandays", "entrys.instamt", "entrys.instctg"
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is added only when the loans grid exists. hyperLinkClick then handles
        // clicks on its e_loanbill and e_calintamt link columns.
        EntryGrid loans = this.getControl("loans");
        if (loans != null) {
            loans.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置预计还款日最小为系统当前日期
        DateEdit preRepayDate = (DateEdit) this.getControl("prerepaydate");
        // Today is only the starting minimum. The bizdate handler in propertyChanged later
        // replaces it with the business date.
        preRepayDate.setMinDate(DateUtils.getCurrentDate());
        // setFreeRate runs first, so zero-rate rows are locked before the other rules apply.
        // setEnable then returns the repay-by-plan flag, and repayDateCgs uses it to skip the
        // interest recalculation, which leaves amounts taken from the plan as they are.
        setFreeRate();

        boolean isRepayByPlan = setEnable();
        repayDateCgs(isRepayByPlan);
        setEntryDelBtnShow();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The org is cleared on a new bill. It is filled again only by fillContractInfo when a
        // contract or receipt is picked.
        this.getModel().setValue("org", null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first change entry is read. For grid fields its row index tells which loans row
        // changed.
        Object newVal = e.getChangeSet()[0].getNewValue();
        Object oldVal = e.getChangeSet()[0].getOldValue();
        switch (propName) {

            case "repayway":
                // 变更了还款方式给出提示
                if (!newVal.equals(oldVal) && EmptyUtil.isNoEmpty(getModel().getEntryEntity("loans"))) {
                    // The confirm box appears only when the value really changed and rows exist.
                    // confirmCallBack then either clears the bill or switches the way back. With
                    // an empty grid the new way stays without a prompt.
                    showConfirmTip();
                }
                // This runs before the user answers, so the toolbar item follows the new way at
                // once. A "No" answer calls it again after switching the way back.
                setEntryDelBtnShow();
                break;
            case "e_repayamount":
                // 还款金额：汇总该列还款金额，反写还款申请单头的还款金额。
                BigDecimal recAmt = getAllEntryRowsAmt("e_repayamount");
                // The header amount is the grid sum of all row repayment amounts. For example,
                // rows of 100 and 250 give an amount of 350.
                this.getModel().setValue("amount", recAmt);

                int index = e.getChangeSet()[0].getRowIndex();
                // Only the row that changed gets its interest recalculated. Other rows keep their
                // stored interest.
                calInt(index);

                break;
            case "e_preintamt":
                //预计还息金额：汇总该列预计还息金额，反写还息申请单头的预计还息。
                BigDecimal intAmt = getAllEntryRowsAmt("e_preintamt");
                // The header instamt is the grid sum of row expected interest, counting every row
                // whether or not it pays interest.
                this.getModel().setValue("instamt", intAmt);
                break;
            case "isratio":
            case "amount":
                // Both the ratio switch and a new header amount spread the amount across rows.
                // calEntryAmt does nothing while isratio is off.
                calEntryAmt();
                break;
            case "bizdate":
                Date bizDate = (Date) this.getModel().getValue("bizdate");
                //预计还款日=业务日期
                this.getModel().setValue("prerepaydate", bizDate);
                DateEdit preRepayDate = (DateEdit) this.getControl("prerepaydate");
                preRepayDate.setMinDate(bizDate);
                break;
            case "e_ispayinst":
                isPayInstChgEvt(e);
                break;
            case "prerepaydate":
                // false is passed so that every row's interest is recalculated for the new date,
                // and each row's pay-interest lock is checked again against its receipt.
                repayDateCgs(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        final String entryProp = e.getEntryProp().getName();
        if (EmptyUtil.equals(entryProp, "loans")) {
            // Only deletions from the loans grid are checked. checkLastEntryRow may cancel the
            // event so the last row is kept.
            checkLastEntryRow(e);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        final String entryProp = e.getEntryProp().getName();
        if (EmptyUtil.equals(entryProp, "loans")) {
            // After rows are removed, the header amount, interest and total are summed again from
            // the rows that remain.
            sumEntryAmt();
        }
    }


    /**
     * @Description 根据预计还款日来控制，只有还款日大于等于最迟计息日时才可手动修改
     */
    private void repayDateCgs(boolean isRepayByPlan) {
        // The header date is read once and compared with each row's receipt expiredate.
        Date repayDate = (Date) this.getModel().getValue("prerepaydate");
        for (int i = 0; i < this.getModel().getEntryRowCount("loans"); i++) {
            DynamicObject loansEntry = this.getModel().getEntryRowEntity("loans", i);
            DynamicObject loanBillF7 = loansEntry.getDynamicObject("e_loanbill");
            if (EmptyUtil.isEmpty(loanBillF7)) {
                // This is a return, not a continue. The first row without a receipt stops the
                // loop, so later rows are neither unlocked nor recalculated.
                return;
            }
            // The pay-interest and combine flags stay editable unless LoanBillHelper.isYkx holds
            // for the receipt and the repay date is not after its expiredate. A repay date equal
            // to expiredate locks them; one day later unlocks them.
            boolean enable = !LoanBillHelper.isYkx(loanBillF7)
                    || repayDate.compareTo(loanBillF7.getDate("expiredate")) > 0;
            this.getView().setEnable(enable, i, new String[]{"e_ispayinst", "e_combineinst"});
            // With repay-by-plan, row amounts and interest come from the plan, so the interest is
            // not recalculated here.
            if (!isRepayByPlan) {
                calInt(i);
            }
        }
    }

    /**
     * @Description 根据合同的提款方式设置还款类型是否可编辑
     */
    private boolean setEnable() {
        // With no contract on the header, the method returns false and changes no enablement, so
        // callers treat the bill as not repaying by plan.
        DynamicObject contractBill = (DynamicObject) this.getModel().getValue("loancontractbill");
        if (EmptyUtil.isEmpty(contractBill)) {
            return Boolean.FALSE;
        }
        // The contract is loaded again by its key through getContractBill, so isRepayByPlan sees
        // the loaded contract fields and not only the header reference.
        boolean isRepayByPlan = CfmContractBillHelper.isRepayByPlan(getContractBill(contractBill.getPkValue()));

        // When the contract repays by plan, the user may change neither the header repay date nor
        // any row amount. Otherwise both are unlocked.
        this.getView().setEnable(!isRepayByPlan, new String[]{"prerepaydate"});
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("loans");
        for (int i = 0; i < entrys.size(); i++) {
            this.getView().setEnable(!isRepayByPlan, i, new String[]{"e_repayamount"});
        }
        return isRepayByPlan;
    }

    /**
     * 无基准利率且无利率类型是不计息属性采用免息计息方式。
     */
    private void setFreeRate() {

        // This only acts on bound rows; an empty or missing grid leaves everything unchanged.
        DynamicObjectCollection loans = this.getModel().getEntryEntity("loans");
        if (!CollectionUtils.isEmpty(loans)) {
            int len = loans.size();
            for (int i = 0; i < len; i++) {
                DynamicObject loan = loans.get(i);
                DynamicObject loanBill = loan.getDynamicObject("e_loanbill");
                BigDecimal loanRate = loanBill.getBigDecimal("loanrate");
                String interestType = loanBill.getString("interesttype");
                // compareTo is used, so a rate of 0.00 also counts as zero. A zero rate with a
                // fixed interest type forces and locks both flags off. A zero rate with the float
                // type, or with no type, is left alone.
                if (null != loanRate && loanRate.compareTo(BigDecimal.ZERO) == 0 && EmptyUtil.isNoEmpty(interestType)
                        && !InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
                    //浮动利率不设为免息
                    this.getModel().setValue("e_ispayinst", false, i);
                    this.getModel().setValue("e_combineinst", false, i);
                    this.getView().setEnable(false, i, new String[]{"e_ispayinst", "e_combineinst"});
                }
            }
        }

    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        // The e_loanbill link opens the receipt. The e_calintamt link opens the interest detail of
        // the clicked row.
        String fieldName = evt.getFieldName();
        if ("e_loanbill".equals(fieldName)) {
            hyper2LoanBill(evt);
        } else if ("e_calintamt".equals(fieldName)) {
            showIntDetailForm(evt.getRowIndex());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        // A null result means the list closed without a pick, and nothing changes.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        // Any non-empty result is cast to a list selection. Only the first selected row is used,
        // because showBillF7 opens a single-select list.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        switch (actionId) {
            case SELECTBILLNO_CLOSECALLBACK:
                selectBillNoCloseCallBack(selectedRows.get(0));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        // Failed or unfinished operations are ignored, so follow-up UI work runs only after
        // success.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (op.getOperateKey()) {
            case "calint":
                // calint works on the grid's focused row, not on every row.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("loans");
                calInt(rowIndex);
                break;
            case "repaydraw":
                // 弹出单据选择框，过滤掉有在途还款申请单的合同或借据
                repayDrawOp();
                break;
            case "trace2repay":
                CfmBillCommonHelper.trace2RepayExtendBill(this.getModel().getDataEntity(), this.getView(), "repay");
                break;
            default:
                break;
        }
    }


    /**
     * @Description 还款申请/展期申请操作
     */
    private void repayDrawOp() {

        // The entity name picks the contract and receipt forms, the loan-type filter and the org
        // property. This one plugin serves cfm_repayapplybill, cfm_repayapplybill_bond and
        // fl_rentpay_apply.
        String entityName = this.getModel().getDataEntityType().getName();
        // 过滤状态，已审核且已确认
        QFilter comFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        // repayway decides whether the list shows contracts or receipts and which exclusions apply
        // below.
        boolean isContractRepay = this.isContractRepay();

        String appId = this.getView().getFormShowParameter().getAppId();
        //获取各自模型下的合同|借据单据类型
        String tagEntityNumber = isContractRepay ? getContractFormId(entityName) : getLoanFormId(entityName);
        //获取当前用户对合同、借据的权限
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedOrgId(appId, tagEntityNumber);
        QFilter applyFilter = null;
        QFilter permQfilter = null;
        // authOrgIds为空则不进行权限过滤
        if (authOrgIds != null) {
            // 按主组织权限过滤申请单与合同、借据
            applyFilter = getBillFilter(authOrgIds, entityName);
            permQfilter = TmcOrgDataHelper.getOtherBillAuthMainOrgFilter(appId, entityName, tagEntityNumber);
        }

        comFilter.and(permQfilter);
        //拼接不同单据类型的贷款种类过滤条件
        getLoanTypeFilter(comFilter, entityName);
        // 业务状态为申请、办理中或未处理的还款申请单视为在途
        QFilter ingApplyFilter = new QFilter("businessstatus", "in", Arrays.asList(ApplyBusinessStatusEnum.APPLY.getValue(),
                ApplyBusinessStatusEnum.HANDING.getValue(), ApplyBusinessStatusEnum.NOTHAND.getValue()))
                .and(applyFilter);

        // 申请单的合同信息
        DynamicObjectCollection applyConBills = QueryServiceHelper.query(entityName, "id,loancontractbill,loans.e_loanbill", ingApplyFilter.toArray());
        if (isContractRepay) {
            // 查询合同, 已登记或执行中，未还金额大于0
            Long[] contractIds = applyConBills.stream().map(o -> o.getLong("loancontractbill")).toArray(Long[]::new);

            // Only contracts that are registered or executing and still have unpaid principal
            // above zero can be picked.
            comFilter.and("contractstatus", "in", Arrays.asList(LoanContractStatusEnum.REGISTERED.getValue(), LoanContractStatusEnum.EXECUTING.getValue()))
                    .and("notrepayamount", ">", 0);
            // 去除有在途还款申请单的合同Id
            if (EmptyUtil.isNoEmpty(contractIds)) {
                comFilter.and("id", "not in", contractIds);
                logger.info("校验有在途还款申请单的合同contractIds{}:", Arrays.toString(contractIds));
            }
            // 过滤掉有异币种提款的合同Id
            Set<Long> contractIdSet = this.getContractIds();

            if (EmptyUtil.isNoEmpty(contractIdSet)) {
                comFilter.and("id", "not in", contractIdSet);
                logger.info("过滤掉有异币种提款的合同contractIdSet{}:", contractIdSet);
            }
            showBillF7(tagEntityNumber, comFilter);

        } else {
            // 申请单的借据信息
            Set<Long> loanIds = applyConBills.stream()
                    .map(o -> o.getLong("loans.e_loanbill"))
                    .collect(Collectors.toSet());
            // 未还本金大于0
            comFilter.and("notrepayamount", ">", 0).and("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue());
            if (EmptyUtil.isNoEmpty(loanIds)) {
                comFilter.and("id", "not in", loanIds);
                logger.info("校验有在途还款申请单的loanIds{}:", loanIds);
            }
            showBillF7(tagEntityNumber, comFilter);
        }
    }

    /**
     * 获取过滤条件
     */
    private QFilter getBillFilter(List<Long> authOrgIds, String entityNumber) {
        // When the entity has no main-org property the result is null, so applications are not
        // filtered by org.
        String mainOrgProp = BillMainOrgHelper.getMainOrgProp(entityNumber);
        return mainOrgProp != null ? new QFilter(mainOrgProp, "in", authOrgIds) : null;
    }

    /**
     * 不同单据的贷款种类的分开过滤
     */
    private void getLoanTypeFilter(QFilter comFilter, String entityName) {
        // An entity name not matched here adds no loan-type condition.
        if ("cfm_repayapplybill".equals(entityName)) {
            comFilter.and("loantype", "in",
                    Arrays.asList(LoanTypeEnum.BANKLOAN.getValue(),
                            LoanTypeEnum.BANKSLOAN.getValue(),
                            LoanTypeEnum.LINKLEND.getValue(),
                            LoanTypeEnum.ENTRUSTLOAN.getValue()));
        } else if ("fl_rentpay_apply".equals(entityName)) {
            // Lease receipts are listed only when the lease is fully drawn, meaning notdrawamount
            // is zero.
            comFilter.and("loantype", "=", LoanTypeEnum.FINLEASE.getValue());
            //融资租赁未提金额为0
            comFilter.and("notdrawamount", "=", 0);
        } else if ("cfm_repayapplybill_bond".equals(entityName)) {//债券贷款
            comFilter.and("loantype", "=", LoanTypeEnum.BOND.getValue());
        }
    }

    /**
     * @Description 如果存在当前借款合同币种与提款币种为异币种的，则过滤掉这类合同不支持提款。
     */
    private Set<Long> getContractIds() {
        // The query covers all audited, confirmed, open and not closed-out receipts. It is not
        // limited by org or by contract.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())
                .and("notrepayamount", ">", 0)
                .and("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue());

        DynamicObjectCollection loadBills = QueryServiceHelper.query("cfm_loanbill", "id, currency, contractcny, loancontractbill", filter.toArray());
        Set<Long> ids = new HashSet<>(16);
        if (EmptyUtil.isEmpty(loadBills)) {
            return ids;
        }
        for (DynamicObject loanBill : loadBills) {
            // The currency and contract currency ids are compared as numbers. A receipt in
            // currency 1 under a contract in currency 2 puts its contract id into the set.
            if (loanBill.getLong("currency") != loanBill.getLong("contractcny")) {
                ids.add(loanBill.getLong("loancontractbill"));
            }
        }
        return ids;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the repayway-change prompt is handled here. Other confirm ids pass through to the
        // base class.
        if (CHANGE_REPAYWAY_CALLBACKID.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // On "Yes" the grid is emptied and the header amounts reset to zero. The contract
                // is cleared through setValue, so its change events run. The other fields are
                // reset without events so no handler recalculates.
                this.getModel().deleteEntryData("loans");
                Map<String, Object> valMap = new HashMap<>(16);
                valMap.put("org", null);
                valMap.put("currency", null);
                valMap.put("amount", BigDecimal.ZERO);
                valMap.put("contractdrawamt", BigDecimal.ZERO);
                valMap.put("notrepayamt", BigDecimal.ZERO);
                valMap.put("instamt", BigDecimal.ZERO);
                valMap.put("totalamt", BigDecimal.ZERO);
                valMap.put("accountbank", null);
                // The bond variant also resets its payee fields, sets the payee type back to
                // supplier and turns isbuyback off.
                if ("cfm_repayapplybill_bond".equals(this.getModel().getDataEntityType().getName())) {
                    valMap.put("payeetype", OppUnitTypeEnum.SUPPLIER.getValue());
                    valMap.put("payee", null);
                    valMap.put("payeetext", null);
                    valMap.put("payeeaccttext", null);
                    valMap.put("payeebank", null);
                    valMap.put("isbuyback", Boolean.FALSE);
                }
                this.getModel().setValue("loancontractbill", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), valMap);
            } else {
                // The stored value is already the newly chosen way. On "No" it is switched to the
                // other of the two ways. For example, a change to loan repayment that is then
                // refused gives contract repayment again.
                String nowRePayWay = (String) this.getModel().getValue("repayway");
                if (RepaySelectWayEnum.CONTRACTREPAY.getValue().equals(nowRePayWay)) {
                    nowRePayWay = RepaySelectWayEnum.LOANREPAY.getValue();
                } else {
                    nowRePayWay = RepaySelectWayEnum.CONTRACTREPAY.getValue();
                }
                // 此处不需要走属性变更事件，直接显露值数据
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "repayway", nowRePayWay);
                setEntryDelBtnShow();
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        int rowIndex = e.getRowIndex();
        Object value = e.getValue();
        switch (key) {
            case "e_repayamount":
                // The check runs before the value is committed. With unpaid principal 1000,
                // entering 1200 is cancelled and the cell is redrawn with its old value. Entering
                // exactly 1000 is accepted.
                DynamicObject rowInfo = this.getModel().getEntryRowEntity("loans", rowIndex);
                BigDecimal norepayAmt = rowInfo.getBigDecimal("e_notrepayamount");
                // The posted value is turned into text and parsed as BigDecimal, so the comparison
                // does not depend on the client's number type.
                if (EmptyUtil.isNoEmpty(value) && (new BigDecimal(value + "").compareTo(norepayAmt) > 0)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("该行的预计还款金额不能大于未还本金。",
                            "RepayApplyBillEdit_3", "tmc-cfm-formplugin", new Object[0]));
                    this.getView().updateView(key, rowIndex);
                }
                break;
            case "amount":
                // The header limit is the sum of unpaid principal over all rows. For example, with
                // 400 and 600 unpaid, 1000 is accepted and 1001 is rejected.
                BigDecimal allNorepayAmt = getAllEntryRowsAmt("e_notrepayamount");
                if (EmptyUtil.isNoEmpty(value) && (new BigDecimal(value + "").compareTo(allNorepayAmt) > 0)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("单据头的还款金额不能大于未还本金之和。",
                            "RepayApplyBillEdit_4", "tmc-cfm-formplugin", new Object[0]));
                    this.getView().updateView(key);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @Description 比例还款，还款明细按提款金额比例分摊。
     */
    private void calEntryAmt() {
        // Without ratio repayment, row amounts stay as the user typed them.
        if (!(Boolean) this.getModel().getValue("isratio")) {
            return;
        }
        //还款金额
        BigDecimal repayAmt = (BigDecimal) this.getModel().getValue("amount");
        // 当前合同关联所有借据的明细行
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("loans");
        // 还款金额为0时
        if (BigDecimal.ZERO.compareTo(repayAmt) == 0) {
            // A zero header amount zeroes every row without events and skips the interest
            // recalculation.
            for (int i = 0; i < entrys.size(); i++) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_repayamount", 0, i);
            }
        } else {
            // Rows are weighted by their drawn amount, taken as the grid sum of e_drawamount.
            BigDecimal allLoansAmt = getAllEntryRowsAmt("e_drawamount");
            BigDecimal rowRepayAmt;
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                BigDecimal loanAmt = entry.getBigDecimal("e_drawamount");
                // The share is computed to 20 decimals with HALF_UP rounding and then
                // multiplied by the header amount. For draws of 300 and 700 and an amount of 500,
                // the rows get 150 and 350.
                rowRepayAmt = loanAmt.divide(allLoansAmt, 20, RoundingMode.HALF_UP).multiply(repayAmt);
                // The value is set without events so the e_repayamount handler does not sum the
                // header again for each row. Interest is recalculated explicitly on the next line.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_repayamount", rowRepayAmt, i);
                calInt(i);
            }

        }
    }

    /**
     * @Description 获取所有行的字段汇总
     */
    private BigDecimal getAllEntryRowsAmt(String entryField) {
        // The sum comes from the grid control's column total, so it covers every row of the named
        // column.
        EntryGrid entryGrid = this.getControl("loans");
        return entryGrid.getSum(entryField);
    }

    /**
     * @Description 切换还款选择方式时给出提示
     */
    private void showConfirmTip() {
        // The answer comes back through confirmCallBack under CHANGE_REPAYWAY_CALLBACKID.
        this.getView().showConfirm(ResManager.loadKDString("切换还款选择方式，将清空已填有的单据信息，确定继续操作吗？",
                "RepayApplyBillEdit_1", "tmc-cfm-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(CHANGE_REPAYWAY_CALLBACKID, this));
    }

    /*
     * @Description 跳转借据
     */
    private void hyper2LoanBill(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // A row index of -1, meaning no row, is ignored.
        if (rowIndex > -1) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("loans", rowIndex);
            DynamicObject loanBill = entryRowEntity.getDynamicObject("e_loanbill");
            if (EmptyUtil.isNoEmpty(loanBill)) {
                BillShowParameter parameter = new BillShowParameter();
                // The receipt form id is chosen from this view's business type, so each bill
                // variant opens its own receipt form in a new main tab.
                parameter.setFormId(FormParameterHelper.getLoanBillFormByBizType(this.getView()));
                parameter.setPkId(loanBill.getLong("id"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。",
                        "RepayApplyBillEdit_2", "tmc-cfm-formplugin", new Object[0]));
            }
        }
    }


    /**
     * @return boolean 当前还款方式是否为合同还款
     */
    private boolean isContractRepay() {
        String repayWay = (String) this.getModel().getValue("repayway");
        return RepaySelectWayEnum.CONTRACTREPAY.getValue().equals(repayWay);
    }


    /**
     * @Description 单据F7关闭回调
     */
    private void selectBillNoCloseCallBack(ListSelectedRow listSelectedRow) {

        // This is the key of the picked contract or receipt, depending on the current repayway.
        Object pkId = listSelectedRow.getPrimaryKeyValue();
        // 定义选择借据中利息明细的还款方式
        List<String> repayWays = Arrays.asList(RepaymentWayEnum.bqhblsbq.getValue(), RepaymentWayEnum.dqhblsbq.getValue(),
                RepaymentWayEnum.debx.getValue(), RepaymentWayEnum.debj.getValue(), RepaymentWayEnum.dbdx.getValue());
        // Receipts whose repayment way is in repayWays get pay-interest turned on by default.
        // isRepayByPlan stays false unless a contract can be resolved below.
        boolean isRepayByPlan = false;
        String repaymentWay = null;
        // 合同管理
        if (this.isContractRepay()) {
            // 单据头放入的合同
            DynamicObject contractBill = this.getContractBill(pkId);
            // No receipt is passed, so loancurrency takes the contract currency.
            this.fillContractInfo(contractBill, null);
            // The repayment account comes from the contract, or from the lender account when the
            // contract's data source is an investment.
            this.setAccountBank(contractBill);
            repaymentWay = contractBill.getString("repaymentway");
            // Only receipts that are drawn or partly repaid and still owe principal are loaded,
            // with the SELECTS fields.
            DynamicObject[] loanBills = getLoanBills(pkId);
            // 当前合同对应所有的借据信息。
            if (EmptyUtil.isNoEmpty(loanBills)) {
                // 取当前合同对应所有借据的最小应还日期所在计息明细行的应还金额
                isRepayByPlan = CfmContractBillHelper.isRepayByPlan(contractBill);
                // This throws when the contract repays by plan, has more than one receipt and the
                // helper reports them not repayable. The header has already been filled by then.
                isRepayByPlanValidate(isRepayByPlan, loanBills, contractBill.getString("datasource"));
                // The date comes from the earliest open plan line of the first loaded receipt
                // only. The result depends on the order the receipts were loaded in.
                this.setPreRepayDate(loanBills[0], isRepayByPlan);
                // headMap collects the header amount and instamt over all receipts. Both keys are
                // seeded with zero because doRepayByPlan adds to them.
                List<Map<String, Object>> billList = new ArrayList<>(loanBills.length);
                Map<String, BigDecimal> headMap = new HashMap<>(10);
                headMap.put("amount", BigDecimal.ZERO);
                headMap.put("instamt", BigDecimal.ZERO);
                for (DynamicObject loanBill : loanBills) {
                    Map<String, Object> bill = new HashMap<>(loanBills.length);
                    bill.put("e_loanbill", loanBill.getLong("id"));
                    bill.put("e_drawamount", loanBill.get("drawamount"));
                    bill.put("e_notrepayamount", loanBill.get("notrepayamount"));
                    // For a lease bill, each row copies the header amount, interest and total that
                    // fillContractInfo set from the first unexecuted rent plan line, and always
                    // pays interest.
                    if ("fl_rentpay_apply".equals(this.getView().getEntityId())) {
                        bill.put("e_repayamount", this.getModel().getValue("amount"));
                        bill.put("e_preintamt", this.getModel().getValue("instamt"));
                        bill.put("e_combineinst", this.getModel().getValue("totalamt"));
                        bill.put("e_ispayinst", Boolean.TRUE);
                    } else {
                        boolean isPayInst = false;
                        // For other bills, pay-interest depends on the receipt's repayment way.
                        // Receipts outside repayWays also have combine interest off.
                        if (repayWays.contains(loanBill.getString("repaymentway"))) {
                            isPayInst = true;
                            bill.put("e_ispayinst", Boolean.TRUE);
                        } else {
                            bill.put("e_ispayinst", Boolean.FALSE);
                            bill.put("e_combineinst", Boolean.FALSE);
                        }
                        // The contract path fills the row map and adds its plan amount and
                        // interest to headMap. The same map is returned, or unchanged when the
                        // receipt has no plan lines.
                        headMap = doRepayByPlan(loanBill, isPayInst, true, bill, headMap);
                    }
                    billList.add(bill);
                }

                // All rows are written in one batch from the list of maps, one row per receipt.
                TmcViewInputHelper.batchFillEntity("loans", (AbstractFormDataModel) this.getModel(), billList);
                // Header totals come from headMap. For example, plan amounts 100 and 200 with
                // interest 5 and 0 give amount 300, instamt 5 and totalamt 305. Lease bills keep
                // their rent-plan values.
                if (!"fl_rentpay_apply".equals(this.getView().getEntityId())) {
                    BigDecimal headAmount = headMap.get("amount");
                    BigDecimal headInstAmt = headMap.get("instamt");
                    getModel().setValue("amount", headAmount);
                    getModel().setValue("instamt", headInstAmt);
                    getModel().setValue("totalamt", headAmount.add(headInstAmt));
                }
            } else {
                // When no receipt owes anything, only an error is shown and the grid is left as it
                // was.
                this.getView().showErrorNotification(ResManager.loadKDString("该合同下,所有的提款已经结清,请重新选择。",
                        "RepayApplyBillEdit_5", "tmc-cfm-formplugin", new Object[0]));
            }
            // Row enablement is applied here and again at the end of the method, after isratio has
            // been reset.
            setEnableByPlan(isRepayByPlan);
        } else {
            // 借据管理
            // 第一步:获取进行关闭操作后所返回的借据,通过借据设置相关字段的值。
            DynamicObject loanBill = this.getLoanBill(pkId);

            // A key that matches no cached receipt leaves the bill unchanged.
            if (EmptyUtil.isEmpty(loanBill) || null == loanBill) {
                return;
            }
            this.setAccountBank(loanBill);
            repaymentWay = loanBill.getString("repaymentway");

            // 关闭后给单据头的借款合同字段赋值&同步一些合同信息
            this.fillContractInfo(loanBill.getDynamicObject("loancontractbill"), loanBill);

            //第二步:清空贷款明细后重新填充.
            this.getModel().deleteEntryData("loans");
            // The grid is rebuilt as exactly one row. Every write to row 0 below relies on that.
            this.getModel().createNewEntryRow("loans");
            this.getModel().setValue("e_loanbill", loanBill.getLong("id"), 0);
            this.getModel().setValue("e_drawamount", loanBill.get("drawamount"), 0);
            this.getModel().setValue("e_notrepayamount", loanBill.get("notrepayamount"), 0);

            // The same repayWays list decides pay-interest. Other ways zero the header and row
            // expected interest, which stops a previous pick's interest from carrying over.
            boolean isPayInst = false;

            if (repayWays.contains(loanBill.getString("repaymentway"))) {
                isPayInst = true;
                this.getModel().setValue("e_ispayinst", Boolean.TRUE, 0);
            } else {
                this.getModel().setValue("instamt", BigDecimal.ZERO);
                this.getModel().setValue("e_preintamt", BigDecimal.ZERO, 0);
            }
            DynamicObject loanContract = loanBill.getDynamicObject("loancontractbill");
            // A receipt without a contract returns here, before plan values, isratio and date
            // enablement are set.
            if (EmptyUtil.isEmpty(loanContract)) {
                return;
            }
            // The plan flag is read from the contract reloaded by getContractBill.
            isRepayByPlan = CfmContractBillHelper.isRepayByPlan(getContractBill(loanContract.getPkValue()));
            // isContractRepay is false, so the plan values are written straight into row 0 and the
            // header. No map is needed, so null is passed.
            this.doRepayByPlan(loanBill, isPayInst, false, null, null);
        }
        // Ratio repayment is switched off after every pick. In the contract path repaymentWay is
        // the contract's, and in the receipt path it is the receipt's.
        this.getModel().setValue("isratio", false);
        // Both the ratio switch and the repay date are locked when the repayment way is one isHbfx
        // accepts or the contract repays by plan.
        this.getView().setEnable(!RepaymentWayEnum.isHbfx(repaymentWay) && !isRepayByPlan, "isratio");
        this.getView().setEnable(!RepaymentWayEnum.isHbfx(repaymentWay) && !isRepayByPlan, "prerepaydate");
        setEnableByPlan(isRepayByPlan);
    }

    private void setEnableByPlan(boolean isRepayByPlan) {
        // Each row's lock is read from that row's referenced receipt, so rows in one contract can
        // differ.
        DynamicObjectCollection loans = this.getModel().getEntryEntity("loans");
        int len = loans.size();
        for (int i = 0; i < len; i++) {
            DynamicObject loan = loans.get(i);
            DynamicObject loanBill = loan.getDynamicObject("e_loanbill");
            // The row amount is editable only when the receipt's way is not one isHbfx accepts and
            // the contract does not repay by plan. Those ways also lock pay-interest.
            this.getView().setEnable(!RepaymentWayEnum.isHbfx(loanBill.getString("repaymentway")) && !isRepayByPlan, i, "e_repayamount");
            if (RepaymentWayEnum.isHbfx(loanBill.getString("repaymentway"))) {
                this.getView().setEnable(false, i, "e_repayamount", "e_ispayinst");
            }

            BigDecimal loanRate = loanBill.getBigDecimal("loanrate");
            String interestType = loanBill.getString("interesttype");
            // This is the same zero-rate, non-float rule as setFreeRate. It is applied again
            // because new rows were just filled.
            if (null != loanRate && loanRate.compareTo(BigDecimal.ZERO) == 0 && EmptyUtil.isNoEmpty(interestType)
                    && !InterestTypeEnum.FLOAT.getValue().equals(interestType)) {

                this.getModel().setValue("e_ispayinst", false, i);
                this.getModel().setValue("e_combineinst", false, i);
                this.getView().setEnable(false, i, new String[]{"e_ispayinst", "e_combineinst"});
            }
        }
    }

    private Map<String, BigDecimal> doRepayByPlan(DynamicObject loanBill, boolean isPayInst, boolean isContractRepay, Map<String, Object> bill, Map<String, BigDecimal> headMap) {
        DynamicObjectCollection repayPlanEntrys = loanBill.getDynamicObjectCollection("repayplan_entry");
        // A receipt with no plan lines returns headMap unchanged. On the receipt path that is
        // null, and row 0 keeps the values set before the call.
        if (repayPlanEntrys.size() == 0) {
            return headMap;
        }
        // The line chosen has the earliest expected date among lines that still owe principal and
        // have repaystate 0. Fully paid earlier lines are skipped.
        DynamicObject repayPlanEntry = repayPlanEntrys.stream().filter(o -> o.getBigDecimal("enotrepayamount").compareTo(BigDecimal.ZERO) > 0)
                .filter(o -> o.getInt("repaystate") == 0)
                .min(Comparator.comparing(c -> c.getDate("exrepaymentdate"))).orElse(null);
        DynamicObjectCollection intPlanEntrys = loanBill.getDynamicObjectCollection("interest_entry");
        if (EmptyUtil.isNoEmpty(repayPlanEntry)) {
            Date exRepaymentDate = repayPlanEntry.getDate("exrepaymentdate");
            BigDecimal enotRepayAmount = repayPlanEntry.getBigDecimal("enotrepayamount");
            BigDecimal payIntAmt = BigDecimal.ZERO;
            // Interest counts only when pay-interest is on. It sums the open interest lines
            // (intstate 0) whose date, after DateUtils.getDataFormat, equals the chosen plan date.
            if (isPayInst && EmptyUtil.isNoEmpty(intPlanEntrys)) {
                payIntAmt = intPlanEntrys.stream().filter(o -> (DateUtils.getDataFormat(o.getDate("interesdate"), true))
                        .compareTo(DateUtils.getDataFormat(exRepaymentDate, true)) == 0)
                        .filter(o -> o.getInt("intstate") == 0).map(o -> o.getBigDecimal("interestcalamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }

            // Precondition: on the contract path both bill and headMap are non-null and headMap
            // has the amount and instamt keys.
            if (isContractRepay) {
                bill.put("e_repayamount", enotRepayAmount);
                bill.put("e_calintamt", payIntAmt);
                bill.put("e_preintamt", payIntAmt);

                headMap.put("amount", enotRepayAmount.add(headMap.get("amount")));
                headMap.put("instamt", payIntAmt.add(headMap.get("instamt")));
            } else {
                // On the receipt path the row and header are set directly. The header repay date
                // and account come from the chosen plan line.
                this.getModel().setValue("e_repayamount", enotRepayAmount, 0);
                this.getModel().setValue("e_calintamt", payIntAmt, 0);
                this.getModel().setValue("e_preintamt", payIntAmt, 0);

                this.getModel().setValue("prerepaydate", exRepaymentDate);
                this.getModel().setValue("accountbank", repayPlanEntry.getDynamicObject("repayaccount"));
            }
        }
        return headMap;
    }

    private void setAccountBank(DynamicObject contractBill) {
        //还款账户
        DynamicObject accountBank = contractBill.getDynamicObject("accountbank");
        //来源于投资，取贷款人账户
        if (DataSourceEnum.isInvest(contractBill.getString("datasource"))) {
            // When the data source is an investment, the account used is the lender's account and
            // not the contract's account bank.
            accountBank = contractBill.getDynamicObject("loaneracctbank");
        }
        this.getModel().setValue("accountbank", accountBank);
    }

    private void fillContractInfo(DynamicObject contractBill, DynamicObject loanBill) {
        // The contract's org must be present, because its key is read without a null check.
        this.getModel().setValue("org", contractBill.getDynamicObject("org").getPkValue());
        this.getModel().setValue("loancontractbill", contractBill.getPkValue());
        this.getModel().setValue("loantype", contractBill.getString("loantype"));
        this.getModel().setValue("currency", contractBill.getDynamicObject("currency"));
        this.getModel().setValue("contractdrawamt", contractBill.getBigDecimal("drawamount"));
        this.getModel().setValue("notrepayamt", contractBill.getBigDecimal("notrepayamount"));
        this.getModel().setValue("datasource", contractBill.getString("datasource"));
        if ("fl_rentpay_apply".equals(this.getView().getEntityId())) {
            DynamicObjectCollection rentPlans = contractBill.getDynamicObjectCollection("entry_rentplan");
            // For a lease, the first unexecuted rent-plan line in collection order gives the repay
            // date, total, principal and interest. Without such a line these fields stay
            // unchanged.
            Optional<DynamicObject> firstPlan = rentPlans.stream().filter(v -> "unexecute".equals(v.getString("executestatus"))).findFirst();
            if (firstPlan.isPresent()) {
                DynamicObject rentPlan = firstPlan.get();
                this.getModel().setValue("prerepaydate", rentPlan.getDate("paydate"));
                this.getModel().setValue("totalamt", rentPlan.getBigDecimal("rentamt"));
                this.getModel().setValue("amount", rentPlan.getBigDecimal("principal"));
                this.getModel().setValue("instamt", rentPlan.getBigDecimal("intamt"));
            }
        } else {
            // loancurrency starts as the contract currency and is replaced by the receipt currency
            // when a receipt is given.
            this.getModel().setValue("loancurrency", contractBill.getDynamicObject("currency"));
            if (EmptyUtil.isNoEmpty(loanBill)) {
                this.getModel().setValue("loancurrency", loanBill.getDynamicObject("currency"));
            }
        }
    }

    private void setPreRepayDate(DynamicObject loanBill, boolean isRepayByPlan) {
        // The line selection matches doRepayByPlan. The date is set without events so the
        // prerepaydate handler does not recalculate interest.
        if (isRepayByPlan) {
            DynamicObjectCollection repayPlanEntrys = loanBill.getDynamicObjectCollection("repayplan_entry");
            DynamicObject repayPlanEntry = repayPlanEntrys.stream()
                    .filter(o -> o.getBigDecimal("enotrepayamount").compareTo(BigDecimal.ZERO) > 0)
                    .filter(o -> o.getInt("repaystate") == 0)
                    .min(Comparator.comparing(c -> c.getDate("exrepaymentdate"))).orElse(null);
            if (EmptyUtil.isNoEmpty(repayPlanEntry)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "prerepaydate"
                        , repayPlanEntry.getDate("exrepaymentdate"));
            }
        }
    }

    private String getContractFormId(String entityName) {
        // The default ids serve cfm_repayapplybill. Lease and bond bills map to their own contract
        // forms.
        String formId = "cfm_loancontractbill";
        // 融资租赁合同
        if ("fl_rentpay_apply".equals(entityName)) {
            formId = "fl_leasecontractbill";
        } else if ("cfm_repayapplybill_bond".equals(entityName)) {
            formId = "cfm_loancontract_bo";
        }
        return formId;
    }

    private String getLoanFormId(String entityName) {
        // Same mapping as getContractFormId, but for the receipt forms.
        String formId = "cfm_loanbill";
        if ("fl_rentpay_apply".equals(entityName)) {
            formId = "fl_receiptbill";
        } else if ("cfm_repayapplybill_bond".equals(entityName)) {
            formId = "cfm_loanbill_bond";
        }
        return formId;
    }

    /**
     * @Description 显示合同或借据单据F7
     */
    private void showBillF7(String formId, QFilter filter) {
        // false makes the list single-select, which closedCallBack relies on when it reads only
        // the first row.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(formId, false, 2);
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.getListFilterParameter().getQFilters().add(filter);
        logger.info("show的单据布局是" + formId +
                "过滤条件是:" + lsp.getListFilterParameter().getQFilters());
        // The callback id sends the pick to selectBillNoCloseCallBack through closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECTBILLNO_CLOSECALLBACK);
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * @Description 按预计还款日与还款金额计算预计利息金额
     */
    private void calInt(int index) {
        // Interest is recalculated only while billstatus equals the SAVE value. Bills in any other
        // status keep their stored amounts.
        if (BillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("billstatus"))) {
            DynamicObject loansEntry = this.getModel().getEntryRowEntity("loans", index);
            DynamicObject loanBillF7 = loansEntry.getDynamicObject("e_loanbill");

            if (EmptyUtil.isEmpty(loanBillF7)) {
                return;
            }
            // The full receipt is reloaded from cfm_loanbill, so the row reference only has to
            // carry its key.
            DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillF7.getPkValue(), "cfm_loanbill");
            // 判断借据的还款方式是否为还本付息
            if (RepaymentWayEnum.isHbfx(loanBill.getString("repaymentway"))) {
                return;
            }
            DynamicObject loanContract = loanBill.getDynamicObject("loancontractbill");
            // The contract is reloaded with the fields RepaymentbillHelper.getIntBillInfo reads.
            loanContract = TmcDataServiceHelper.loadSingle(loanContract.get("id"), "cfm_loancontractbill",
                    "id,billno,productfactory,repaymentway");
            // The resource object supplies the messages for this data source.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanBill.getString("datasource"));
            boolean isPayInst = (Boolean) this.getModel().getValue("e_ispayinst", index);
            if (!isPayInst) {
                return;
            }
            // A missing receipt or business date makes the method return quietly. The message is
            // built but not shown.
            String msg = vailRepayDate(bizResource, index);
            if (EmptyUtil.isNotEmpty(msg)) {
                return;
            }

            // A null or zero amount leaves the row's interest untouched.
            BigDecimal repayAmount = (BigDecimal) this.getModel().getValue("e_repayamount", index);
            // 大于0时才计算
            if (repayAmount != null && repayAmount.compareTo(BigDecimal.ZERO) > 0) {
                Date repayDate = (Date) this.getModel().getValue("prerepaydate");
                if (repayDate == null) {
                    return;
                }
                // 基础校验
                String error = LoanBillHelper.verifyLastEntIntDate(loanBill, repayDate);
                if (EmptyUtil.isNoEmpty(error)) {
                    this.getView().showTipNotification(error);
                    return;
                }
                // 最迟计息日不为空时，还款日不能早于最迟计息日
                Date lastPayInstDate = loanBill.getDate("lastpayinstdate");
                if (lastPayInstDate != null && repayDate.compareTo(lastPayInstDate) < 0) {
                    this.getView().showTipNotification(String.format(bizResource.getRbPayinterestDateMin(), DateUtils.formatString(lastPayInstDate, "yyyy-MM-dd")));
                    return;
                }
                // 最早开始计息日不为空时，还款日必须大于最早开始计息日
                Date instDate = loanBill.getDate("bizdate");
                // The repay date must be strictly after the receipt's bizdate. A repay date equal
                // to bizdate is rejected.
                if (instDate != null && repayDate.compareTo(instDate) <= 0) {
                    this.getView().showTipNotification(String.format(bizResource.getRepayAndInstdateCompare(), DateUtils.formatString(instDate, "yyyy-MM-dd")));
                    return;
                }
                IntBillExtInfo intBill;
                try {
                    // Only TmcBizException is turned into a tip. Any other exception propagates to
                    // the caller.
                    intBill = RepaymentbillHelper.getIntBillInfo(loanContract, loanBill, repayDate, repayAmount);
                } catch (TmcBizException e) {
                    this.getView().showTipNotification(e.getMessage());
                    return;
                }
                IDataModel model = this.getModel();
                // The amount goes into both the calculated and expected interest columns. The JSON
                // detail is kept in intdetail_tag for showIntDetailForm.
                if (intBill != null) {
                    model.setValue("e_calintamt", intBill.getAmount(), index);
                    model.setValue("e_preintamt", intBill.getAmount(), index);
                    model.setValue("intdetail_tag", SerializationUtils.toJsonString(intBill), index);
                    // 起息日不为空时
                    Date startIntDate = loanBill.getDate("startintdate");
                    if (startIntDate != null && repayDate.compareTo(startIntDate) <= 0) {
                        // 还款日必须大于起息日
                        this.getView().showTipNotification(String.format(bizResource.getStartinterestDate(), DateUtils.formatString(startIntDate, "yyyy-MM-dd")),
                                6000);
                    }
                    return;
                } else {
                    // 无法计算利息，是免息贷款
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_ispayinst", Boolean.FALSE, index);
                    model.setValue("e_calintamt", BigDecimal.ZERO, index);
                    model.setValue("e_combineinst", Boolean.FALSE, index);
                    model.setValue("e_preintamt", BigDecimal.ZERO, index);
                    // 合并还息需要刷新页面
                    this.getView().updateView("e_combineinst", index);
                    this.getView().showTipNotification(bizResource.getcanNotcalIntamt());
                    return;
                }
            }
        }
    }

    /**
     * 校验计算利息相关弹框
     */
    private String vailRepayDate(AbstractBizResource bizResource, int index) {
        // The check uses the header business date, not the expected repay date. It returns an
        // empty string when both values are present.
        Object loanbill = this.getModel().getValue("e_loanbill", index);
        if (EmptyUtil.isEmpty(loanbill)) {
            return bizResource.getRbLoanbillNotNull();
        }
        Date repayDate = (Date) this.getModel().getValue("bizdate");
        if (repayDate == null) {
            return bizResource.getRbRepayDateNotNull();
        }
        return "";
    }

    /**
     * @Description 查看计息明细, 动态生成计息明细页面
     */
    private void showIntDetailForm(int index) {
        FormShowParameter parameter = new FormShowParameter();
        DynamicObject entry = this.getModel().getEntryRowEntity("loans", index);
        // The detail opens only for rows that pay interest and have a calculated interest amount.
        if (!(entry.getBoolean("e_ispayinst"))) {
            return;
        }
        if (EmptyUtil.isEmpty(entry.getBigDecimal("e_calintamt"))) {
            return;
        }

        // 第一次还款时，没有存计算结果，生成存入
        if (EmptyUtil.isEmpty(entry.getString("intdetail_tag"))) {
            // When no detail is stored yet, it is rebuilt from the linked interest bill. This only
            // works once the bill has been saved.
            fillInterestCalAndSave(entry.getDynamicObject("e_loanbill"), index);
        }
        // The detail form gets the receipt id, the stored JSON detail and the loancurrency key.
        // loancurrency must be set, because it is cast and read without a null check.
        Map<String, Object> customParams = parameter.getCustomParams();
        customParams.put("loanbillid", entry.getDynamicObject("e_loanbill").getLong("id"));
        customParams.put("intdetail", entry.getString("intdetail_tag"));
        customParams.put("currency", ((DynamicObject) this.getModel().getValue("loancurrency")).getPkValue());

        // The detail opens view-only as a modal.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId(getIntDetailFormId(entry));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * @Description 从利息单取计息明细，存入当前单据并保存
     */
    private void fillInterestCalAndSave(DynamicObject loanBillF7, int index) {

        if (EmptyUtil.isEmpty(loanBillF7)) {
            return;
        }
        Long repaymentBillId = (Long) this.getModel().getValue("id");
        // 暂存态的还款申请单，还未有ID值,不需要进行后面操作
        if (null == repaymentBillId || repaymentBillId.intValue() == 0) {
            return;
        }
        // The interest bill is the one whose source is the receipt and whose repayment id is this
        // bill.
        QFilter instFilter = new QFilter("sourcebillid", "=", loanBillF7.getPkValue())
                .and(new QFilter("repaymentid", "=", repaymentBillId));

        // Only the repayProps fields are loaded, which is all genIntDetail reads.
        DynamicObject interestBill = TmcDataServiceHelper.loadSingle("cfm_interestbill", String.join(",", repayProps), new QFilter[]{instFilter});
        if (EmptyUtil.isEmpty(interestBill)) {
            return;
        }
        // 保存计息明细到当前单据
        this.getModel().setValue("intdetail_tag", SerializationUtils.toJsonString(genIntDetail(interestBill)), index);
        // The whole current data entity is saved straight through SaveServiceHelper, so the stored
        // detail persists without a save operation on the form.
        SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity()});
    }

    /**
     * 生成利息详情信息
     */
    private IntBillInfo genIntDetail(DynamicObject interestBill) {
        IntBillInfo detail = new IntBillInfo();
        detail.setAmount(interestBill.getBigDecimal("amount"));
        detail.setBizDate(interestBill.getDate("bizdate"));
        DynamicObjectCollection entrys = interestBill.getDynamicObjectCollection("entrys");
        // Sequence numbers start at 0 and follow the order of the interest bill's entries.
        int index = 0;
        List<IntBillDetailInfo> intDetails = new ArrayList<>(16);
        for (DynamicObject entry : entrys) {
            IntBillDetailInfo intDetail = new IntBillDetailInfo();
            intDetail.setPrinciple(entry.getBigDecimal("instprincipalamt"));
            intDetail.setDays(entry.getInt("instdays"));
            intDetail.setBeginDate(entry.getDate("inststartdate"));
            intDetail.setEndDate(entry.getDate("instenddate"));
            // valueOf requires instctg to match an InterTypeEnum constant name exactly. Any other
            // text throws IllegalArgumentException.
            InterTypeEnum intType = InterTypeEnum.valueOf(entry.getString("instctg"));
            intDetail.setIntType(intType);
            intDetail.setBasisDay(entry.getInt("ratetrandays"));
            intDetail.setAmount(entry.getBigDecimal("instamt"));
            intDetail.setRate(entry.getBigDecimal("rate"));
            intDetail.setSeq(index++); // 顺序码
            intDetails.add(intDetail);
        }
        detail.setDetails(intDetails);
        return detail;
    }

    /**
     * 根据借据获取不同的计息明细
     */
    private String getIntDetailFormId(DynamicObject entry) {
        DynamicObject loanBill = entry.getDynamicObject("e_loanbill");
        // A row without a receipt falls back to the standard interest detail form.
        if (EmptyUtil.isEmpty(loanBill)) {
            return "ifm_intbill_detail";
        }
        loanBill = TmcDataServiceHelper.loadSingle(loanBill.getPkValue(), "cfm_loanbill");
        // Receipts flagged issofrrate open the SOFR variant of the detail form. All others open
        // the standard one.
        if (loanBill.getBoolean("issofrrate")) {
            return "ifm_intbillsofr_detail";
        } else {
            return "ifm_intbill_detail";
        }

    }


    /**
     * @param e
     * @Description 还息与否的业务处理
     */
    private void isPayInstChgEvt(PropertyChangedArgs e) {
        Boolean ispayinst = (Boolean) e.getChangeSet()[0].getNewValue();
        // The row index comes from the change set, so clearing and locking apply to the row that
        // changed.
        int index = e.getChangeSet()[0].getRowIndex();

        // Turning pay-interest off clears the interest fields and stored detail without events and
        // locks them. Turning it on recalculates interest and unlocks them.
        if (!ispayinst) {
            TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), index,
                    new String[]{"e_preintamt", "e_calintamt", "intdetail_tag"});
            this.getView().setEnable(false, index, new String[]{"e_preintamt", "e_calintamt"});
        } else {
            // 计算利息
            calInt(index);
            this.getView().setEnable(true, index, new String[]{"e_preintamt", "e_calintamt"});
        }
        // 重新计算还款总金额
        calcTotalAmt();
    }

    /**
     * @Description 重新计算还款总金额
     */
    private void calcTotalAmt() {
        // 还款金额  预计还息金额
        BigDecimal totalRepayAmt = getAllEntryRowsAmt("e_repayamount");
        // The total is the grid sum of row amounts plus the grid sum of expected interest. For
        // example, 300 plus 12 gives 312, and instamt becomes 12.
        BigDecimal totalActintAmt = getAllEntryRowsAmt("e_preintamt");
        this.getModel().setValue("totalamt", totalRepayAmt.add(totalActintAmt));
        this.getModel().setValue("instamt", totalActintAmt);
    }

    /**
     * @Description 合同按还款计划还款且关联多笔借据时，若这些借据不可还款则抛出异常
     */

    private void isRepayByPlanValidate(boolean isRepayByPlan, DynamicObject[] loanBills, String dataSource) {

        // A single receipt never fails this check, even under plan repayment.
        if (isRepayByPlan && loanBills.length > 1 && CfmContractBillHelper.isCanNotRepay(loanBills)) {
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);
            throw new KDBizException(bizResource.getrepayByPlanLoansCheck());
        }
    }

    private DynamicObject[] getLoanBills(Object pkId) {
        // These are the receipts under the contract that are drawn or partly repaid and still owe
        // principal.
        QFilter filter = new QFilter("loancontractbill.id", "=", pkId)
                .and("notrepayamount", ">", 0)
                .and(new QFilter("drawtype", "in", Arrays.asList(DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue())));
        return TmcDataServiceHelper.load("cfm_loanbill", SELECTS, filter.toArray());
    }

    private DynamicObject getLoanBill(Object pkId) {
        // The receipt is read through the cache. The first value of the returned map is used, or
        // null when nothing matches.
        Map<Object, DynamicObject> map = TmcDataServiceHelper.loadFromCache("cfm_loanbill", new QFilter[]{new QFilter("id", "=", pkId)});
        if (null == map || map.isEmpty()) {
            return null;
        } else {
            DynamicObject[] loanBills = map.values().toArray(new DynamicObject[]{});
            if (EmptyUtil.isEmpty(loanBills)) {
                return null;
            }
            return loanBills[0];
        }
    }

    private DynamicObject getContractBill(Object pkId) {
        // Lease bills load the lease contract entity, with its rent-plan fields added for
        // fillContractInfo.
        String flieds = "id, org, currency, drawamount, notrepayamount, loantype, datasource, creditortype, productfactory, creditorg, repaymentway, accountbank, loaneracctbank";
        String entityName = "cfm_loancontractbill";
        if ("fl_rentpay_apply".equals(this.getView().getEntityId())) {
            flieds += ", startdate, enddate, leasehold, entry_rentplan, paydate, rentamt, principal, intamt, executestatus";
            entityName = "fl_leasecontractbill";
        }
        return TmcDataServiceHelper.loadSingle(pkId, entityName, flieds);
    }

    /**
     * @param e
     * @Description 更新后的单据，至少保留一行贷款明细
     */
    private void checkLastEntryRow(BeforeDeleteRowEventArgs e) {
        int selectLen = e.getRowIndexs().length;
        int entryRowCount = this.getModel().getEntryRowCount("loans");
        // Deleting every remaining row is cancelled. For example, with 3 rows, deleting 3 is
        // refused and deleting 2 is allowed.
        if ((entryRowCount - selectLen) <= 0) {
            String dataSource = (String) this.getModel().getValue("datasource");
            // A missing data source becomes an empty string before the message resource is looked
            // up.
            dataSource = EmptyUtil.isEmpty(dataSource) ? "" : dataSource;
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);
            this.getView().showTipNotification(bizResource.getLastEntryRowCheck());
            e.setCancel(true);
        }
    }

    /**
     * @Description 分录总金额汇总到单据头
     */
    private void sumEntryAmt() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("loans");
        if (null != entry) {
            // Unlike calcTotalAmt, this reads the row objects directly and counts interest only
            // from rows with pay-interest on. The amount always sums every row.
            BigDecimal totalAmt = entry.stream().map(v -> v.getBigDecimal("e_repayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            this.getModel().setValue("amount", totalAmt);
            BigDecimal totalIntAmt = entry.stream().filter(v -> v.getBoolean("e_ispayinst")).map(v -> v.getBigDecimal("e_preintamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            this.getModel().setValue("instamt", totalIntAmt);
            this.getModel().setValue("totalamt", totalAmt.add(totalIntAmt));
        }

    }


    /**
     * @Description 根据还款方式，设置按钮的显示状态
     */
    private void setEntryDelBtnShow() {

        String rePayWay = (String) this.getModel().getValue("repayway");
        // The toolbar item advconbaritemap is visible only under contract repayment. Under receipt
        // repayment it is hidden.
        boolean isContractRepay = EmptyUtil.equals(rePayWay, RepaySelectWayEnum.CONTRACTREPAY.getValue());

        // 合同还款，可删除借据，贷款还款，不可删除借据
        this.getView().setVisible(isContractRepay, new String[]{"advconbaritemap"});
    }
}

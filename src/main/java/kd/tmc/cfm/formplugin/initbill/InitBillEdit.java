/*
 * Drives the edit form for opening-balance loan bills, which is shared by several form ids
 * (cfm_initbill, cfm_initbill_bond, cfm_initbill_b, cfm_initbill_e, cim_invest_initbill,
 * ifm_initbill), each checked either by entity name or by form id. Lifecycle hooks seed defaults
 * when a bill is created and shape the combo items and must-input fields once data is bound.
 * propertyChanged then keeps the linked fields consistent: header and loan-row dates with their
 * terms, the contract rate with its reference rate, accounts with org and currency, and guarantee
 * sub-rows with the chosen credit limit. Everything works on the one form model and the current
 * loanentry row. The page cache key cache_usebean supplies the credit ratio used when guarantee
 * rows are built.
 */
package kd.tmc.cfm.formplugin.initbill;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawWayEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.cfm.common.helper.RateHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.formplugin.loanbill.LoanBillFormHelper;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Acts both as the BeforeF7SelectListener for the account, rate and product pickers and as one of
 * two row-click listeners on loanentry; the other is the anonymous listener added in
 * initControlEvt.
 */
public class InitBillEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * Field list for loading gm_guaranteeuse records, joined with commas in getGuaranteeUseBills.
     * The dotted paths gcontract.amount and gcontract.currency are read back by setSubGmEntry, so
     * they must stay in this list.
     */
    protected final String[] GCPROPS = new String[] {"gcomment", "gcontract", "gamount", "gcontract.amount", "gcontract.currency", "gratio", "gexchrate", "gsrcbillid", "gsrcbilltype", "gdebtbalance"};
    /**
     * Base-data fields that get this plugin as their F7 listener. Keys not present on a given form
     * are skipped in registerListener, and beforeF7Select dispatches on exactly these keys.
     */
    private static String[] BEFOREF7_PROPS = {"accountbank", "loaneracctbank", "referencerate", "exreferencerate",
        "loan_referencerate", "finproduct","loadacctbank"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initControlEvt();
        EntryGrid loanEntryGrid = this.getControl("loanentry");
        if (null != loanEntryGrid) {
            loanEntryGrid.addRowClickListener(this);
        }
        BasedataEdit control;
        for (String prop : BEFOREF7_PROPS) {
            control = this.getControl(prop);
            if (null != control) {
                control.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "accountbank":
            case "loaneracctbank":
            case "loadacctbank":
                acctBankF7Evt(evt, key);
                break;
            case "referencerate":
            case "loan_referencerate":
            case "exreferencerate":
                RateHelper.referenceRateF7Evt(evt, this.getModel(), this.getView());
                break;
            case "finproduct":
                finproductF7Evt(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        defaultCurrency();
        creditorTypeChgEvt();
        // Bond bills are always fixed-rate fixedratebond loans with data source BOND, whatever the
        // model held before.
        if ("cfm_initbill_bond".equals(this.getModel().getDataEntityType().getName())) {
            this.getModel().setValue("datasource", DataSourceEnum.BOND.getValue());
            this.getModel().setValue("loantype", LoanTypeEnum.BOND.getValue());
            this.getModel().setValue("bondtype", "fixedratebond");
            this.getModel().setValue("interesttype", InterestTypeEnum.FIXED.getValue());
        } else if ("cim_invest_initbill".equals(this.getView().getFormShowParameter().getFormId())) {
            this.getModel().setValue("datasource", DataSourceEnum.INVEST.getValue());
            // An existing loan type, such as one passed in by the caller, is kept; only an empty
            // one falls back to EC.
            String defLoanType = (String) this.getModel().getValue("loantype");
            if (EmptyUtil.isEmpty(defLoanType)) {
                defLoanType = BizTypeEnum.EC.getValue();
            }
            this.getModel().setValue("loantype", defLoanType);
            this.getModel().setValue("debtortype", CreditorTypeEnum.CUSTOM.getValue());
        } else if ("cfm_initbill".equals(this.getModel().getDataEntityType().getName())) {
            this.getModel().setValue("datasource", DataSourceEnum.CFM.getValue());
            String defLoanType = (String) this.getModel().getValue("loantype");
            if (EmptyUtil.isEmpty(defLoanType)) {
                // When the form's business types contain both a bank kind (LOAN or SL) and an EC
                // kind, LOAN wins because it is checked first. If neither is present, defLoanType
                // stays empty and creditortype is not set.
                Set<String> biztypes = FormParameterHelper.getBizTypes(getView());
                if ((biztypes.contains(BizTypeEnum.LOAN.getValue()) || biztypes.contains(BizTypeEnum.SL.getValue()))) {
                    defLoanType = BizTypeEnum.LOAN.getValue();
                } else {
                    if ((biztypes.contains(BizTypeEnum.EC.getValue()) || biztypes.contains(BizTypeEnum.ENTRUST.getValue()))) {
                        defLoanType = BizTypeEnum.EC.getValue();
                    }
                }
            }
            this.getModel().setValue("loantype", defLoanType);
            // The loan type decides the default creditor type: BANK for LOAN/SL and INNERUNIT for
            // EC/ENTRUST. Any other value leaves creditortype untouched.
            if (BizTypeEnum.LOAN.getValue().equals(defLoanType) || BizTypeEnum.SL.getValue().equals(defLoanType)) {
                this.getModel().setValue("creditortype", CreditorTypeEnum.BANK.getValue());
            } 
            if (BizTypeEnum.EC.getValue().equals(defLoanType) || BizTypeEnum.ENTRUST.getValue().equals(defLoanType)) {
                this.getModel().setValue("creditortype", CreditorTypeEnum.INNERUNIT.getValue());
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 当前利率类型为协议浮动时，需重置为固定利率
        String interestType = (String) this.getModel().getValue("interesttype");
        if (InterestTypeEnum.isAgree(interestType)) {
            this.getModel().setValue("interesttype", InterestTypeEnum.FIXED.getValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW != opStatus && "cfm_initbill".equals(this.getModel().getDataEntityType().getName())) {
            String loanType = (String) this.getModel().getValue("loantype");
            initLoanTypeCombo();
            // An EC-only form offers just LINKLEND and ENTRUSTLOAN, so a stored bank-loan type is
            // shown as LINKLEND.
            if (!isBankLoan() && isECLoan() && LoanTypeEnum.isBankLoan(loanType)) {
                loanType = LoanTypeEnum.LINKLEND.getValue();
            }
            // The possibly remapped loan type is written back through setValWithoutDataChanged, so
            // the binding step itself is not meant to count as a user edit.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loantype", loanType);
            initCreditorTypeCombo();
        }
        // 非债券时，注册利率及还款相关字段的必录
        if (!BizTypeEnum.BOND.getValue().equals(this.getModel().getValue("loantype"))) {
            TmcViewInputHelper.registerMustInput(getView(), true, new String[] {"interesttype", "basis", "repaymentway"});
            registerMustInputByInterestType();
            registerMustInputByAdustStyle();
            registerMustInputByRepaymentway();
        }
        // initPayWayComb narrows the repayment way options against the current rate and interest
        // type. setCanEditByRepayState then disables the paid plan rows of the current loan row.
        initPayWayComb();
        setCanEditByRepayState();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (this.getModel().getEntryEntity("loanentry").size() > 0) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
            showSubEntrySummary(rowIndex);
        } else {
            this.getView().setVisible(false, new String[] {"fs_rp"});
            this.getView().setVisible(false, new String[] {"fs_gc"});
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        verifyInput(key, value, e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is read. The term and date handlers treat a
        // negative row index as a header field change and a non-negative one as a loanentry row
        // change.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newVal = e.getChangeSet()[0].getNewValue();
        String key = e.getProperty().getName();
        switch (key) {
            case "loantype":
                loanTypeChgEvt();
                break;
            case "interesttype":
                registerMustInputByInterestType();
                // When the contract is extended, the renewal interest type follows the main
                // interest type.
                if ((boolean) this.getModel().getValue("isextend")) {
                    this.getModel().setValue("renewalinteresttype", this.getModel().getValue("interesttype"));
                }
                setContractInterestRate();
                break;
            case "repaymentway":
                repaymentwayChgEvt();
                break;
            case "rateadjuststyle":
                registerMustInputByAdustStyle();
                break;
            // The header term and the row loanterm share one handler; the row index decides which
            // end date gets recomputed.
            case "term":
            case "loanterm":
                termChgEvt(rowIndex);
                break;
            case "enddate":
            case "expiredate":
                endDateChgEvt(rowIndex);
                break;
            // A new start date shifts the end date or the loan term and also re-prices a floating
            // rate, because getRate looks up the reference rate as of startdate.
            case "startdate":
                startDateChgEvt(rowIndex);
                setContractInterestRate();
                break;
            case "startinstdate":
                startDateChgEvt(rowIndex);
                setContractInterestRate();
                // startinstdate and receivedate fill each other only while the other is empty, so
                // the first one entered seeds both.
                if(EmptyUtil.isEmpty(this.getModel().getValue("receivedate"))){
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "receivedate", newVal, rowIndex);
                }
                break;
            case "currency":
                changeCurrency();
                break;
            // 修改合同展期
            case "renewalexpiredate":
                changeRenewalDate(newVal);
                break;
            case "islimitclause":
                Boolean isLimitClause = (Boolean) newVal;
                // Unticking the limit clause clears its explanation text so it is not saved
                // without the clause.
                if (!isLimitClause) {
                    this.getModel().setValue("limitclauseexplain", "");
                }
                break;
            // Changing the draw amount or the credit amount unlinks the row's credit limit,
            // because the guarantee amounts were derived from the old amount.
            case "drawamount":
                clearCredit(rowIndex);
                break;
            case "creditamount":
                clearCredit(rowIndex);
                break;
            case "loaddate":
                showSubEntrySummary(rowIndex);
                break;
            case "receivedate":
                if(EmptyUtil.isEmpty(this.getModel().getValue("startinstdate"))){
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "startinstdate", newVal, rowIndex);
                }
                break;
            case "creditlimit":
                DynamicObject creditLimit = (DynamicObject) newVal;
                // Clearing the credit limit also removes the guarantee rows it had generated. The
                // return leaves propertyChanged immediately, which is harmless because nothing
                // follows the switch.
                if (EmptyUtil.isEmpty(creditLimit)) {
                    clearCredit(rowIndex);
                    removeAutoShowSubRow(rowIndex);
                    return;
                }
                setGmEntry(creditLimit, rowIndex);
                break;
            case "isloanextend":
                Boolean isLoanExtend = (Boolean) newVal;
                // Ticking the row extension flag copies the contract renewal expiry into the row;
                // unticking clears it.
                if (isLoanExtend) {
                    this.getModel().setValue("loanexpiredate", this.getModel().getValue("renewalexpiredate"), rowIndex);
                } else {
                    this.getModel().setValue("loanexpiredate", null, rowIndex);
                }
                break;
            case "isextend":
                // Pushes the header extension flag into every loan row, which in turn fires the
                // isloanextend branch for each row.
                setDefaultIsExtend((boolean) newVal);
                break;
            case "creditortype":
                creditorTypeChgEvt();
                break;
            case "creditor":
                creditorChgEvt();
                break;
            case "debtor":
                debtorChgEvt();
                break;
            case "loanrateadjuststyle":
                loanRateAdjustStyleEvt(rowIndex);
                break;
            case "interestrate":
                // The repayment way options are narrowed first, then the interest settlement plan
                // is handled by LoanBillFormHelper according to whether the rate is non-zero. For
                // example, a rate of 0 gives isNot0Rate false, which also clears floatingratio and
                // overrate.
                initPayWayComb();
                boolean isNot0Rate = BigDecimal.ZERO.compareTo((BigDecimal) this.getModel().getValue("interestrate")) != 0;
                LoanBillFormHelper.setInterestSettledPlan(getModel(), getView(), isNot0Rate);
                if (!isNot0Rate) {
                    this.getModel().setValue("floatingratio", null);
                    this.getModel().setValue("overrate", null);
                }
                break;
            case "accountbank" :
                acctbankChgEvt();
                break;
            case "loaneracctbank" :
                acctbankChgEvt();
                break;
            case "settleintmode":
                settlementChangeEvent();
                break;
            // Any change to the base, the spread or its sign recomputes the contract rate;
            // setContractInterestRate ignores the change unless the interest type is FLOAT.
            case "referencerate":
            case "ratefloatpoint":
            case "ratesign":
                setContractInterestRate();
                break;
            case "overratetype":
                // The two overdue-rate inputs exclude each other: percent keeps floatingratio and
                // clears overrate, and any other value, including null, clears floatingratio.
                String overRateType = (String) newVal;
                if ("percent".equals(overRateType)) {
                    this.getModel().setValue("overrate", null);
                } else {
                    this.getModel().setValue("floatingratio", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * interestsettledplan is required only under the gdpljx settle mode; in any other mode it is
     * cleared so that a stale plan is not kept.
     */
    private void settlementChangeEvent() {
        String settleMode = (String) this.getModel().getValue("settleintmode");
        boolean isGdpljx = SettleIntModeEnum.isGdpljx(settleMode);
        TmcViewInputHelper.registerMustInput(getView(), isGdpljx, new String[] {"interestsettledplan"});
        if (!isGdpljx) {
            this.getModel().setValue("interestsettledplan", null);
        }
    }
    
    /**
     * Also refreshes renewalinteresttype from interesttype, matching what propertyChanged does for
     * an interest type change while extended.
     */
    private void setDefaultIsExtend(boolean isExtend) {
        int entryRowCount = this.getModel().getEntryRowCount("loanentry");
        for (int i = 0; i < entryRowCount; i++) {
            this.getModel().setValue("isloanextend", isExtend, i);
        }
        this.getModel().setValue("renewalinteresttype", this.getModel().getValue("interesttype"));
    }

    /**
     * Changing a row's rate adjust style empties that row's adjust date, type and cycle, since
     * their valid values depend on the style.
     */
    private void loanRateAdjustStyleEvt(int rowIndex) {
        this.getModel().setValue("loanrateadjustdate", null, rowIndex);
        this.getModel().setValue("loanrateadjusttype", null, rowIndex);
        this.getModel().setValue("loanrateadjustcycle", null, rowIndex);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // 生成还款计划前，检查是否选择了放款或发行信息，如果没有则无法生成
        if ("beforegenrepayplan".equals(opKey)) {
            // A negative index means no loan row is current; the operation is cancelled because
            // the plan is built for a single parent row.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
            if (rowIndex < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("必须选择一行提款/放款/发行信息。",
                    "InitBillEdit_1", "tmc-cfm-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObject currRowInfo = this.getModel().getEntryRowEntity("loanentry", rowIndex);
            // seq is turned into a String so that it can travel as the confirm box's custom value
            // and later as the chooseParentEntrySeq operation variable.
            String selectSeq = currRowInfo.get("seq") + "";
            // 如果已经生成还本计划，则弹框提示用户是否重新生成
            DynamicObjectCollection repayPlans = currRowInfo.getDynamicObjectCollection("repaysubentry");
            if (EmptyUtil.isNoEmpty(repayPlans)) {
                String entityName = this.getModel().getDataEntityType().getName();
                String msg;
                // ifm_initbill bills only change the wording of the overwrite warning; the flow is
                // the same.
                if ("ifm_initbill".equals(entityName)) {
                     msg = ResManager.loadKDString("将覆盖已有本金收回计划重新生成，确定继续操作吗？",
                        "InitBillEdit_4", "tmc-cfm-formplugin");
                } else {
                    msg = ResManager.loadKDString("将覆盖已有还款计划重新生成，确定继续操作吗？",
                        "InitBillEdit_3", "tmc-cfm-formplugin");
                }
                // The callback id must match the one tested in confirmCallBack, or a Yes answer
                // would not trigger generation.
                this.getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("confirm_genrepayplan_callback"), new HashMap(), selectSeq);
            } else {
                doGenRepayPlanOp(selectSeq);
            }
        }
    }

    /**
     * Passes the chosen parent row through the chooseParentEntrySeq variable. Afterwards it
     * re-applies the edit locks, because regenerated plan rows come back editable.
     */
    private void doGenRepayPlanOp(String selectSeq) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("chooseParentEntrySeq", selectSeq);
        this.getView().invokeOperation("genrepayplan", option);
        setCanEditByRepayState();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (callBackId.equals("confirm_genrepayplan_callback")) {
                String selectSeq = messageBoxClosedEvent.getCustomVaule();
                doGenRepayPlanOp(selectSeq);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // newentry seeds a fresh loan row from header values. newsentry seeds the first repayment
        // row for one-off draws. A successful save refreshes the repayment grid.
        String opKey = args.getOperateKey();
        if ("newentry".equals(opKey)) {
            // 在放款信息分录新增一行数据时，表头对应的字段的值带入到放款信息分录行
            int rowIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
            // The new row's loan date and interest start date both start at the header start date,
            // and its expiry at the header end date.
            this.getModel().setValue("loaddate", this.getModel().getValue("startdate"), rowIndex);
            this.getModel().setValue("startinstdate", this.getModel().getValue("startdate"), rowIndex);
            // Only a ONCE draw way copies the whole contract amount into the row; other draw ways
            // leave the draw amount for the user.
            if (DrawWayEnum.ONCE.getValue().equals((String) this.getModel().getValue("drawway"))) {
                this.getModel().setValue("drawamount", this.getModel().getValue("amount"), rowIndex);
            }
            this.getModel().setValue("expiredate", this.getModel().getValue("enddate"), rowIndex);
            // loanrate is always copied first. For FLOAT it keeps this header rate and
            // additionally gets the sign and spread; for other types it is set again from
            // interestrate. Bond bills skip the second step.
            this.getModel().setValue("loanrate", this.getModel().getValue("interestrate"), rowIndex);
            Boolean isExtend = (Boolean) this.getModel().getValue("isextend");
            this.getModel().setValue("isloanextend", isExtend, rowIndex);
            if (isExtend) {
                this.getModel().setValue("loanexpiredate", this.getModel().getValue("renewalexpiredate"), rowIndex);
            }
            // 同名表头字段赋值到放款分录时，固定利率带入利率；浮动利率带入定价基准和浮动点差
            if (!"cfm_initbill_bond".equals(this.getModel().getDataEntityType().getName())) {
                if (InterestTypeEnum.FLOAT.getValue().equals(this.getModel().getValue("interesttype"))) {
                    this.getModel().setValue("loanratesign", this.getModel().getValue("ratesign"), rowIndex);
                    this.getModel().setValue("loanratefloatpoint", this.getModel().getValue("ratefloatpoint"), rowIndex);
                } else {
                    this.getModel().setValue("loanrate", this.getModel().getValue("interestrate"), rowIndex);
                }
            }
            // 放款账户取主表字段对应值
            if ("cim_invest_initbill".equals(this.getView().getFormShowParameter().getFormId())) {
                this.getModel().setValue("loadacctbank", this.getModel().getValue("loaneracctbank"), rowIndex);
            } else {
                this.getModel().setValue("loadacctbank", this.getModel().getValue("accountbank"), rowIndex);
            }
        } else if ("newsentry".equals(opKey)) {
            // 还款计划，单笔新增且借款方式为一次借款时，默认第一期打款日=到期日、打款金额=总金额
            int entryIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
            int rowIndex = this.getModel().getEntryCurrentRowIndex("repaysubentry");
            // Only the first repayment row (index 0) under a ONCE draw is defaulted to the loan
            // row's expiry date and full draw amount; later rows are left empty.
            if (rowIndex == 0 && DrawWayEnum.ONCE.getValue().equals((String) this.getModel().getValue("drawway"))) {
                this.getModel().setValue("exrepaymentdate", this.getModel().getValue("expiredate", entryIndex), rowIndex);
                this.getModel().setValue("exdrawamount", this.getModel().getValue("drawamount", entryIndex), rowIndex);
            }
        }
        // The repayment grid is refreshed only when save validation succeeded, so a failed save
        // leaves the view unchanged.
        if ("save".equals(opKey)) {
            if (args.getOperationResult().getValidateResult().isSuccess()) {
                this.getView().updateView("repaysubentry");
            }

        }

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {

        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");

        if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term",
                DateUtils.getDiff_ymd(startDate, endDate));
        }

        DynamicObjectCollection loanEntry = this.getModel().getEntryEntity("loanentry");
        if (EmptyUtil.isEmpty(loanEntry)) {
            return;
        }

        String loanType = (String) this.getModel().getValue("loantype");
        // For syndicated loans, the guarantee rows come from each syndicate member's credit limit
        // instead of the loan row's own creditlimit.
        boolean isSloan = LoanTypeEnum.isBanksLoan(loanType);
        DynamicObjectCollection slEntry = this.getModel().getEntryEntity("banksyndicate_entry");
        DynamicObject parentRow;
        for (int i = 0; i < loanEntry.size(); i++) {
            parentRow = loanEntry.get(i);
            Date lstartDate = parentRow.getDate("startinstdate");
            Date lendDate = parentRow.getDate("expiredate");
            if (!EmptyUtil.isAnyoneEmpty(lstartDate, lendDate)) {
                parentRow.set("loanterm", DateUtils.getDiff_ymd(lstartDate, lendDate));
            }

            // Auto rows are added before dealGmEntryImport, so that method also recomputes ratios
            // for the rows just generated, not only for imported ones.
            dealGmEntryAutoShow(isSloan, slEntry, parentRow, i);
            dealGmEntryImport(parentRow);
        }

    }

    // 根据授信额度生成担保明细分录行
    private void dealGmEntryAutoShow(boolean isSloan, DynamicObjectCollection slEntry, DynamicObject parentRow, int i) {
        if (isSloan) {
            setGmSubEntryWhenImportSloan(slEntry, i);
        } else {
            DynamicObject creditLimit = parentRow.getDynamicObject("creditlimit");
            if (EmptyUtil.isEmpty(creditLimit)) {
                return;
            }
            setGmEntry(creditLimit, i);
        }
    }

    /**
     * Completes each guarantee row that has a contract and is not a credit guarantee. The missing
     * half of amount/ratio is derived against the row's draw amount, and the contract currency,
     * contract amount and exchange rate are copied in.
     */
    private void dealGmEntryImport(DynamicObject parentRow) {
        DynamicObjectCollection gmSubEntry = parentRow.getDynamicObjectCollection("gmsubentry");
        if (EmptyUtil.isEmpty(gmSubEntry)) {
            return;
        }
        BigDecimal drawAmt = parentRow.getBigDecimal("drawamount");

        for (DynamicObject subRow : gmSubEntry) {
            if (subRow.getBoolean("gcreditguarantee")) {
                continue;
            }
            DynamicObject gmContract = subRow.getDynamicObject("gcontract");
            if (EmptyUtil.isEmpty(gmContract)) {
                continue;
            }
            // gamount wins when both values are present. Example: gamount 300 on drawamount 1000
            // gives gratio 300×100/1000 = 30 at scale 10, rounded with RoundingMode.HALF_UP.
            // A zero draw gives ratio 0 instead of dividing by zero.
            BigDecimal gamount = subRow.getBigDecimal("gamount");
            BigDecimal grate = subRow.getBigDecimal("gratio");
            if (EmptyUtil.isNoEmpty(gamount)) {
                // 担保比例 = 担保金额 * 100 / 提款金额
                subRow.set("gratio", drawAmt.signum() == 0 ? BigDecimal.ZERO
                    : gamount.multiply(Constants.ONE_HUNDRED).divide(drawAmt, 10, RoundingMode.HALF_UP));
            } else if (EmptyUtil.isNoEmpty(grate)) {
                // Only a ratio is present: gamount = drawamount×gratio/100; for example, 1000 at
                // 25 gives 250.
                subRow.set("gamount", drawAmt.multiply(grate).divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP));
            }
            DynamicObject gmCurrency = gmContract.getDynamicObject("currency");
            subRow.set("gcontractcurrency", gmCurrency);
            subRow.set("gcontractamount", gmContract.getBigDecimal("amount"));

            DynamicObject bizCurrency = (DynamicObject) this.getModel().getValue("currency");
            BigDecimal exchangeRate = BigDecimal.ONE;
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // The rate stays 1 when org or either currency is missing, or when both currencies are
            // the same; otherwise the rate from the bill currency to the contract currency is
            // looked up for the org as of today.
            if (!EmptyUtil.isAnyoneEmpty(org, gmCurrency, bizCurrency) && bizCurrency.getLong("id") != gmCurrency.getLong("id")) {
                exchangeRate = TmcBusinessBaseHelper.getExchangeRate(bizCurrency.getLong("id"), gmCurrency.getLong("id"), org.getLong("id"), DateUtils.getCurrentDate());
            }
            subRow.set("gexchrate", exchangeRate);
        }

    }

    // 导入银团融资的担保明细
    private void setGmSubEntryWhenImportSloan(DynamicObjectCollection slEntry, int index) {
        if (EmptyUtil.isEmpty(slEntry)) {
            return;
        }
        DynamicObject creditLimit;
        DynamicObject[] useBills;
        for (DynamicObject slRow : slEntry) {
            creditLimit = slRow.getDynamicObject("e_creditlimit");
            if (EmptyUtil.isEmpty(creditLimit)) {
                continue;
            }
            useBills = getGuaranteeUseBills(creditLimit);
            if (EmptyUtil.isEmpty(useBills)) {
                continue;
            }
            setSubGmEntry(useBills, index, true, slRow);
        }

    }

    /**
     * Loads the guarantee uses recorded against this credit limit (gsrcbillid equals its pk),
     * sorted by id. It keeps only those whose contract is among the guarantee contracts linked to
     * the limit for the current org; a null org id is passed when org is empty.
     */
    private DynamicObject[] getGuaranteeUseBills(DynamicObject creditLimit) {
        QFilter idFilter = new QFilter("gsrcbillid", "=", creditLimit.getPkValue());
        DynamicObject[] useBills = TmcDataServiceHelper.load("gm_guaranteeuse", String.join(",", GCPROPS),
            new QFilter[] {idFilter}, "id");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObjectCollection guaconBills =
            GuaranteeUseHelper.getGuaconBills(creditLimit.getLong("id"), org != null ? org.getLong("id") : null);
        Set<Long> guaconIds =
            guaconBills.stream().map(o -> o.getLong("gcontract")).collect(Collectors.toSet());
        // 只保留担保合同在授信关联担保合同中的担保占用
        useBills = Arrays.stream(useBills).filter(
            o -> EmptyUtil.isNoEmpty(o.getDynamicObject("gcontract")) && guaconIds.contains(o.getDynamicObject("gcontract").getLong("id")))
            .toArray(DynamicObject[]::new);
        return useBills;
    }

    /**
     * Appends one gmsubentry row per guarantee-use bill to the loan row. Each amount is base ×
     * gratio × creditRatio / Constants.ONE_HUNDRED, and the rows are marked gautoshow so that
     * removeAutoShowSubRow can drop them later without touching rows the user typed in.
     */
    private void setSubGmEntry(DynamicObject[] gcBills, int rowIndex, boolean isSloan, DynamicObject slRow) {
        BigDecimal creditRatio = BigDecimal.ONE;
        // creditRatio stays 1 unless the page cache holds a serialized CreditLimitF7ResBean, in
        // which case its credit ratio is scaled down by Constants.ONE_HUNDRED.
        String useBeanStr = this.getPageCache().get("cache_usebean");
        if (EmptyUtil.isNoEmpty(useBeanStr)) {
            CreditLimitF7ResBean res = SerializationUtils.fromJsonString(useBeanStr, CreditLimitF7ResBean.class);
            creditRatio = res.getCreditRatio().divide(Constants.ONE_HUNDRED);
        }
        // ratioTotal is the scaled sum of all ratios; it is only used to decide whether the last
        // row should absorb the rounding remainder.
        BigDecimal ratioTotal = Arrays.stream(gcBills).map(r -> r.getBigDecimal("gratio")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
        ratioTotal = ratioTotal.multiply(creditRatio);
        BigDecimal gAmountTotal = BigDecimal.ZERO;
        DynamicObject entryRow = this.getModel().getEntryRowEntity("loanentry", rowIndex);
        // The base is the member's share amount for syndicated loans and the loan row's draw
        // amount otherwise.
        BigDecimal entryDrawAmt = isSloan ? slRow.getBigDecimal("e_shareamount") : entryRow.getBigDecimal("drawamount");
        // 设置默认授信人信息
        String creditorType = (String) this.getModel().getValue("creditortype");
        Long creditor = (Long) this.getModel().getValue("creditor");
        String creditorText = (String) this.getModel().getValue("textcreditor");
        DynamicObjectCollection gmSubEntry = entryRow.getDynamicObjectCollection("gmsubentry");
        BigDecimal rowGamt;
        for (int i = 0; i < gcBills.length; i++) {
            DynamicObject gcEntry = gmSubEntry.addNew();
            DynamicObject row = gcBills[i];
            gcEntry.set("gcontract", row.getDynamicObject("gcontract"));
            // 最后一期金额 = 合计金额 - 已填入金额 保证分录生成的数据可使用
            if (Constants.ONE_HUNDRED.compareTo(ratioTotal) == 0 && i == gcBills.length - 1) {
                gcEntry.set("gamount", entryDrawAmt.subtract(gAmountTotal));
            } else {
                rowGamt = entryDrawAmt
                    .multiply(row.getBigDecimal("gratio").multiply(creditRatio).divide(Constants.ONE_HUNDRED));
                gcEntry.set("gamount", rowGamt);
                gAmountTotal = gAmountTotal.add(rowGamt);
            }
            gcEntry.set("gratio", row.getBigDecimal("gratio").multiply(creditRatio));
            gcEntry.set("gcontractamount", row.get("gcontract.amount"));
            DynamicObject gCcyDyn = row.getDynamicObject("gcontract.currency");
            gcEntry.set("gcontractcurrency", gCcyDyn);
            gcEntry.set("gcomment", row.get("gcomment"));

            // The exchange rate is resolved per row, because each guarantee contract can carry its
            // own currency.
            BigDecimal rate = BigDecimal.ONE;
            DynamicObject bizCcyDyn = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject bizOrgDyn = (DynamicObject) this.getModel().getValue("org");
            if (!EmptyUtil.isAnyoneEmpty(bizOrgDyn, bizCcyDyn, gCcyDyn)) {
                Long bizCcyId = bizCcyDyn.getLong("id");
                Long gCcyId = gCcyDyn.getLong("id");
                if (!bizCcyId.equals(gCcyId)) {
                    rate = TmcBusinessBaseHelper.getExchangeRate(bizCcyId, gCcyId, bizOrgDyn.getLong("id"),
                        DateUtils.getCurrentDate());
                }
            }
            gcEntry.set("gexchrate", rate);
            setCreditGuarantee(row, gcEntry);

            // The header creditor type, creditor and creditor text are copied onto every generated
            // row.
            gcEntry.set("gautoshow", Boolean.TRUE);
            // 设置授信人
            gcEntry.set("gcreditortype", creditorType);
            gcEntry.set("gcreditor", creditor);
            gcEntry.set("gcreditortext", creditorText);

        }
    }

    /**
     * 校验期限格式，以及合同结束日期不能早于合同开始日期
     */
    private void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        switch (key) {
            case "term":
                if (!TermHelper.isRightFormat(this.getModel(), this.getView(), value.toString())) {
                    e.setCancel(true);
                    getView().updateView(key);
                    return;
                }
                break;
            case "loanterm":
                if (!TermHelper.isRightFormat(this.getModel(), this.getView(), value.toString())) {
                    e.setCancel(true);
                    getView().updateView(key, e.getRowIndex());
                    return;
                }
                break;
            case "enddate":
                if (value == null) {
                    return;
                }
                Date startDate = (Date) this.getModel().getValue("startdate");
                if (startDate == null) {
                    return;
                }
                // The posted value is still text here, so it is parsed with the DateEdit's display
                // format before being compared.
                String fmtStr = ((DateEdit) this.getControl(key)).getFormatString();
                Date endDate = DateUtils.stringToDate(value.toString(), fmtStr);
                if (startDate.after(endDate)) {
                    e.setCancel(true);
                    // 合同结束日期不能小于合同开始日期
                    this.getView().showTipNotification(ResManager.loadKDString("合同结束日期不能小于合同开始日期。",
                        "InitBillEdit_5", "tmc-cfm-formplugin"));
                    getView().updateView(key);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 借款类型变化事件
     */
    private void loanTypeChgEvt() {
        // 先清空已选的产品
        this.getModel().setValue("finproduct", null);
        String loanType = (String) this.getModel().getValue("loantype");
        // Only ENTRUST makes the client org required and sets isclientloan to "1"; every other
        // loan type makes it optional and sets "0".
        if (BizTypeEnum.ENTRUST.getValue().equals(loanType)) {
            TmcViewInputHelper.registerMustInput(getView(), true, new String[] {"clientorg"});
            this.getModel().setValue("isclientloan", "1");
        } else {
            TmcViewInputHelper.registerMustInput(getView(), false, new String[] {"clientorg"});
            this.getModel().setValue("isclientloan", "0");
        }
        registerLoanerAcctbankMustInput();
    }

    /**
     * Changing the repayment way discards both plan selections, re-registers their must-input
     * rules and picks a matching settle interest mode.
     */
    private void repaymentwayChgEvt() {
        // 还款方式的变化的影响只针对非债券类计划
        String loanType = (String) this.getModel().getValue("loantype");
        if (BizTypeEnum.BOND.getValue().equals(loanType)) {
            return;
        }

        this.getModel().setValue("interestsettledplan", null);
        this.getModel().setValue("stageplan", null);
        registerMustInputByRepaymentway();
        setSettleIntModeByRepayWay();
    }

    /**
     * The five ways in repayWayLSBQ force the lsbq settle mode and the two in repayWayFIX force
     * gdpljx. Any other way, such as zdyhk, leaves the settle mode as it is.
     */
    private void setSettleIntModeByRepayWay() {
        String repayWay = (String) this.getModel().getValue("repaymentway");
        Set<String> repayWayLSBQ = new HashSet<>(5);
        repayWayLSBQ.add(RepaymentWayEnum.bqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debx.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debj.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dbdx.getValue());

        Set<String> repayWayFIX = new HashSet<>(2);
        repayWayFIX.add(RepaymentWayEnum.dqhbdqhx.getValue());
        repayWayFIX.add(RepaymentWayEnum.bqhbdqhx.getValue());

        if (repayWayLSBQ.contains(repayWay)) {
            this.getModel().setValue("settleintmode", SettleIntModeEnum.lsbq.getValue());
        } else if (repayWayFIX.contains(repayWay)) {
            this.getModel().setValue("settleintmode", SettleIntModeEnum.gdpljx.getValue());
        }
    }

    // 初始化控件事件注册
    private void initControlEvt() {
        // 放款分录点击事件
        EntryGrid loanEntry = this.getControl("loanentry");
        loanEntry.addRowClickListener(new RowClickEventListener() {
            public void entryRowClick(RowClickEvent evt) {
                EntryGrid source = (EntryGrid) evt.getSource();
                int[] rows = source.getSelectRows();
                if ((rows == null || rows.length == 0)) {
                    getView().setVisible(false, new String[] {"fs_rp"});
                    getView().setVisible(false, new String[] {"fs_gc"});
                    getView().setVisible(false, new String[] {"loan_feedetailap"});
                    getView().setVisible(false, new String[] {"fs_uw"});
                } else {
                    int rowIndex = rows[0];
                    showSubEntrySummary(rowIndex);
                }
            }
        });
    }

    // 默认币别为组织的本位币
    private void defaultCurrency() {
        String billFormId = getView().getFormShowParameter().getFormId();
        DynamicObject org = null;
        if ("cim_invest_initbill".equals(billFormId)) { // 投资借款单
            if (getModel().getProperty("currency") != null && getModel().getProperty("creditorg") != null) {
                org = (DynamicObject) getModel().getValue("creditorg");
            }
        } else {
            if (getModel().getProperty("currency") != null && getModel().getProperty("org") != null) {
                org = (DynamicObject) getModel().getValue("org");
            }
        }
        if (org != null) {
            DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(org.getLong("id"));
            if(EmptyUtil.isNoEmpty(currency)) {
                getModel().setValue("currency", currency.getPkValue());
            }
        }
    }

    // 币别切换事件
    private void changeCurrency() {
        if (EmptyUtil.isNoEmpty(this.getControl("referencerate"))) {
            this.getModel().setValue("referencerate", 0l);
        }
        if (EmptyUtil.isNoEmpty(this.getControl("exreferencerate"))) {
            this.getModel().setValue("exreferencerate", 0l);
        }

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // With no currency left, every loan row's payout account is cleared.
        if (EmptyUtil.isEmpty(currency)) {
            setLoanAcctBank(null);
            return;
        }

        DynamicObjectCollection loanBills = this.getModel().getEntryEntity("loanentry");
        if (EmptyUtil.isEmpty(loanBills)) {
            return;
        }

        // acctCurrency(false) lists the normal-status accounts of the header org; the currency is
        // used only to return an empty list when it is missing. Rows whose account is not in that
        // list are cleared, and seq − 1 turns the 1-based seq into a row index.
        List<Long> acctIds = acctCurrency(Boolean.FALSE);
        // 放款账户不在组织的可用账户中时，清空账户
        for (DynamicObject loanBill : loanBills) {
            DynamicObject accBank = loanBill.getDynamicObject("loadacctbank");
            if (EmptyUtil.isNoEmpty(accBank) && !acctIds.contains(accBank.getPkValue())) {
                this.getModel().setValue("loadacctbank", null, loanBill.getInt("seq") - 1);
            }
        }
    }

    /**
     * Writes the same account, possibly null, into every loan row; rows are addressed by seq − 1.
     */
    private void setLoanAcctBank(Object value) {
        DynamicObjectCollection loanBills = this.getModel().getEntryEntity("loanentry");
        if (EmptyUtil.isEmpty(loanBills)) {
            return;
        }
        for (DynamicObject loanBill : loanBills) {
            this.getModel().setValue("loadacctbank", value, loanBill.getInt("seq") - 1);
        }
    }

    /**
     * Returns the ids of the org's normal-status accounts, and an empty list when currency or org
     * is missing. With bankFlag, the list is further narrowed to the client org's bank for client
     * loans or the creditor's bank otherwise, and bank id 0 is used when that bank is empty.
     */
    private List<Long> acctCurrency(Boolean bankFlag) {
        List<Long> acctCurrId = new ArrayList<>();
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (EmptyUtil.isEmpty(currency)) {
            return acctCurrId;
        }

        DynamicObject company = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(company)) {
            return acctCurrId;
        }

        QFilter acctFilters = new QFilter("company", "=", company.getPkValue()).and("acctstatus", "=",
            BankAcctStatusEnum.NORMAL.getValue());
        if (bankFlag) {
            Boolean isClientLoan = (Boolean) this.getModel().getValue("isclientloan");
            DynamicObject bank;
            // 是否委托贷款
            if (isClientLoan) {
                bank = (DynamicObject) this.getModel().getValue("clientorg");
            } else {
                bank = (DynamicObject) this.getModel().getValue("creditor");
            }
            acctFilters.and("bank", "=", bank == null ? 0 : bank.getPkValue());
        }
        DynamicObject[] accts = TmcDataServiceHelper.load("bd_accountbanks", "id", new QFilter[] {acctFilters});
        if (!EmptyUtil.isEmpty(accts)) {
            for (DynamicObject acct : accts) {
                acctCurrId.add((Long) acct.getPkValue());
            }
        }
        return acctCurrId;
    }

    // 显示所选放款行下各子分录的汇总标题
    private void showSubEntrySummary(int rowIndex) {
        String loanDate = "";
        if (!EmptyUtil.isEmpty(this.getModel().getValue("loaddate", rowIndex))) {
            loanDate = DateUtils.formatString((Date) this.getModel().getValue("loaddate", rowIndex), "yyyy-MM-dd");
        }
        String titleStr = ResManager.loadKDString("放款", "InitBillEdit_0", "tmc-cfm-formplugin");
        if ("cfm_initbill_bond".equals(this.getModel().getDataEntityType().getName())) {
            titleStr = ResManager.loadKDString("发行", "InitBillEdit_2", "tmc-cfm-formplugin");
            // 承销
            ((Label) this.getControl("uw_summary")).setText(loanDate + titleStr);
            this.getView().setVisible(true, new String[] {"fs_uw"});
        }
        ((Label) this.getControl("rp_summary")).setText(loanDate + titleStr);
        ((Label) this.getControl("gc_summary")).setText(loanDate + titleStr);
        ((Label) this.getControl("fee_summary")).setText(loanDate + titleStr);
        this.getView().setVisible(true, new String[] {"fs_rp"});
        this.getView().setVisible(true, new String[] {"fs_gc"});
        this.getView().setVisible(true, new String[] {"loan_feedetailap"});
    }

    // 贷款单位类型变化事件
    private void creditorTypeChgEvt() {
        registerLoanerAcctbankMustInput();

    }

    // 仅内部关联借款时，款放人账户必填。
    private void registerLoanerAcctbankMustInput() {
        if (this.getView().getFormShowParameter().getFormId().equals("cfm_initbill_e")) {
            String creditorType = (String) this.getModel().getValue("creditortype");
            String loanType = (String) this.getModel().getValue("loantype");
            boolean isMustInput =
                CreditorTypeEnum.INNERUNIT.getValue().equals(creditorType) && LoanTypeEnum.isLinklend(loanType);
            TmcViewInputHelper.registerMustInput(getView(), isMustInput, new String[] {"loaneracctbank"});
        }
    }

    // 贷款单位变化事件
    private void creditorChgEvt() {
        // 若贷款单位类型为内部单位、清结算中心，贷款公司=贷款单位
        Long creditorid = (Long) this.getModel().getValue("creditor");
        if (isInnerUnit()) {
            this.getModel().setValue("creditorg", creditorid);
        } else {
            this.getModel().setValue("creditorg", 0L);
        }
        this.getModel().setValue("loaneracctbank", 0L);
    }

    // 债务单位变化事件
    private void debtorChgEvt() {
        Long debtorId = (Long) this.getModel().getValue("debtor");
        String debtorType = (String) this.getModel().getValue("debtortype");
        // 投资借款单：债务单位类型不为其他时，组织=债务单位，并清空账户
        if (getView().getFormShowParameter().getFormId().equals("cim_invest_initbill")) {
            if (!CreditorTypeEnum.OTHER.getValue().equals(debtorType)) {
                this.getModel().setValue("org", debtorId);
            }
            this.getModel().setValue("accountbank", 0L);
        }

    }

    /**
     * Both INNERUNIT and SETTLECENTER count as inner creditors, whose creditor id doubles as
     * creditorg.
     */
    private boolean isInnerUnit() {
        String creditorType = (String) this.getModel().getValue("creditortype");
        return CreditorTypeEnum.INNERUNIT.getValue().equals(creditorType)
            || CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType);
    }

    /**
     * 合同展期修改贷款展期到期日期随着变化
     */
    private void changeRenewalDate(Object propValue) {
        DynamicObjectCollection drawList = this.getModel().getEntryEntity("loanentry");
        if (!EmptyUtil.isEmpty(drawList)) {
            for (DynamicObject drawBill : drawList) {
                if (drawBill.getBoolean("isloanextend")) {
                    this.getModel().setValue("loanexpiredate", propValue, drawBill.getInt("seq") - 1);
                }
            }
        }
    }

    /**
     * 当提款金额或放款金额变更时，清空额度相关的值
     */
    private void clearCredit(int rowIndex) {
        this.getModel().setValue("creditlimit", null, rowIndex);// 授信编号
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "discreditamount", null, rowIndex);// 额度可用余额(放款)
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "creditcurrency", null, rowIndex);// 授信币别
    }

    /**
     * 到期日期修改
     */
    private void endDateChgEvt(int rowIndex) {

        if (rowIndex >= 0) {
            // 明细行上的到期日期改变
            DynamicObject loanRowBill = this.getModel().getEntryRowEntity("loanentry", rowIndex);
            Date startInstaDate = loanRowBill.getDate("startinstdate");
            Date expireDateDate = loanRowBill.getDate("expiredate");
            if (startInstaDate != null && expireDateDate != null) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "loanterm",
                    DateUtils.getDiff_ymd(startInstaDate, expireDateDate), rowIndex);
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "loanterm", null,
                    rowIndex);
            }
            setDefYkxLastEndDate(rowIndex);
        } else {
            // 主表上的结束日期改变
            Date startDate = (Date) this.getModel().getValue("startdate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            if (startDate != null && endDate != null) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term",
                    DateUtils.getDiff_ymd(startDate, endDate));
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", null);
            }
        }
    }

    /**
     * 期限修改，联动到期/结束日期
     */
    private void termChgEvt(int rowIndex) {
        if (rowIndex >= 0) {
            // 明细行上的期限改变
            DynamicObject loanRowBill = this.getModel().getEntryRowEntity("loanentry", rowIndex);
            String term = loanRowBill.getString("loanterm");
            if (!TermHelper.isRightFormat(this.getModel(), this.getView(), term)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", null,
                    rowIndex);
            } else {
                Date startInstDate = loanRowBill.getDate("startinstdate");
                if (term != null && startInstDate != null) {
                    Date expireDate = TermHelper.getDateByBaseDate4ymd(term, startInstDate);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", expireDate,
                        rowIndex);
                }
            }
            setDefYkxLastEndDate(rowIndex);
        } else {
            // 主表上的期限改变
            String term = (String) this.getModel().getValue("term");
            if (!TermHelper.isRightFormat(this.getModel(), this.getView(), term)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", null);
            } else {
                Date startDate = (Date) this.getModel().getValue("startdate");
                if (term != null && startDate != null) {
                    Date endDate = TermHelper.getDateByBaseDate4ymd(term, startDate);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", endDate);
                }
            }
        }
    }

    /**
     * Only under the Ykx settle mode and with an expiry date present, endinstdate is set to
     * DateUtils.getLastDay(expireDate, 1). It is called after every row term or expiry change so
     * that the two stay aligned.
     */
    void setDefYkxLastEndDate(int rowIndex) {
        String settleIntMode = (String) this.getModel().getValue("settleintmode");
        if (SettleIntModeEnum.isYkx(settleIntMode)) {
            DynamicObject loanRowBill = this.getModel().getEntryRowEntity("loanentry", rowIndex);
            Date expireDate = loanRowBill.getDate("expiredate");
            if (EmptyUtil.isNoEmpty(expireDate)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "endinstdate",
                    DateUtils.getLastDay(expireDate, 1), rowIndex);
            }
        }

    }

    /**
     * 开始日期修改(对应起息日期)
     */
    private void startDateChgEvt(int rowIndex) {
        if (rowIndex >= 0) {
            // 明细行上的起息日期改变
            DynamicObject loanRowBill = this.getModel().getEntryRowEntity("loanentry", rowIndex);
            Date startInstDate = loanRowBill.getDate("startinstdate");
            Date expireDate = loanRowBill.getDate("expiredate");
            if (EmptyUtil.isNoEmpty(startInstDate) && EmptyUtil.isNoEmpty(expireDate)) {
                String loanTerm = DateUtils.getDiff_ymd(startInstDate, expireDate);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "loanterm", loanTerm,
                    rowIndex);
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "loanterm", null, rowIndex);
            }
        } else {
            // 主表上的起始日期改变
            Date startDate = (Date) this.getModel().getValue("startdate");
            if (startDate == null) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", null);
            } else {
                String term = (String) this.getModel().getValue("term");
                if (term != null) {
                    Date endDate = TermHelper.getDateByBaseDate4ymd(term, startDate);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", endDate);
                }
            }
        }
    }

    // 产品
    private void finproductF7Evt(BeforeF7SelectEvent evt) {
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        QFilter specQF = getFinProductF7QF(evt);
        if (evt.isCancel()) {
            return;
        }
        if (specQF != null) {
            sp.getListFilterParameter().getQFilters().add(specQF);
        }
    }

    /**
     * Cancels the picker with a tip naming the loan type field while no loan type is chosen.
     * ifm_initbill returns no filter at all; all other forms show bond products only for BOND
     * loans and non-bond products otherwise.
     */
    private QFilter getFinProductF7QF(BeforeF7SelectEvent evt) {
        QFilter qFilter = null;
        Object loanType = this.getModel().getValue("loantype");
        if (EmptyUtil.isEmpty(loanType)) {
            evt.setCancel(true);
            IDataEntityProperty loanTypeProp = this.getModel().getProperty("loantype");
            LocaleString loanTypePropDislayName = loanTypeProp.getDisplayName();
            this.getView()
                .showTipNotification(
                    String.format(
                        ResManager.loadKDString("请先选择%s。", "ContractBaseEdit_04", "tmc-cfm-formplugin"),
                        loanTypePropDislayName.toString()));
            return null;
        }
        // ifm_initbill 不按融资来源过滤
        if ("ifm_initbill".equals(this.getModel().getDataEntityType().getName())) {
            return qFilter;
        }
        if (BizTypeEnum.BOND.getValue().equals(loanType)) {
            // 债券
            qFilter = new QFilter("finsource", "=", "bond");
        } else {
            // 非债券
            qFilter = new QFilter("finsource", "!=", "bond");
        }
        return qFilter;
    }

    // 款放人账户/还款账户
    private void acctBankF7Evt(BeforeF7SelectEvent evt, String key) {
        String dataSource = (String) this.getModel().getValue("datasource");
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        boolean isInvestInit = "cim_invest_initbill".equals(this.getView().getFormShowParameter().getFormId());
        if (EmptyUtil.isEmpty(currency)) {
            evt.setCancel(true);
            getView().showTipNotification(isInvestInit ? bizResource.getLbLoanCurrencyNotNull()
                : bizResource.getLbCurrencyNotNull());
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // && binds tighter than ||, so loaneracctbank always uses creditorg, while loadacctbank
        // uses it only on the invest form; every other key keeps org. A missing org becomes id 0.
        if ("loaneracctbank".equals(key) || "loadacctbank".equals(key) && isInvestInit) {
            org = (DynamicObject) this.getModel().getValue("creditorg");
        }
        long orgId = org == null ? 0 : Long.parseLong(org.getPkValue().toString());
        QFilter accountBankFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgId);
        QFilter acctStatusFilter = new QFilter("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
        QFilter qFilter = accountBankFilter == null ? acctStatusFilter : accountBankFilter.and(acctStatusFilter);

        String creditorType = (String) this.getModel().getValue("creditortype");
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            qFilter.and(new QFilter("acctclassify", "=", "I"));
        } else {
            qFilter.and(new QFilter("acctclassify", "!=", "I"));
        }

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);

    }

    // 根据还款方式决定结息计划和阶梯计划是否需要管控输入
    private void registerMustInputByRepaymentway() {
        String repayWay = (String) this.getModel().getValue("repaymentway");
        String settleMode = (String) this.getModel().getValue("settleintmode");
        // 1. 根据还款方式决定“本期结息计划”是否必录
        Set<String> repayWaysShowIntSettlePlan = new HashSet<>(16);
        repayWaysShowIntSettlePlan.add(RepaymentWayEnum.bqhbdqhx.getValue());
        repayWaysShowIntSettlePlan.add(RepaymentWayEnum.dqhbdqhx.getValue());
        repayWaysShowIntSettlePlan.add(RepaymentWayEnum.zdyhk.getValue());

        // 2. 根据还款方式决定“阶梯计划”是否必录
        Set<String> repayWaysShowStageplan = new HashSet<>(16);
        repayWaysShowStageplan.add(RepaymentWayEnum.dqhblsbq.getValue());
        repayWaysShowStageplan.add(RepaymentWayEnum.dqhbdqhx.getValue());
        repayWaysShowStageplan.add(RepaymentWayEnum.debx.getValue());
        repayWaysShowStageplan.add(RepaymentWayEnum.debj.getValue());
        repayWaysShowStageplan.add(RepaymentWayEnum.dbdx.getValue());

        if (repayWaysShowIntSettlePlan.contains(repayWay)) {
            BigDecimal interestRate = (BigDecimal) this.getModel().getValue("interestrate");
            if (interestRate.compareTo(BigDecimal.ZERO) == 0) {
                TmcViewInputHelper.registerMustInput(getView(), false, new String[] {"interestsettledplan"});
            } else {// 利率不为0
                TmcViewInputHelper.registerMustInput(getView(), SettleIntModeEnum.gdpljx.getValue().equals(settleMode),
                    new String[] {"interestsettledplan"});
            }
        } else {
            TmcViewInputHelper.registerMustInput(getView(), false, new String[] {"interestsettledplan"});
        }
        if (repayWaysShowStageplan.contains(repayWay)) {
            TmcViewInputHelper.registerMustInput(getView(), true, new String[] {"stageplan"});
        } else {
            TmcViewInputHelper.registerMustInput(getView(), false, new String[] {"stageplan"});
        }
    }

    // 根据利率类型决定利率、定价基准、定价调整选项是否需要管控输入
    private void registerMustInputByInterestType() {
        if (BizTypeEnum.BOND.getValue().equals(this.getModel().getValue("loantype"))) {
            return; // 债券不需要判断利率类型
        }
        String intRateType = (String) this.getModel().getValue("interesttype");
        if (InterestTypeEnum.FIXED.getValue().equals(intRateType) || InterestTypeEnum.AGREE.getValue().equals(intRateType)) {
            TmcViewInputHelper.registerMustInput(getView(), true, new String[] {"interestrate"});// 利率
            TmcViewInputHelper.registerMustInput(getView(), false, new String[] {"referencerate", "loanrateadjuststyle", "rateadjuststyle"});
        } else if (InterestTypeEnum.FLOAT.getValue().equals(intRateType)) {
            TmcViewInputHelper.registerMustInput(getView(), true,
                new String[] {"referencerate", "loanrateadjuststyle", "rateadjuststyle"});// 定价基准、放款级利率调整类型、利率调整类型
            TmcViewInputHelper.registerMustInput(getView(), false, new String[] {"interestrate"});// 利率
        }
        registerMustInputByAdustStyle();
        // 还款方式可能根据利率变化
        initPayWayComb();

    }

    // 根据调整类型决定调整日期、调整周期、调整方式是否需要管控输入
    private void registerMustInputByAdustStyle() {
        String intRateType = (String) this.getModel().getValue("interesttype");
        String adjustStyle = (String) this.getModel().getValue("rateadjuststyle");
        if (RateAdjustStyleEnum.CYCLE.getValue().equals(adjustStyle)
            && InterestTypeEnum.FLOAT.getValue().equals(intRateType)) {
            TmcViewInputHelper.registerMustInput(getView(), true,
                new String[] {"rateadjustcycletype", "rateadjustcycle", "rateadjustdate"});// 调整日期、调整周期
        } else {
            TmcViewInputHelper.registerMustInput(getView(), false,
                new String[] {"rateadjustcycletype", "rateadjustcycle", "rateadjustdate"});
        }
    }

    // 根据业务类型重置借款类型字段可选项
    private void initLoanTypeCombo() {
        List<String> comboItemValues = new ArrayList<>(10);
        if (isBankLoan()) {
            comboItemValues =
                Arrays.asList(LoanTypeEnum.BANKLOAN.getValue(), LoanTypeEnum.BANKSLOAN.getValue());
        } else if (isECLoan()) {
            comboItemValues =
                Arrays.asList(LoanTypeEnum.LINKLEND.getValue(), LoanTypeEnum.ENTRUSTLOAN.getValue());
        }
        if (comboItemValues.size() > 0) {
            TmcViewInputHelper.resetComboItems(comboItemValues, "loantype", getView());
        }
    }

    // 根据业务类型重置贷款单位类型字段可选项
    private void initCreditorTypeCombo() {
        String creditorType = (String) this.getModel().getValue("creditortype");
        List<String> comboItemValues = new ArrayList<>(10);
        if (isBankLoan()) {
            comboItemValues.addAll(Arrays.asList(CreditorTypeEnum.BANK.getValue(), CreditorTypeEnum.FINORG.getValue(),
                CreditorTypeEnum.SETTLECENTER.getValue()));
        }
        if (isECLoan()) {
            comboItemValues.addAll(Arrays.asList(CreditorTypeEnum.INNERUNIT.getValue(),
                CreditorTypeEnum.CUSTOM.getValue(), CreditorTypeEnum.OTHER.getValue()));
        }
        if (comboItemValues.size() > 0) {
            TmcViewInputHelper.resetComboItems(comboItemValues, "creditortype", getView());
        }
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "creditortype", creditorType);
    }

    /**
     * bqhblsbq, dqhblsbq and zdyhk are always offered. bqhbdqhx and dqhbdqhx are added when the
     * interest type is empty or FLOAT or the rate is not empty. If they are dropped while
     * selected, the value falls back to bqhblsbq.
     */
    private void initPayWayComb() {
        BigDecimal interestRate = (BigDecimal) this.getModel().getValue("interestrate");
        ComboEdit rePaymentWayComb = this.getControl("repaymentway");
        String interestType = (String) this.getModel().getValue("interesttype");
        if (EmptyUtil.isEmpty(rePaymentWayComb)) {
            return;
        }
        List<String> comboItemValues = new ArrayList<>(10);


        comboItemValues.add(RepaymentWayEnum.bqhblsbq.getValue());// 本期还本利随本清
        comboItemValues.add(RepaymentWayEnum.dqhblsbq.getValue());// 到期还本利随本清
        comboItemValues.add(RepaymentWayEnum.zdyhk.getValue());// 自定义还款
        // 利率类型为空、浮动利率或利率不为空时，显示到期付息类选项
        if (EmptyUtil.isEmpty(interestType) || InterestTypeEnum.isFloat(interestType)
            || EmptyUtil.isNoEmpty(interestRate)) {
            comboItemValues.add(RepaymentWayEnum.bqhbdqhx.getValue());// 本期还本到期付息
            comboItemValues.add(RepaymentWayEnum.dqhbdqhx.getValue());// 到期还本到期付息
        }
        // 设置Combo选项
        TmcViewInputHelper.resetComboItems(comboItemValues, "repaymentway", getView());
        // 选项更变后对之前选择的选项进行处理
        String rePaymentWay = (String) this.getModel().getValue("repaymentway");
        if (!comboItemValues.contains(RepaymentWayEnum.bqhbdqhx.getValue())) {
            if (RepaymentWayEnum.isBqhbdqhx(rePaymentWay) || RepaymentWayEnum.isDqhbdqhx(rePaymentWay)) {
                // 上述两种还款方式至少可以切到本期还本利随本清
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "repaymentway",
                    RepaymentWayEnum.bqhblsbq.getValue());
            }
        }
    }

    /**
     * 按照业务类型判断，若为贷款、银团贷款：返回true
     */
    private boolean isBankLoan() {
        Set<String> biztypes = FormParameterHelper.getBizTypes(getView());
        return biztypes.contains(BizTypeEnum.LOAN.getValue()) || biztypes.contains(BizTypeEnum.SL.getValue());
    }

    /**
     * 按照业务类型判断，若为EC、委托贷款：返回true
     */
    private boolean isECLoan() {
        Set<String> biztypes = FormParameterHelper.getBizTypes(getView());
        return biztypes.contains(BizTypeEnum.EC.getValue()) || biztypes.contains(BizTypeEnum.ENTRUST.getValue());
    }



    // ------------------------------分录类信息回填逻辑

    // 为分录设置信用担保
    private void setCreditGuarantee(DynamicObject row, DynamicObject gcEntry) {
        Optional<DynamicObject> guaOptional = Optional.ofNullable(row.getDynamicObject("gcontract"))
            .map(r -> r.getDynamicObject("guaranteevarieties"));
        if (!guaOptional.isPresent()) {
            return;
        }
        DynamicObject guaranteeVarietie = TmcDataServiceHelper.loadSingle("gm_guaranteevarieties", "creditguarantee",
            new QFilter[] {new QFilter("id", "=", guaOptional.get().getPkValue())});
        if (EmptyUtil.isEmpty(guaranteeVarietie)) {
            return;
        }
        gcEntry.set("gcreditguarantee", guaranteeVarietie.getBoolean("creditguarantee"));
    }

    /**
     * Old auto rows are removed before the empty check, so switching to a credit limit with no
     * matching guarantee uses still clears the rows of the previous limit.
     */
    private void setGmEntry(DynamicObject creditLimit, int rowIndex) {
        DynamicObject[] gcBills = getGuaranteeUseBills(creditLimit);
        // 选择新的授信时，清空自动带出的担保明细分录数据
        removeAutoShowSubRow(rowIndex);
        if (EmptyUtil.isEmpty(gcBills)) {
            return;
        }
        setSubGmEntry(gcBills, rowIndex, false, null);
        this.getView().updateView("loanentry");
    }

    /**
     * Keeps only the rows with gautoshow false, that is the user-entered ones. The collection is
     * rebuilt in place, so the row object still owns the same gmsubentry.
     */
    private void removeAutoShowSubRow(int rowIndex) {
        DynamicObject curParentRow = this.getModel().getEntryRowEntity("loanentry", rowIndex);
        if (EmptyUtil.isEmpty(curParentRow)) {
            return;
        }
        DynamicObjectCollection subEntry = curParentRow.getDynamicObjectCollection("gmsubentry");
        if (EmptyUtil.isEmpty(subEntry)) {
            return;
        }
        List<DynamicObject> rows =
            subEntry.stream().filter(r -> !r.getBoolean("gautoshow")).collect(Collectors.toList());
        subEntry.clear();
        subEntry.addAll(rows);
        this.getView().updateView("loanentry");
    }



    // --------------------------------动态数据修改

    // 账户变化：ifm_initbill 组织为空时取账户的开户组织；cfm_initbill_b 贷款单位为空时取账户所属银行
    private void acctbankChgEvt() {
        String formId = this.getView().getFormShowParameter().getFormId();
        DynamicObject accountbank = (DynamicObject) this.getModel().getValue("accountbank");
        if (!EmptyUtil.isEmpty(accountbank)) {
            if ("ifm_initbill".equals(this.getModel().getDataEntityType().getName())) {
                DynamicObject company = (DynamicObject) this.getModel().getValue("org");
                if (EmptyUtil.isEmpty(company)) {
                    DynamicObject openorg = accountbank.getDynamicObject("openorg");
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "org", openorg);
                }
            }

            // 贷款公司和贷款单位文本都为空时，贷款单位=账户所属银行
            if ("cfm_initbill_b".equals(formId)) {
                DynamicObject creditorg = (DynamicObject) this.getModel().getValue("creditorg");
                String creditorText = (String) this.getModel().getValue("textcreditor");
                if (EmptyUtil.isEmpty(creditorg) && EmptyUtil.isEmpty(creditorText)) {
                    DynamicObject bank = accountbank.getDynamicObject("bank");
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditor",
                        bank.getLong("id"));
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "textcreditor",
                        bank.getString("name"));
                }
            }

        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Control ce = (Control) evt.getSource();
        if (ce.getKey().equals("loanentry")) {
            setCanEditByRepayState();
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("repaysubentry".equals(entryName)) {
            int entryIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
            Date repayDate = (Date) this.getModel().getValue("repaydate", entryIndex);
            if (repayDate == null) {
                return;
            }

            for (int index : e.getRowIndexs()) {
                Date exRepayDate = (Date) this.getModel().getValue("exrepaymentdate", index);
                String repayDesc = (String) this.getModel().getValue("repaymentdesc", index);
                boolean isPayed = RepayStateEnum.PAYED.getName().equals(repayDesc) && repayDate.compareTo(exRepayDate) == 0;
                if (isPayed) {
                    this.getView().showTipNotification(CfmFormResourceEnum.InitBillEdit_7.loadKDString());
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * Uses the current loan row. Each plan row marked PAYED whose expected date equals the row's
     * repaydate gets its date, amount, description and state disabled; without a repaydate nothing
     * is locked.
     */
    private void setCanEditByRepayState() {
        int loanEntryIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        Date repayDate = (Date) this.getModel().getValue("repaydate", loanEntryIndex);
        if (repayDate == null) {
            return;
        }

        DynamicObjectCollection loanEntry = this.getModel().getEntryEntity("loanentry");
        DynamicObject loanBill = loanEntry.get(loanEntryIndex);
        DynamicObjectCollection entrys = loanBill.getDynamicObjectCollection("repaysubentry");
        int size = entrys.size();
        for (int i = 0; i < size; i++) {
            DynamicObject repayPlan = entrys.get(i);
            boolean isPayed = RepayStateEnum.PAYED.getName().equals(repayPlan.getString("repaymentdesc"));
            if (isPayed && repayPlan.getDate("exrepaymentdate").compareTo(repayDate) == 0) {
                this.getView().setEnable(Boolean.FALSE, i,
                    new String[] {"exrepaymentdate", "exdrawamount", "repaymentdesc", "repaystate"});
            }
        }
    }

    // 设置合同利率 = 定价基准利率 +（增点、减点） * 点差
    private void setContractInterestRate() {
        String interestType = (String) this.getModel().getValue("interesttype");
        if (!InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
            return;
        }
        this.getModel().setValue("interestrate", getRate());
    }

    /**
     * The base rate comes from MarketDataServiceHelper for the reference rate's number as of
     * startdate. The spread is divided by 100 at scale 6, rounded HALF_UP, and negated for
     * SUBTRACT. Example: base 3.45 with spread 50 gives 3.45 + 0.500000 = 3.950000, or 2.950000
     * when subtracted. A missing spread or sign leaves the base rate alone.
     */
    private BigDecimal getRate() {
        DynamicObject referenceRate = (DynamicObject) getModel().getValue("referencerate");
        Date startDate = (Date) this.getModel().getValue("startdate");
        BigDecimal rateFloatPoint = (BigDecimal) this.getModel().getValue("ratefloatpoint");
        String rateSign = (String) this.getModel().getValue("ratesign");
        if (EmptyUtil.isNoEmpty(referenceRate) && EmptyUtil.isNoEmpty(startDate)) {
            // 定价基准利率
            BigDecimal rate = MarketDataServiceHelper.referRate(referenceRate.getString("number"), startDate, false);
            // A missing reference rate, missing start date or missing market quote all give a
            // contract rate of zero, not null.
            if (EmptyUtil.isEmpty(rate)) {
                return BigDecimal.ZERO;
            }
            BigDecimal rateFloat = new BigDecimal(BigInteger.ZERO);
            if (EmptyUtil.isNoEmpty(rateFloatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
                rateFloat = rateFloatPoint.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
                if (RateSignEnum.SUBTRACT.getValue().equals(rateSign)) {
                    rateFloat = rateFloat.negate();
                }
            }
            return rate.add(rateFloat);
        }
        return BigDecimal.ZERO;
    }

}

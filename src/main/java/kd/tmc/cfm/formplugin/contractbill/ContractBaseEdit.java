/*
 * Drives the edit form of several financing contract entities, such as cfm_loancontractbill,
 * cim_invest_contract, ifm_loancontractbill and the fl_ lease contracts, and tells them apart by
 * entity name and form id. Lifecycle hooks set combo items, required flags and derived values.
 * propertyChanged sends each edited field to a handler. A handler's setValue calls can start
 * further handlers, while setValWithoutPropChgEvt writes stop that cascade. beforeFieldPostBack
 * and beforeF7Select check raw input and narrow lookup lists, the operation hooks guard draw,
 * extend, save, audit and repayment, and the import hooks map names to ids. All state lives in the
 * form model, view and page cache.
 */
package kd.tmc.cfm.formplugin.contractbill;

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
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.ReferenceRateCalBean;
import kd.tmc.cfm.common.enums.ApplyBizStatusEnum;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.BondTypeEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.ProductFactoryCcyRuleEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.enums.RelationTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.ContractPushHelper;
import kd.tmc.cfm.common.helper.ExtendHelper;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.RateHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.formplugin.loanbill.LoanBillFormHelper;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.GuaUseStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.BillMainOrgHelper;
import kd.tmc.fbp.common.helper.GuaranteeEntryHelper;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.helper.IntcalMethodChgHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * One plugin serves many contract forms, so most methods first check the entity name or form id.
 * The plugin registers itself as the F7 listener for every control named in BASE_PROPS, and
 * beforeF7Select then dispatches those events by property name.
 */
public class ContractBaseEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Used in productFactoryF7Evt to log the filter built for the financing-model lookup.
     */
    private static final Log logger = LogFactory.getLog(ContractBaseEdit.class);

    /**
     * Fields selected from gm_guaranteeuse in queryLoanBillGcBills. The dotted entries read the
     * referenced guarantee contract's amount and currency, which appendLoanBillGcBills copies into
     * gcontractamount and gcontractcurrency. gsrcbillid is needed because results are grouped and
     * filtered by it.
     */
    private static final String[] GCProps = {
            "gcontract",
            "gratio",
            "gamount",
            "gsrcbillid",
            "gexchrate",
            "gcomment",
            "gdebtbalance",
            "gcontract.amount",
            "gcontract.currency",
            "gcreditortype",
            "gcreditor",
            "gcreditortext"
    };

    /**
     * Basedata fields whose F7 lookup this plugin narrows. A key missing from the current form
     * gives a null control and is skipped. Every key here has a case in beforeF7Select; a new key
     * without a case would be registered but left unfiltered.
     */
    private static String[] BASE_PROPS = {"finproduct", "productfactory", "currency", "accountbank", "loaneracctbank", "referencerate",
            "clientorg", "e_drawacctbank"};

    /**
     * Runs before the form is built, so it can still change which form opens. A
     * cfm_loancontractbill opened from workflow (SOURCE is "WF") or from a history view
     * (openHistoryId set) is looked up by pk. If its loantype is a bank or banks loan, the form is
     * switched to cfm_loancontract_bl_l in EDIT status.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        CfmBillCommonHelper.PreOpenPageDeal(e, false);

        // 根据业务类型和来源页面标识，处理打开页面标识
        BillShowParameter srcBillParameter = (BillShowParameter) e.getSource();
        // Without a show parameter there is no source form id or pk to decide a redirect on.
        if (EmptyUtil.isEmpty(srcBillParameter)) {
            return;
        }
        // openHistoryId must be a Long or absent, or the cast throws. Example: SOURCE "WF", form
        // cfm_loancontractbill, pk 100 leads to a query of bill 100; any other form id skips the
        // redirect even from workflow.
        if (("WF".equals(srcBillParameter.getCustomParam("SOURCE")) || EmptyUtil.isNoEmpty((Long) srcBillParameter.getCustomParam("openHistoryId"))) && "cfm_loancontractbill".equals(srcBillParameter.getFormId())) {
            QFilter idQFilter = new QFilter("id", QCP.equals, srcBillParameter.getPkId());
            // Only id and loantype are read, because loantype alone decides the target form.
            DynamicObject loanContractBill = QueryServiceHelper.queryOne(srcBillParameter.getFormId(), "id,loantype", idQFilter.toArray());
            if (EmptyUtil.isNoEmpty(loanContractBill)) {
                String bizType = loanContractBill.getString("loantype");
                if (LoanTypeEnum.isBankLoan(bizType) || LoanTypeEnum.isBanksLoan(bizType)) {
                    e.getFormShowParameter().setFormId("cfm_loancontract_bl_l");
                    // Status is set to EDIT whatever status the caller asked for, so the
                    // redirected form opens editable.
                    e.getFormShowParameter().setStatus(OperationStatus.EDIT);
                }
            }
        }
    }

    /**
     * Prepares a freshly loaded bill. It resets combos and required flags, fills derived rates and
     * amounts, and rebuilds guarantee rows for audited bills. The writes here mostly avoid raising
     * the data-changed flag, so opening a bill does not make it look edited.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus opStatus = getView().getFormShowParameter().getStatus();
        // Runs before the interest-related required flags below, which may then set more required
        // fields on top of the SOFR-based ones.
        LoanBillFormHelper.initEnableMustInputBySofr(getModel(), getView());
        // 非查看状态下设置贷款类型值
        if (OperationStatus.VIEW != opStatus
                && "cfm_loancontractbill".equals(getModel().getDataEntityType().getName())) {
            // The current loantype is read before the combo items are replaced and written back
            // afterwards, so the stored selection survives the reset without marking the bill
            // changed.
            String loanType = (String) getModel().getValue("loantype");
            initLoanTypeCombo();
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "loantype", loanType);
            initCreditorTypeCombo();
        }
        // iscallint must be non-null here, because the Boolean is unboxed in the condition below.
        Boolean isCalInterest = (Boolean) getModel().getValue("iscallint");
        String bizType = (String) getModel().getValue("loantype");
        // Interest-bearing contracts that are not bonds require interest type, basis and repayment
        // way, and then the fields that depend on those choices.
        if (isCalInterest && !BizTypeEnum.BOND.getValue().equals(bizType)) {
            TmcViewInputHelper.registerMustInput(getView(), true, "interesttype", "basis", "repaymentway");
            registerMustInputByInterestType();
            registerMustInputByAdustStyle();
            registerMustInputByRepaymentway();
        }
        // 申请确认生成的合同，融资产品为空时取融资模型上的融资产品
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String entity = getModel().getDataEntity().getDataEntityType().getName();
        // Contracts created by confirming an application may arrive without a product. The product
        // is then taken from the financing model without firing finproductChgEvt, which would
        // otherwise clear the model.
        if (customParams.containsKey("confirm") && "cfm_loancontractbill".equals(entity)
                && EmptyUtil.isEmpty(getModel().getValue("finproduct"))) {
            DynamicObject pf = (DynamicObject) getModel().getValue("productfactory");
            if (pf != null) {
                DynamicObject finProduct = pf.getDynamicObject("finproduct");
                if (finProduct != null) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),"finproduct",finProduct);
                }
            }
        }
        // Both calls clear the data-changed flag at their end. The repayment combo and loanamount
        // mirroring therefore do not prompt a save on close.
        initPayWayComb();
        setLoanAmount();
        //设置担保合同分录行数据
        if (BillStatusEnum.AUDIT.getValue().equals(getModel().getValue("billstatus"))) {
            appendLoanBillGcBills(queryLoanBillGcBills());
            getView().getPageCache().put("isDeleteEntry", "false");
        }
        // 计算首次利率
        BigDecimal bindStartInterestRate = (BigDecimal) getModel().getValue("startinterestrate");
        // An empty initial rate is computed from the reference rate; setContractInterestRate does
        // nothing unless the interest type is floating.
        if (EmptyUtil.isEmpty(bindStartInterestRate)) {
            setContractInterestRate();
        }
        // 计算最新利率
        setLatestRate();
        // 暂存状态下，初始化计息基准的下拉选项
        if (BillStatusEnum.SAVE.getValue().equals(getModel().getValue("billstatus"))) {
            // For draft bills the basis combo is refilled without forcing a default (isChgEvt
            // false). A saved draft keeps its chosen basis, and only a new bill with pk 0 gets the
            // first item.
            intcalMethodChgEvt(false);
        }
        LoanBillFormHelper.initIntCalBox(getModel(), getView());
        Boolean isSyncDraw = (Boolean) getModel().getValue("issyncdraw");
        // issyncdraw is unboxed and must be non-null. isBindData true keeps stored sync-draw
        // values on edited bills instead of overwriting them from the contract fields.
        if (isSyncDraw) {
            syncdrawChangedEvent(true);
        }
        loadUnWriteOffAmt();

    }

    /**
     * Fills unwriteoffamt from LoanBillHelper for saved bills. Entities whose name starts with
     * "fl_" and bills in ADDNEW status are skipped. The value is written without the data-changed
     * flag, so it is display only.
     */
    private void loadUnWriteOffAmt() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();// 操作状态
        String entityName = this.getModel().getDataEntityType().getName();
        if(!entityName.startsWith("fl_") && operationStatus != OperationStatus.ADDNEW ){
            BigDecimal noWriteOffPreInstAmt = LoanBillHelper.getNoWriteOffPreInstAmt(this.getModel().getDataEntity(), true);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "unwriteoffamt", noWriteOffPreInstAmt);
        }
    }

    /**
     * Mirrors amount into loanamount without property events, then clears the data-changed flag so
     * that this copy alone never counts as an edit.
     */
    private void setLoanAmount() {
        BigDecimal amount = (BigDecimal) getModel().getValue("amount");
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "loanamount", amount);
        getModel().setDataChanged(false);
    }

    /**
     * Sets a default loantype and creditor type for a new cfm_loancontractbill from the business
     * types in the form parameters. Example: types {SL} give loantype LOAN and creditortype BANK;
     * types {ENTRUST} give EC and INNERUNIT. If neither group matches and loantype is empty, the
     * empty value is written back and no creditor type is set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 首次进入页面，设置默认的贷款类型
        if ("cfm_loancontractbill".equals(getModel().getDataEntityType().getName())) {
            String defLoanType = (String) getModel().getValue("loantype");
            if(EmptyUtil.isEmpty(defLoanType)){
                Set<String> bizTypes = FormParameterHelper.getBizTypes(getView());
                if (bizTypes.contains(BizTypeEnum.LOAN.getValue())
                        || bizTypes.contains(BizTypeEnum.SL.getValue())) {
                    defLoanType = BizTypeEnum.LOAN.getValue();
                } else if (bizTypes.contains(BizTypeEnum.EC.getValue())
                            || bizTypes.contains(BizTypeEnum.ENTRUST.getValue())) {
                    defLoanType = BizTypeEnum.EC.getValue();
                }
            }
            // setValue runs loanTypeChgEvt, which clears product and financing model and sets
            // whether clientorg is required. That is why creditortype is set only after this line.
            getModel().setValue("loantype", defLoanType);
            if(BizTypeEnum.LOAN.getValue().equals(defLoanType) || BizTypeEnum.SL.getValue().equals(defLoanType)){
                getModel().setValue("creditortype", CreditorTypeEnum.BANK.getValue());
            }
            if(BizTypeEnum.EC.getValue().equals(defLoanType) || BizTypeEnum.ENTRUST.getValue().equals(defLoanType)){
                getModel().setValue("creditortype", CreditorTypeEnum.INNERUNIT.getValue());
            }
        }
        // Outside the entity check, so every form gets its basis combo filled and its first basis
        // item chosen for new data.
        intcalMethodChgEvt(true);
    }

    /**
     * Copy keeps most fields but resets dates, rates and plans. Product-model settings are
     * reapplied first so the date and rate steps below see them. Setting startdate and term
     * through setValue also runs their change handlers, which recompute related dates and float
     * rates.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        copyDataByProduct();
        Date startDate = DateUtils.getCurrentDate();
        // 复制时起始日期默认为当前日期
        getModel().setValue("startdate", startDate);
        // 根据起始日期和到期日期重算期限
        Date endDate = (Date) getModel().getValue("enddate");
        if (EmptyUtil.isNoEmpty(endDate)) {
            // The term is rebuilt from the new start date and the copied end date. Without an end
            // date the term is left as copied.
            String term = DateUtils.getDiff_ymd(startDate, endDate);
            getModel().setValue("term", term);
        }
        // 设置当前实际利率
        getModel().setValue("interestrate", getModel().getValue("startinterestrate"));
        // 利率类型为协议利率的，复制时改为固定利率
        String interestType = (String) getModel().getValue("interesttype");
        if (InterestTypeEnum.isAgree(interestType)) {
            getModel().setValue("interesttype", InterestTypeEnum.FIXED.getValue());
        }
        // 清空放款计划分录
        DynamicObjectCollection entrys = getModel().getEntryEntity("drawdownplan_entry");
        // The collection is cleared in place, so the copy starts with no drawdown plan rows.
        entrys.clear();
        // Copied accounts may have left NORMAL status since the source bill was saved; such
        // accounts are cleared.
        checkAcctBank("accountbank");
        checkAcctBank("loaneracctbank");
    }

    /**
     * Hooks toolbar tbmain clicks to this plugin and adds the F7 listener to each BASE_PROPS
     * control present on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addItemClickListener(this);
        for (String prop : BASE_PROPS) {
            BasedataEdit control = this.getControl(prop);
            if (control != null) {
                control.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Only a draft (SAVE status) opened outside VIEW keeps the unsaved-changes check. Submitted or
     * audited bills, and any bill in VIEW, close without the prompt, because they are not edited
     * here.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (BillStatusEnum.SAVE.getValue().equals(billStatus) && !(OperationStatus.VIEW == billShowParameter.getStatus())) {
            return;
        }
        e.setCheckDataChange(false);
    }


    /**
     * Checks the raw posted string before it reaches the model. Cancelling and calling updateView
     * puts the old value back on screen, so an invalid entry never triggers propertyChanged.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        switch (key) {
            case "rateadjustdate":
                // An empty date needs no SOFR checks.
                if (EmptyUtil.isEmpty(value)) {
                    return;
                }
                validateFirstRateAdjustDate(e, key, value.toString());
                break;
            case "term":
                // 验证期限格式
                if (!TermHelper.isRightFormat(getModel(), getView(), value.toString())) {
                    e.setCancel(true);
                    getView().updateView(key);
                }
                break;
            // The posted value is a string in the control's display format, so it is parsed with
            // that control's format string before comparing. A start equal to the end date passes,
            // because only a strictly later start is rejected.
            case "startdate":
                // 起始日期不能晚于到期日期
                if (value == null) {
                    return;
                }
                Date endDateYet = (Date) getModel().getValue("enddate");
                if (endDateYet == null) {
                    return;
                }
                String fmtStrYet = ((DateEdit) this.getControl("startdate")).getFormatString();
                Date startDateYet = DateUtils.stringToDate(value.toString(), fmtStrYet);
                if (startDateYet.after(endDateYet)) {
                    e.setCancel(true);
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("%1$s不能小于%2$s。", "ContractBaseEdit_07", "tmc-cfm-formplugin", new Object[0]),
                                    CfmBillCommonHelper.getPropLocalDisplayName(getView(), "enddate"),
                                    CfmBillCommonHelper.getPropLocalDisplayName(getView(), "startdate"))
                    );
                    getView().updateView(key);
                }
                break;
            // Mirrors the startdate check from the other side: an end date earlier than the stored
            // start date is rejected.
            case "enddate":
                if (value == null) {
                    return;
                }
                Date startDate = (Date) getModel().getValue("startdate");
                if (startDate == null) {
                    return;
                }
                String fmtStr = ((DateEdit) this.getControl("enddate")).getFormatString();
                Date endDate = DateUtils.stringToDate(value.toString(), fmtStr);
                if (startDate.after(endDate)) {
                    e.setCancel(true);
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("%1$s不能小于%2$s。", "ContractBaseEdit_07", "tmc-cfm-formplugin", new Object[0]),
                                    CfmBillCommonHelper.getPropLocalDisplayName(getView(), "enddate"),
                                    CfmBillCommonHelper.getPropLocalDisplayName(getView(), "startdate"))
                    );
                    getView().updateView(key);
                }
                break;
            case "syncterm":
                // 同步期限格式验证
                if (EmptyUtil.isNoEmpty(value.toString()) && !TermHelper.isRightFormat(getModel(), getView(), value.toString())) {
                    e.setCancel(true);
                    getView().updateView(key);
                }
                break;
            // The same ordering rule, applied to the sync expiry date against the stored interest
            // start date (startintdate).
            case "expiredate":
                // 同步到期日期不早于起息日期
                if (EmptyUtil.isEmpty(value)) {
                    return;
                }
                Date startIntDate = (Date) getModel().getValue("startintdate");
                if (startIntDate == null) {
                    return;
                }
                String formatStr = ((DateEdit) this.getControl("expiredate")).getFormatString();
                Date expireDate = DateUtils.stringToDate(value.toString(), formatStr);
                if (startIntDate.after(expireDate)) {
                    e.setCancel(true);
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("%1$s不能小于%2$s。", "ContractBaseEdit_07", "tmc-cfm-formplugin", new Object[0]),
                                    CfmBillCommonHelper.getPropLocalDisplayName(getView(), "expiredate"),
                                    CfmBillCommonHelper.getPropLocalDisplayName(getView(), "startintdate"))
                    );
                    getView().updateView(key);
                }
                break;
            // Keeps rateresetdays within 0 to 365 by cancelling the post and writing the bound
            // instead. Example: "400" is cancelled and 365 is set; "-3" gives 0; "20" passes. Text
            // that is not an integer makes Integer.valueOf throw.
            case "rateresetdays":
                if (!EmptyUtil.isEmpty(value)) {
                    Integer rateResetDays = Integer.valueOf((String) value);
                    if (rateResetDays > 365) {
                        e.setCancel(true);
                        getModel().setValue("rateresetdays", 365);
                        getView().updateView(key);
                    }
                    if (rateResetDays < 0) {
                        e.setCancel(true);
                        getModel().setValue("rateresetdays", 0);
                        getView().updateView(key);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends each lookup to its filter builder by property name. The three account fields share
     * accountBankF7Evt, which tells them apart by key. The referencerate lookup passes startdate
     * as the date field used for rate lookup.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "accountbank":
            case "loaneracctbank":
            case "e_drawacctbank":
                accountBankF7Evt(e);
                break;
            case "clientorg":
                clientOrgF7Evt(e);
                break;
            case "finproduct":
                finproductF7Evt(e);
                break;
            case "currency":
                LoanBillFormHelper.currencyF7Evt(e, getModel(), getView());
                break;
            case "referencerate":
                RateHelper.referenceRateF7Evt(e, getModel(), getView(),"startdate");
                break;
            case "productfactory":
                productFactoryF7Evt(e);
                break;
            default:
                break;
        }
    }

    /**
     * Central change dispatcher. Handlers call setValue, which re-enters this method for other
     * keys, so one edit can cascade through several cases. Handlers that must not cascade use
     * setValWithoutPropChgEvt.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "org":
                orgChgEvt();
                break;
            case "loantype":
                loanTypeChgEvt();
                break;
            case "finproduct":
                finproductChgEvt(e);
                // A product change also clears synccreditlimit and re-evaluates its visibility and
                // required flag (isBindata false).
                showSyncCreditLimit(false);
                break;
            case "term":
                termChgEvt();
                break;
            case "startdate":
            case "enddate":
                // The order matters. The rate-reset cycle date is reset and sync-draw dates are
                // seeded first. The term is then rebuilt, and the float rate is re-priced last
                // because the reference rate is looked up at the start date.
                LoanBillFormHelper.resetRateResetCycleDate(getModel(),"startdate");
                startDateChgEvt();
                endDateChgEvt();
                setContractInterestRate();
                break;
            case "productfactory":
                // The interest box is set up before productFactoryChgEvt copies the model
                // settings, and the rate-reset cycle date is reset after them.
                LoanBillFormHelper.initIntCalBox(getModel(), getView());
                productFactoryChgEvt();
                showSyncCreditLimit(false);
                LoanBillFormHelper.resetRateResetCycleDate(getModel(),"startdate");
                break;
            case "bondtype":
                bondtypeChgEvt(e);
                break;
            case "interesttype":
                // interestTypeChgEvt clears SOFR and rate fields first, so the sync-draw required
                // flags and the interest settle plan are then set for the new type.
                interestTypeChgEvt();
                setSyncDrawFloatRate();
                LoanBillFormHelper.initIntCalBox(getModel(), getView());
                setInterestSettledPlan();
                break;
            case "rateadjuststyle":
                rateadjuststyleChgEvt();
                setSyncDrawFloatRate();
                LoanBillFormHelper.resetRateResetCycleDate(getModel(),"startdate");
                break;
            case "repaymentway":
                // setSyncDrawMustInput runs after repaymentwayChgEvt because both set the same
                // plan flags; on sync-draw forms its rules are the ones that remain.
                repaymentwayChgEvt();
                setSyncDrawMustInput();
                break;
            case "interestrate":
                // 利率变化时重置还款方式的下拉选项
                initPayWayComb();
                setSettleIntModeByRepayWay();
                break;
            case "startinterestrate":
                // The new value must be non-null, because compareTo below would throw on null. A
                // zero rate re-runs the interest box setup.
                setInterestRate();
                setInterestSettledPlan();
                if (BigDecimal.ZERO.compareTo((BigDecimal) this.getModel().getValue("startinterestrate")) == 0) {
                    LoanBillFormHelper.initIntCalBox(getModel(), getView());
                }
                break;
            case "referencerate":
            case "ratefloatpoint":
            case "ratesign":
                // Any change to the inputs of the float formula re-prices startinterestrate
                // through getRate.
                setContractInterestRate();
                break;
            case "intcalmethod":
                intcalMethodChgEvt(true);
                break;
            case "issyncdraw":
                syncdrawChangedEvent(false);
                setInterestSettledPlan();
                break;
            case "settleintmode":
                settlementChangeEvent();
                break;
            case "currency":
                contractCurrencyChg(e);
                break;
            case "workcalendar":
                LoanBillFormHelper.resetRateResetCycleDate(getModel(),"startdate");
                break;
            case "startintdate":
                // startintdate and expiredate both rebuild syncterm, while a typed syncterm
                // rebuilds expiredate. Each side writes the other without events, so the pair
                // never loops.
                calSyncTerm();
                break;
            case "syncterm":
                calExprieDate();
                break;
            case "expiredate":
                calSyncTerm();
                break;
            case "accountbank":
                acctBankChgEvt();
                break;
            case "loaneracctbank":
                // Both account fields route to acctBankChgEvt, which only reads accountbank.
                acctBankChgEvt();
                break;
            case "rateadjustdate":
                LoanBillFormHelper.rateAdjustDateChgEvt(getModel(),"startdate");
                break;
            case "isnofixedterm":
                isNofixedTermChgEvt();
                setInterestSettledPlan();
                break;
            case "rateresetdays":
                setContractInterestRate();
                break;
            case "issofrrate":
                LoanBillFormHelper.isSofrRateChgEvt(getModel(),getView());
                break;
            case "iscallcompint":
                LoanBillFormHelper.isCallCompIntEvt(getModel(),getView());
                break;
            case "rateresetadjustrule":
                LoanBillFormHelper.rateResetAdjustRule(getModel(),getView());
                break;
            case "amount":
                // This case has no break and falls into default, which does nothing further.
                amountChgEvt();
            default:
                break;
        }
    }

    /**
     * Runs only when the flag is switched on; switching it off leaves term and end date as they
     * are. LoanBillHelper derives both from the whole bill, and they are written without events so
     * termChgEvt and endDateChgEvt do not recompute each other.
     */
    private void isNofixedTermChgEvt() {
        IDataModel model = getModel();
        if (!(Boolean) model.getValue("isnofixedterm")) {
            return;
        }
        DynamicObject contractBill = model.getDataEntity();
        String termYMD = LoanBillHelper.getTermYMDByNoFixed(contractBill);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "term", termYMD);
        Date startDate = contractBill.getDate("startdate");
        Date expireDate = LoanBillHelper.getExpireDateByNoFixed(contractBill, startDate, termYMD);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "enddate", expireDate);
    }

    /**
     * 融资合同币种修改事件
     *
     * @param e
     */
    private void contractCurrencyChg(PropertyChangedArgs e) {
        // 币种发生变化时，清空参考利率和账户
        DynamicObject currency = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // The reference rate and accounts are cleared when either currency is empty or the pks
        // differ. Re-selecting the same currency keeps them.
        DynamicObject oldCurrency = (DynamicObject) e.getChangeSet()[0].getOldValue();
        if (EmptyUtil.isEmpty(currency) || EmptyUtil.isEmpty(oldCurrency) || !currency.getPkValue().equals(oldCurrency.getPkValue())) {
            getModel().setValue("referencerate", null);
            String datasource = (String) getModel().getValue("datasource");
            // Bills with datasource IFM keep their accounts on a currency change; all others lose
            // both account fields.
            if (!DataSourceEnum.IFM.getValue().equals(datasource)){
                getModel().setValue("accountbank", null);
                getModel().setValue("loaneracctbank", null);
            }
        }
        // issyncdraw is unboxed and must be non-null. For sync-draw contracts the draw currency
        // follows the contract quietly, and e_creditlimit is cleared on every syndicate row,
        // because credit limits chosen for the old currency no longer apply.
        Boolean isSyncDraw = (Boolean) getModel().getValue("issyncdraw");
        // 关联创建时同步币种，并清空银团贷款明细的授信额度
        if (isSyncDraw) {
            IDataModel model = getModel();
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "syncdrawcurrency", model.getValue("currency"));
            int entryRowCount = getModel().getEntryRowCount("banksyndicate_entry");
            getView().updateView("banksyndicate_entry");
            for (int i = 0; i < entryRowCount; i++) {
                getModel().setValue("e_creditlimit", null, i);
            }
        }

    }

    /**
     * Checks or prepares the bill before the framework runs the operation; args.setCancel stops
     * it. Only the operations listed here are touched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "draw":
                beforeDoDraw(args);
                break;
            case "extend":
                beforeDoExtend(args);
                break;
            case "save":
            case "submit":
                // 若不使用授信额度,则清空授信额度
                if (!CfmContractBillHelper.mayUseCreditLimit(getModel())) {
                    getModel().setValue("creditlimit", null);
                }
                // 保存时计算当前实际利率
                setContractInterestRate();
                setInterestRate();
                checkExpireDate(args);
                break;
            case "endcontract":
            case "activatecontract":
                // The current form id is handed to the operation as the option variable
                // CONTRACTBILL_FORMID.
                formOperate.getOption().setVariableValue("CONTRACTBILL_FORMID", getView().getFormShowParameter().getFormId());
                break;
            case "rateadjustop":
                checkContract(args);
                break;
            case "pushrepayment":
                beforeRepay(args);
                break;
            case "audit":
                // Status fields are set before the audit runs, so they go through with the audited
                // data.
                getModel().setValue("contractstatus", LoanContractStatusEnum.REGISTER.getValue());
                getModel().setValue("confirmstatus", ConfirmStatusEnum.REGISTRYING.getValue());
                break;
            default:
                break;
        }

    }

    /**
     * Follow-ups run only when the operation result exists and succeeded. Draw and extend push new
     * bills from the saved contract id.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "draw":
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    pushDraw();
                }
                break;
            case "pushrepayment":
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    // The operation key is kept in the page cache before the repayment form opens.
                    getPageCache().put("operationKey", operateKey);
                    CfmContractBillHelper.contractRepay((Long) getModel().getValue("id"), getView());
                }
                break;
            case "extend":
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    pushExtend();
                }
                break;
            case "audit":
                afterAuditOperation(args);
                break;
            case "submit":
            default:
                break;
        }
    }

    /**
     * Runs on the raw import row before it enters the model. Only investment contracts resolve the
     * debtor organisation here.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        // 投资合同导入时，按名称匹配债务人组织
        if("cim_invest_contract".equals(getModel().getDataEntityType().getName())){
            setDebtorOrgWhenImport(sourceData);
        }

    }

    /**
     * After validation, a cancelled import skips all remaining steps. Otherwise creditor or debtor
     * text is resolved to ids, trade-finance rows are linked to their source bills, and status and
     * application links are filled.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        validateImportData(e);
        if (!e.isCancel()) {
            if ("cfm_loancontractbill".equals(getModel().getDataEntityType().getName())
                    || "fl_leasecontractbill_init".equals(getModel().getDataEntityType().getName())) {
                String textCreditor = (String) getModel().getValue("textcreditor");
                String creditorType = (String) getModel().getValue("creditortype");
                DynamicObjectCollection tradeFinEntrs = getModel().getEntryEntity("tradefin_entry");
                if (EmptyUtil.isEmpty(textCreditor)) {
                    // An empty creditor name gives creditor id 0 rather than a lookup that would
                    // cancel the import.
                    getModel().setValue("creditor", 0L);
                } else {
                    setCreditDebtorId(e, creditorType, "creditor", "textcreditor", textCreditor);
                }
                if (EmptyUtil.isNoEmpty(tradeFinEntrs)) {
                    setTradefinEntrsInfo(e, tradeFinEntrs);
                }
            }
            if ("cim_invest_contract".equals(getModel().getDataEntityType().getName())) {
                String textDebtor = (String) getModel().getValue("textdebtor");
                String debtorType = (String) getModel().getValue("debtortype");
                setCreditDebtorId(e, debtorType, "debtor", "textdebtor", textDebtor);
            }
            Object interestRate = getModel().getValue("interestrate");
            Object startInterestRate = getModel().getValue("startinterestrate");
            if (EmptyUtil.isEmpty(interestRate) && EmptyUtil.isNoEmpty(startInterestRate)) {
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "interestrate", startInterestRate);
            }
            // 补充导入合同的状态及申请关联信息
            complementDrawInfo();
            // interestrate always ends equal to startinterestrate, set through setValue so the
            // interestrate handler refreshes the repayment combo and settle mode.
            getModel().setValue("interestrate", getModel().getValue("startinterestrate"));
            calSyncTerm();
        }
    }

    /**
     * Called only after a successful extend operation, using the id saved on the bill.
     */
    private void pushExtend() {
        Long contractId = (Long) getModel().getValue("id");
        ContractPushHelper.pushExtend(getView(), contractId);
    }

    /**
     * Called only after a successful draw operation; pushes a loan bill from this contract id.
     */
    private void pushDraw() {
        Long contractId = (Long) getModel().getValue("id");
        CfmContractBillHelper.pushLoanBill(getView(), contractId);
    }

    /**
     * Runs three checks in order, and the first failure shows its message and returns false. The
     * bill must be audited, and its contract status must be registered or executing; bonds get
     * their own message. EC and ENTRUST loan types must also pass the confirm-status check.
     * Messages come from the resource object chosen by datasource.
     */
    private boolean validateStatus(DynamicObject contract, AbstractBizResource biz2Resource) {
        if (!BillStatusEnum.isAudit(contract.getString("billstatus"))) {
            getView().showTipNotification(biz2Resource.getCbStatusError());
            return false;
        }
        String contractStatus = contract.getString("contractstatus");
        if (!LoanContractStatusEnum.isRegistered(contractStatus) && !LoanContractStatusEnum.isExecuting(contractStatus)) {
            if (LoanTypeEnum.isBond(contract.getString("loantype"))) {
                getView().showTipNotification(biz2Resource.getCbBondContractStatusError());
            } else {
                getView().showTipNotification(biz2Resource.getCbContractStatusError());
            }
            return false;
        }
        // 委托贷款类合同需校验确认状态
        String loanType = contract.getString("loantype");
        if (!BizTypeEnum.EC.getValue().equals(loanType) && !BizTypeEnum.ENTRUST.getValue().equals(loanType)) {
            return true;
        }
        if (!CfmBillCommonHelper.pushOpConfirmStatusValid(contract)) {
            getView().showTipNotification(biz2Resource.getConfirmStatusError());
            return false;
        }
        return true;
    }

    /**
     * Reads business types from the form parameters, not the bill's loantype. isBankLoan and
     * isECLoan can both be true.
     */
    private boolean isBankLoan() {
        Set<String> biztypes = FormParameterHelper.getBizTypes(getView());
        return biztypes.contains(BizTypeEnum.LOAN.getValue()) || biztypes.contains(BizTypeEnum.SL.getValue());
    }

    /**
     * The counterpart of isBankLoan for the EC and ENTRUST business types.
     */
    private boolean isECLoan() {
        Set<String> biztypes = FormParameterHelper.getBizTypes(getView());
        return biztypes.contains(BizTypeEnum.EC.getValue()) || biztypes.contains(BizTypeEnum.ENTRUST.getValue());
    }

    // 初始化贷款类型的下拉框值
    private void initLoanTypeCombo() {
        // 根据不同的业务类型，决定下拉框不同的值
        List<String> comboItemValues = new ArrayList<>(10);
        // Bank business types take precedence. When neither group applies, the combo keeps its
        // designed items.
        if (isBankLoan()) {
            comboItemValues = Arrays.asList(LoanTypeEnum.BANKLOAN.getValue(), LoanTypeEnum.BANKSLOAN.getValue());
        } else if (isECLoan()) {
            comboItemValues = Arrays.asList(LoanTypeEnum.LINKLEND.getValue(), LoanTypeEnum.ENTRUSTLOAN.getValue());
        }
        if (comboItemValues.size() > 0) {
            TmcViewInputHelper.resetComboItems(comboItemValues, "loantype", getView());
        }
    }

    // 初始化债权人类型的下拉框值
    private void initCreditorTypeCombo() {
        // Unlike the loan type combo, the two groups add up: a form configured for both shows all
        // six creditor types. The current value is read first and reapplied quietly after the
        // items are reset.
        String creditType = (String) getModel().getValue("creditortype");
        List<String> comboItemValues = new ArrayList<>();
        // 根据不同的业务类型，决定下拉框不同的值
        if (isBankLoan()) {
            comboItemValues.addAll(Arrays.asList(
                    CreditorTypeEnum.BANK.getValue(),
                    CreditorTypeEnum.FINORG.getValue(),
                    CreditorTypeEnum.SETTLECENTER.getValue()
            ));
        }
        if (isECLoan()) {
            comboItemValues.addAll(Arrays.asList(
                    CreditorTypeEnum.INNERUNIT.getValue(),
                    CreditorTypeEnum.CUSTOM.getValue(),
                    CreditorTypeEnum.OTHER.getValue()));
        }
        if (comboItemValues.size() > 0) {
            TmcViewInputHelper.resetComboItems(comboItemValues, "creditortype", getView());
        }
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "creditortype", creditType);
    }

    // 设置委托客户的过滤条件
    private void clientOrgF7Evt(BeforeF7SelectEvent evt) {
        // Appends to the list's existing filters rather than replacing them.
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        // 过滤金融组织类型是银行或财务公司的机构
        sp.getListFilterParameter().getQFilters()
                .add(new QFilter("finorgtype.type",
                        QCP.in,
                        new String[]{FinOrgTypeEnum.BANK.getValue(), FinOrgTypeEnum.FINCOMP.getValue()}));
    }

    /**
     * 账户根据融资主体和币种进行过滤
     *
     * @param evt
     */
    private void accountBankF7Evt(BeforeF7SelectEvent evt) {
        // Builds the account lookup filter. The investment contract's accountbank and the loan
        // contract's loaneracctbank lookups stay unfiltered. The org field is "org", or
        // "creditorg" for investment contracts. The lookup is cancelled with a tip when that org
        // is empty, unless isSetCreditorByAccount lets the account itself set the creditor or org.
        String key = evt.getProperty().getName();
        if("cim_invest_contract".equals(getModel().getDataEntityType().getName()) && key.equals("accountbank")){
            return;
        }
        if("cfm_loancontractbill".equals(getModel().getDataEntityType().getName()) && key.equals("loaneracctbank")){
            return;
        }
        // 账户使用组织字段
        String acctUseOrg = "org";
        if ("cim_invest_contract".equals(getModel().getDataEntityType().getName())) {
            acctUseOrg="creditorg";
        }
        DynamicObject company = (DynamicObject) getModel().getValue(acctUseOrg);
        if (!isSetCreditorByAccount(key) && EmptyUtil.isEmpty(company)) {
            evt.setCancel(true);
            getView().showTipNotification(String.format(ResManager.loadKDString("请先选择%s。", "ContractBaseEdit_04", "tmc-cfm-formplugin", new Object[0]),
                    CfmBillCommonHelper.getPropLocalDisplayName(getView(), acctUseOrg)));
            return;
        }
        QFilter accQF = getBankAcctFilter(company);
        String creditorType = (String) getModel().getValue("creditortype");
        // 获取融资币种字段
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        // Settlement-center creditors may only pick accounts with acctclassify "I" and need a
        // currency first; for example, an empty currency cancels the lookup with an error. All
        // other creditor types exclude those accounts.
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            accQF.and(new QFilter("acctclassify", QCP.equals, "I"));
            if (EmptyUtil.isEmpty(currency)) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择币种。", "ContractBaseEdit_02", "tmc-cfm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            accQF.and(new QFilter("currency.fbasedataid", QCP.equals, currency.getPkValue()));
        } else {
            accQF.and(new QFilter("acctclassify", QCP.not_equals, "I"));
        }
        // With a currency set, accounts must have an enabled currency. Except on
        // cfm_loancontract_bl_l, one of the account's currencies must also equal the contract
        // currency.
        if (EmptyUtil.isNoEmpty(currency)) {
            accQF.and(new QFilter("currency.fbasedataid.enable", QCP.equals, '1'));
            // 非银行借款合同表单，账户币种须包含合同币种
            if(!"cfm_loancontract_bl_l".equals(getView().getFormShowParameter().getFormId())){
                accQF.and(new QFilter("currency.fbasedataid.id", QCP.equals, currency.getPkValue()));
            }
        }
        // This filter is appended to the list's filters, unlike the product and model lookups,
        // which replace them.
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        sp.getListFilterParameter().getQFilters().add(accQF);
    }

    // 账户状态为正常的过滤条件
    private QFilter getBankAcctFilter(DynamicObject fundOrg) {
        return new QFilter("acctstatus", QCP.equals, BankAcctStatusEnum.NORMAL.getValue());
    }

    /**
     * Rebuilds repayment-way items. Five ways are always offered, and debx, debj and dbdx are
     * added only for non-SOFR rates when the interest type is empty or floating or an interest
     * rate is set. Example: a fixed type with no rate yet gets five items, and a stored debx is
     * cleared quietly. The data-changed flag is cleared at the end.
     */
    private void initPayWayComb() {
        BigDecimal interestRate = (BigDecimal) getModel().getValue("interestrate");
        ComboEdit rePaymentWayComb = this.getControl("repaymentway");
        if(EmptyUtil.isEmpty(rePaymentWayComb)){
            return;
        }
        List<String> comboItemValues = new ArrayList<>(10);
        comboItemValues.add(RepaymentWayEnum.bqhblsbq.getValue());
        comboItemValues.add(RepaymentWayEnum.dqhblsbq.getValue());
        comboItemValues.add(RepaymentWayEnum.bqhbdqhx.getValue());
        comboItemValues.add(RepaymentWayEnum.dqhbdqhx.getValue());
        comboItemValues.add(RepaymentWayEnum.zdyhk.getValue());
        // 利率类型
        String interestType = (String) this.getModel().getValue("interesttype");
        // 非sofr利率，且利率类型为空、浮动利率或已有利率时，才可选等额、等本类还款方式
        if (!LoanBillFormHelper.isSofr(this.getModel()) && (EmptyUtil.isEmpty(interestType) || InterestTypeEnum.isFloat(interestType) || EmptyUtil.isNoEmpty(interestRate))) {
            comboItemValues.add(RepaymentWayEnum.debx.getValue());
            comboItemValues.add(RepaymentWayEnum.debj.getValue());
            comboItemValues.add(RepaymentWayEnum.dbdx.getValue());
        }
        TmcViewInputHelper.resetComboItems(comboItemValues, "repaymentway", getView());
        String repayWay = (String) getModel().getValue("repaymentway");
        if(!comboItemValues.contains(repayWay)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "repaymentway", null);
        }
        this.getModel().setDataChanged(false);
    }

    private void orgChgEvt() {
        // The account filter depends on the org, so an account picked for the old org is cleared.
        getModel().setValue("accountbank", null);
    }

    private void finproductChgEvt(PropertyChangedArgs e) {
        DynamicObject newProduct = (DynamicObject) e.getChangeSet()[0].getNewValue();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 由申请确认生成的合同不处理
        if (customParams.containsKey("confirm")) {
            return;
        }
        DynamicObject productFactoty = (DynamicObject) getModel().getValue("productfactory");
        // 若融资模型与融资产品不匹配，清空融资模型
        if (EmptyUtil.isNoEmpty(productFactoty)) {
            DynamicObject finproduct = productFactoty.getDynamicObject("finproduct");
            if (EmptyUtil.isNoEmpty(finproduct) && (EmptyUtil.isEmpty(newProduct) || !finproduct.getPkValue().equals(newProduct.getPkValue()))) {
                // Clearing the model through setValue runs productFactoryChgEvt, which restores
                // the default flags in productFactoryCleared.
                getModel().setValue("productfactory", null);
            }
        }
    }

    // 重新设置融资产品的过滤条件
    private void finproductF7Evt(BeforeF7SelectEvent evt) {
        // getFinProductF7QF may cancel the event when loantype is empty, so the cancel check comes
        // after it. The filter replaces the list filter; a null filter (ifm_loancontractbill)
        // leaves the list as designed.
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        QFilter specQF = getFinProductF7QF(evt);
        if (evt.isCancel()) {
            return;
        }
        if (specQF != null) {
            sp.getListFilterParameter().setFilter(specQF);
        }
    }

    /**
     * Example: loantype LOAN on cfm_loancontractbill gives finsource not equal to "bond" and
     * isfinancelease "0". Bond loan types get finsource "bond". Lease entities skip the
     * isfinancelease condition. Confirmed-application contracts are further limited to the product
     * of their financing model.
     */
    private QFilter getFinProductF7QF(BeforeF7SelectEvent evt) {
        QFilter qFilter = null;
        Object loanType = this.getModel().getValue("loantype");
        if (EmptyUtil.isEmpty(loanType)) {
            evt.setCancel(true);
            IDataEntityProperty loanTypeProp = this.getModel().getProperty("loantype");
            LocaleString loanTypePropDislayName = loanTypeProp.getDisplayName();
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("请先选择%s。", "ContractBaseEdit_04", "tmc-cfm-formplugin", new Object[0]), loanTypePropDislayName.toString()));
            return null;
        }
        String entityName = this.getModel().getDataEntityType().getName();
        if("ifm_loancontractbill".equals(entityName)){
            return qFilter;
        }
        if (BizTypeEnum.BOND.getValue().equals(loanType)) {
            qFilter = new QFilter("finsource", QCP.equals, "bond");
        } else {
            qFilter = new QFilter("finsource", QCP.not_equals, "bond");
        }
        if(!entityName.equals("fl_leasecontractbill") && !entityName.equals("fl_leasecontractbill_init")){
            qFilter.and("isfinancelease", QCP.equals, "0");
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 若是由申请产生的合同，融资产品需要根据融资模型过滤
        if (customParams.containsKey("confirm")) {
            DynamicObject pf = (DynamicObject) getModel().getValue("productfactory");
            if (pf != null) {
                DynamicObject finproduct = pf.getDynamicObject("finproduct");
                if (finproduct != null) {
                    qFilter.and(new QFilter("id", QCP.equals, finproduct.getLong("id")));
                }
            }
        }
        return qFilter;
    }

    /**
     * Filters financing models by biztype equal to loantype. Outside investment contracts, a
     * chosen product limits the list to models of that product or models with product 0. Example:
     * product 5 gives biztype = loantype and (finproduct = 5 or finproduct = 0). The result
     * replaces the list filter.
     */
    private void productFactoryF7Evt(BeforeF7SelectEvent evt) {
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        String entityTypeName = this.getModel().getDataEntityType().getName();
        String loantype = (String) this.getModel().getValue("loantype");
        if (EmptyUtil.isEmpty(loantype)) {
            evt.setCancel(true);
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("请先选择%s。", "ContractBaseEdit_04", "tmc-cfm-formplugin", new Object[0]),
                            CfmBillCommonHelper.getPropLocalDisplayName(this.getView(), "loantype")));
            return;
        }
        DynamicObject finproduct = (DynamicObject) this.getModel().getValue("finproduct");
        QFilter qf = new QFilter("biztype", "=", loantype);
        if(!"cim_invest_contract".equals(entityTypeName) && EmptyUtil.isNoEmpty(finproduct)){
            QFilter fpQFilter = new QFilter("finproduct", "=", finproduct.getPkValue())
                    .or("finproduct", "=", 0);
            qf.and(fpQFilter);
        }
        String applyNo = (String) getModel().getValue("lenderapplyno");
        // Application-linked contracts only see models whose rate type matches. When a repayment
        // way is set, the model's repayment mode must match or be blank (" " or "").
        if(EmptyUtil.isNotEmpty(applyNo)){
            String rateType = (String) getModel().getValue("interesttype");
            String repayWay = (String) getModel().getValue("repaymentway");
            QFilter rateQF = new QFilter("ratetype", "=", rateType);
            if(EmptyUtil.isNotEmpty(repayWay)){
                rateQF.and(new QFilter("repaymentmode", "=", repayWay)
                        .or("repaymentmode", "=", " ")
                        .or("repaymentmode", "=", ""));
            }
            qf.and(rateQF);
        }
        // Bond plans narrow by bond type: fixedratebond allows FIXED or AGREE rate types,
        // floatratebond allows only FLOAT, and any other bond type adds no condition.
        if (BizTypeEnum.BOND.getValue().equals(loantype)) {
            // 按债券类型过滤利率类型
            String bondtype = (String) this.getModel().getValue("bondtype");
            if ("fixedratebond".equals(bondtype)) {
                qf.and(new QFilter("ratetype", "in", new String[]{InterestTypeEnum.FIXED.getValue(), InterestTypeEnum.AGREE.getValue()}));
            }
            if ("floatratebond".equals(bondtype)) {
                qf.and(new QFilter("ratetype", "=", InterestTypeEnum.FLOAT.getValue()));
            }
        }
        logger.info("融资模型的过滤条件qf={}", qf.toString());
        sp.getListFilterParameter().setFilter(qf);
    }

    /**
     * 债券类型修改事件
     *
     * @param e
     */
    private void bondtypeChgEvt(PropertyChangedArgs e) {
        // 清空融资模型
        this.getModel().setValue("productfactory", null);
        // The model is cleared for every bond type change. Only sync-draw contracts also set the
        // interest type: floatratebond gives FLOAT and any other value gives FIXED, which then
        // runs interestTypeChgEvt.
        Boolean isSyncDraw = (Boolean) getModel().getValue("issyncdraw");
        if (!isSyncDraw) {
            return;
        }
        String bondType = (String) e.getChangeSet()[0].getNewValue();
        if (BondTypeEnum.FLOATRATEBOND.getValue().equals(bondType)) {
            this.getModel().setValue("interesttype", InterestTypeEnum.FLOAT.getValue());
        } else {
            // 利率类型为：固定利率
            this.getModel().setValue("interesttype", InterestTypeEnum.FIXED.getValue());
        }
    }

    /**
     * 贷款类型修改事件
     */
    private void loanTypeChgEvt() {
        // 贷款类型改变，清空融资产品、融资模型
        this.getModel().setValue("finproduct", null);
        // Both fields are cleared through setValue so their own handlers run. clientorg is
        // required only for the ENTRUST loan type and optional for all others.
        this.getModel().setValue("productfactory", null);
        // 处理委托客户是否必填
        String loanType = (String) this.getModel().getValue("loantype");
        if (BizTypeEnum.ENTRUST.getValue().equals(loanType)) {
            TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"clientorg"});
        } else {
            TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"clientorg"});
        }
    }

    /**
     * 融资模型修改事件
     */
    private void productFactoryChgEvt() {
        // 融资模型为空时，恢复相关字段默认值
        IDataModel model = getModel();
        // A cleared model restores the default flags and the SOFR state. A chosen model is
        // reloaded by pk so that every attribute read below is present, then its settings are
        // copied into the contract. Most copies use setValue, so each copied field's handler also
        // runs.
        DynamicObject pf = (DynamicObject) model.getValue("productfactory");
        if (pf == null) {
            productFactoryCleared();
            productFactorySofrChgEvt();
            return;
        }
        pf = TmcDataServiceHelper.loadSingle(pf.getPkValue(), pf.getDynamicObjectType().getName());
        DynamicObject finProduct = pf.getDynamicObject("finproduct");
        if (EmptyUtil.isNoEmpty(finProduct)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), model, "finproduct", finProduct);
        }
        model.setValue("drawway", pf.get("drawway"));
        model.setValue("iscandefer", pf.get("iscandefer"));
        // The model's iscallint must be non-null, because it is unboxed in the conditions below.
        Boolean iscalInt = (Boolean) pf.get("iscallint");
        model.setValue("iscallint", pf.get("iscallint"));
        model.setValue("iscycleloan", pf.get("iscycleloan"));
        String bizType = (String) model.getValue("loantype");
        if (!BizTypeEnum.isBond(bizType)) {
            String applyNo = (String) model.getValue("lenderapplyno");
            // 计息时，根据融资模型的值带出利率相关字段
            if (iscalInt) {
                // Application-linked contracts keep the interest type and repayment way taken from
                // the application; every other rate setting still comes from the model.
                if(EmptyUtil.isEmpty(applyNo)){
                    model.setValue("interesttype", pf.get("ratetype"));
                    model.setValue("repaymentway", pf.get("repaymentmode"));
                }
                String rateAdjustMethod = pf.getString("rateadjustmethod");
                model.setValue("rateadjuststyle", rateAdjustMethod);
                // rateresetdays is copied only for cycle or after-interest adjustment styles, so
                // other styles keep whatever value they had.
                if (RateAdjustStyleEnum.isCycle(rateAdjustMethod) || RateAdjustStyleEnum.isAfterint(rateAdjustMethod)) {
                    model.setValue("rateresetdays", pf.getInt("rateresetdays"));
                }
                model.setValue("rateadjustcycletype", pf.getString("rateresetcycle"));
                model.setValue("rateadjustcycle", pf.getString("rateresetcycleday"));
            } else {
                if(EmptyUtil.isEmpty(applyNo)){
                    model.setValue("interesttype", null);
                    model.setValue("repaymentway", pf.get("repaymentmode"));
                }
                model.setValue("rateadjuststyle", null);
                model.setValue("basis", null);
            }
        }
        // Basis, calculation method and settle mode come from the model only when it is
        // interest-bearing. For non-bond contracts without interest, basis was already cleared
        // above.
        if (iscalInt) {
            model.setValue("intcalmethod", pf.get("intcalmethod"));
            model.setValue("basis", pf.get("basis"));
            model.setValue("settleintmode", pf.get("settleintmode"));
        }
        // 带出sofr、复利及日期调整规则
        getModel().setValue("issofrrate", pf.get("issofrrate"));
        getModel().setValue("iscallcompint", pf.get("iscallcompint"));
        model.setValue("payintadjustrule", pf.getString("payintadjustrule"));
        model.setValue("rateresetadjustrule", pf.getString("rateresetadjustrule"));
        // The currency is defaulted before the SOFR step, and the SOFR step ends by rebuilding the
        // repayment combo.
        setDefCCYAfterProdFactoryChanged();
        productFactorySofrChgEvt();

    }

    /**
     * 根据币种设置规则设置融资币种
     */
    private void setDefCCYAfterProdFactoryChanged() {
        // Skipped for application-linked contracts so the application's currency stands. The
        // no-currency and base-currency rules take the base currency of the bill's main org, which
        // must be set or the pk read fails. The assign rule takes the first currency listed on the
        // model.
        DynamicObject pf = (DynamicObject) getModel().getValue("productfactory");
        // 若是申请产生合同，则不进行融资币种的自动填充
        String applyNo = (String) this.getModel().getValue("lenderapplyno");
        if(EmptyUtil.isNoEmpty(applyNo)){
            return;
        }
        if (pf != null) {
            String currencyRule = pf.getString("currencyrule");
            if (ProductFactoryCcyRuleEnum.isNoCurrency(currencyRule) || ProductFactoryCcyRuleEnum.isBaseCurrency(currencyRule)) {
                String mainOrgProp = BillMainOrgHelper.getFundBillMainOrgProp(getModel().getDataEntityType());
                DynamicObject company = (DynamicObject) getModel().getValue(mainOrgProp);
                DynamicObject currency = TmcBusinessBaseHelper.getCasBaseCurrency((Long) company.getPkValue());
                getModel().setValue("currency", currency);
            } else if (ProductFactoryCcyRuleEnum.isAssignCurrency(currencyRule)) {
                DynamicObjectCollection multCurrency = pf.getDynamicObjectCollection("currency");
                if (EmptyUtil.isNoEmpty(multCurrency)) {
                    getModel().setValue("currency", multCurrency.get(0).getDynamicObject("fbasedataid").getPkValue());
                }
            }
        }
    }

    /**
     * 融资模型被清空时,一些字段赋默认值
     */
    private void productFactoryCleared() {
        // Defaults for a contract without a model: interest-bearing and deferrable, with SOFR and
        // compound interest off.
        getModel().setValue("iscallint", true);
        getModel().setValue("iscandefer", true);
        getModel().setValue("issofrrate", false);
        getModel().setValue("iscallcompint", false);
        setDefCCYAfterProdFactoryChanged();
    }

    private void rateadjuststyleChgEvt() {
        String loanType = (String) this.getModel().getValue("loantype");
        // Bond contracts keep their adjustment-style flags as they are.
        if (BizTypeEnum.BOND.getValue().equals(loanType)) {
            return;
        }
        registerMustInputByAdustStyle();
    }

    /**
     * 期限修改事件
     */
    private void termChgEvt() {
        // An invalid term clears the end date quietly. A valid term gives the end date as term
        // added to the start date, then adjusted on the work calendar by the model's
        // loanexpireadjustrule (no_adjust without a model). That rule must name an
        // AdjustMethodEnum constant, or valueOf throws. The end date is written without events so
        // endDateChgEvt does not rebuild the term from the adjusted date.
        String term = (String) getModel().getValue("term");
        // 验证期限格式
        if (!TermHelper.isRightFormat(getModel(), getView(), term)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "enddate", null);
        } else {
            Date startDate = (Date) getModel().getValue("startdate");
            if (term == null || startDate == null) {
                return;
            }
            DynamicObject productFactory = (DynamicObject) getModel().getValue("productfactory");
            Date endDate = TermHelper.getDateByBaseDate4ymd(term, startDate);
            String loanExpireRule = AdjustMethodEnum.no_adjust.getValue();
            if(EmptyUtil.isNoEmpty(productFactory)){
                loanExpireRule = productFactory.getString("loanexpireadjustrule");
            }
            endDate = TermHelper.callAdjustSettleDate((DynamicObjectCollection) getModel().getValue("workcalendar"), endDate, AdjustMethodEnum.valueOf(loanExpireRule));
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "enddate", endDate);
            // 若关联放款单创建,则给同步期限和到期日赋值
            Boolean isSyncDraw = (Boolean) getModel().getValue("issyncdraw");
            // For sync-draw contracts, syncterm and expiredate are seeded only while empty, so
            // values the user typed are kept. syncterm is set only on forms that have that
            // control.
            if (isSyncDraw) {
                // 只有当表单有同步期限字段时才赋值
                if ((this.getView().getControl("syncterm") != null) && EmptyUtil.isEmpty(getModel().getValue("syncterm"))) {
                    getModel().setValue("syncterm", term);
                }
                Date expiredate = (Date) getModel().getValue("expiredate");
                if (EmptyUtil.isNoEmpty(endDate) && EmptyUtil.isEmpty(expiredate)) {
                    getModel().setValue("expiredate", endDate);
                }
            }
        }
    }

    /**
     * 结束日期修改事件
     */
    private void endDateChgEvt() {
        // 根据起始日期和到期日期计算期限
        Date startDate = (Date) getModel().getValue("startdate");
        // Rebuilds the term from both dates, or clears it when either is missing. It is written
        // without events so termChgEvt does not move the end date again.
        Date endDate = (Date) getModel().getValue("enddate");
        if (startDate == null || endDate == null) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "term", null);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "term", DateUtils.getDiff_ymd(startDate, endDate));
        }
        Boolean isSyncDraw = (Boolean) getModel().getValue("issyncdraw");
        Date expiredate = (Date) getModel().getValue("expiredate");
        // 关联创建且同步到期日为空时，取合同到期日
        if (isSyncDraw && EmptyUtil.isNoEmpty(endDate) && EmptyUtil.isEmpty(expiredate)) {
            getModel().setValue("expiredate", endDate);
        }
    }

    /**
     * 起始日期修改事件
     */
    private void startDateChgEvt() {
        // Seeds the sync draw date quietly and the interest start date through setValue, each only
        // while empty. The setValue runs calSyncTerm for the new interest start date.
        Date startDate = (Date) getModel().getValue("startdate");
        Boolean isSyncDraw = (Boolean) getModel().getValue("issyncdraw");
        IDataModel model = getModel();
        // 若关联放款单创建,则给同步放款日期赋值
        if (isSyncDraw && EmptyUtil.isNoEmpty(startDate)) {
            Date syncdrawdate = (Date) getModel().getValue("syncdrawdate");
            if (EmptyUtil.isEmpty(syncdrawdate)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), model, "syncdrawdate", startDate);
            }
            Date startintdate = (Date) getModel().getValue("startintdate");
            if (EmptyUtil.isEmpty(startintdate)) {
                getModel().setValue("startintdate", startDate);
            }
        }
    }

    /**
     * 还本方式变更事件
     */
    private void repaymentwayChgEvt() {
        // 债券类型未关联创建时不处理
        String loanType = (String) this.getModel().getValue("loantype");
        // Bonds without sync draw keep their plans and flags on a repayment-way change.
        if (BizTypeEnum.BOND.getValue().equals(loanType)) {
            Boolean isSyncDraw = (Boolean) getModel().getValue("issyncdraw");
            if (!isSyncDraw) {
                return;
            }
        }
        // 还款方式发生变化后，还本计划和提前结息计划都需要重新设置
        getModel().setValue("interestsettledplan", null);
        getModel().setValue("stageplan", null);
        registerMustInputByRepaymentway();
        setSettleIntModeByRepayWay();
    }

    /**
     * Sets a default settle mode from the repayment way. Example: dqhbdqhx gives gdpljx, whose
     * handler then makes interestsettledplan required, and debx gives lsbq. zdyhk or an empty way
     * leaves the settle mode unchanged.
     */
    private void setSettleIntModeByRepayWay() {
        String repayWay = (String) getModel().getValue("repaymentway");

        // 按还款方式默认结息方式，用户仍可修改
        // 利随本清结息方式对应的还款方式
        Set<String> repayWayLSBQ = new HashSet<>(5);
        repayWayLSBQ.add(RepaymentWayEnum.bqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debx.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debj.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dbdx.getValue());

        // 固定频率结息方式对应的还款方式
        Set<String> repayWayFIX = new HashSet<>(2);
        repayWayFIX.add(RepaymentWayEnum.dqhbdqhx.getValue());
        repayWayFIX.add(RepaymentWayEnum.bqhbdqhx.getValue());
        if (repayWayLSBQ.contains(repayWay)) {
            getModel().setValue("settleintmode", SettleIntModeEnum.lsbq.getValue());
        } else if (repayWayFIX.contains(repayWay)) {
            getModel().setValue("settleintmode", SettleIntModeEnum.gdpljx.getValue());
        }
    }


    /**
     * 根据还款方式处理还本计划、提前结息计划的必录性
     */
    private void registerMustInputByRepaymentway() {
        // Makes stageplan required for debx, debj and dbdx, and interestsettledplan required when
        // the settle mode is gdpljx. On sync-draw forms, setSyncDrawMustInput may later overwrite
        // both flags with its own rules.
        String repayWay = (String) getModel().getValue("repaymentway");
        // 还款方式为等额等本类时，还本计划必录
        Set<String> repayWaysShowStageplan = new HashSet<>(5);
        repayWaysShowStageplan.add(RepaymentWayEnum.debx.getValue());
        repayWaysShowStageplan.add(RepaymentWayEnum.debj.getValue());
        repayWaysShowStageplan.add(RepaymentWayEnum.dbdx.getValue());
        TmcViewInputHelper.registerMustInput(getView(), repayWaysShowStageplan.contains(repayWay), new String[]{"stageplan"});
        // 结息方式为固定频率结息时，提前结息计划必录
        String settleMode = (String) getModel().getValue("settleintmode");
        boolean isGdpljx = SettleIntModeEnum.gdpljx.getValue().equals(settleMode);
        TmcViewInputHelper.registerMustInput(getView(), isGdpljx, new String[]{"interestsettledplan"});
    }

    /**
     * 利率类型修改事件
     */
    private void interestTypeChgEvt() {
        // SOFR and compound interest are switched off quietly for every type change. Bonds stop
        // there. Otherwise, when a model is set, rate fields from the old type are cleared; the
        // required flags and repayment combo then follow the new type.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "issofrrate", false);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "iscallcompint", false);
        String loanType = (String) getModel().getValue("loantype");
        if(BizTypeEnum.BOND.getValue().equals(loanType)){
            return;
        }

        DynamicObject pfDO = (DynamicObject)getModel().getValue("productfactory");
        if(!EmptyUtil.isEmpty(pfDO)) {
            resetIntRateRelatedValue();
        }
        registerMustInputByInterestType();
        initPayWayComb();
    }

    /** 
     * 根据利率类型必录 
     */
    private void registerMustInputByInterestType() {
        // Fixed or agreed rates require only the initial rate. Floating rates require the
        // reference rate, sign, float points and adjustment style. Any other or empty type leaves
        // these flags as they were. Adjustment-cycle flags are always updated last.
        String intRateType = (String) getModel().getValue("interesttype");
        if (InterestTypeEnum.FIXED.getValue().equals(intRateType) || InterestTypeEnum.AGREE.getValue().equals(intRateType)) {
            TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"startinterestrate"});
            TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"referencerate", "ratesign", "ratefloatpoint", "rateadjuststyle"});

        } else if (InterestTypeEnum.FLOAT.getValue().equals(intRateType)) {
            // 浮动利率时参考利率相关字段必录
            TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"referencerate", "ratesign", "ratefloatpoint", "rateadjuststyle"});
            TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"startinterestrate"});
        }
        registerMustInputByAdustStyle();
    }

    /**
     * 浮动利率且利率调整方式为周期调整时，利率调整周期必录
     */
    private void registerMustInputByAdustStyle() {
        // Cycle type and cycle are required only for floating rates with a cycle adjustment style;
        // any other combination makes both optional.
        String intRateType = (String) getModel().getValue("interesttype");
        String adjustStyle = (String) getModel().getValue("rateadjuststyle");
        boolean isRateCycle = RateAdjustStyleEnum.isCycle(adjustStyle) && InterestTypeEnum.FLOAT.getValue().equals(intRateType);
        TmcViewInputHelper.registerMustInput(getView(), isRateCycle, new String[]{"rateadjustcycletype", "rateadjustcycle"});
    }

    /**
     * Each field is cleared through setValue, so the handlers for startinterestrate and
     * referencerate run in turn.
     */
    private void resetIntRateRelatedValue() {
        getModel().setValue("startinterestrate", null);
        getModel().setValue("referencerate", null);
        getModel().setValue("ratefloatpoint", null);
        getModel().setValue("rateadjustcycle", null);
        getModel().setValue("interestsettledplan", null);
        getModel().setValue("floatingratio", null);
        getModel().setValue("basis", null);
    }

    /**
     * Checks the saved bill rather than the form model, loading only the fields the checks need. A
     * zero undrawn amount cancels the draw, but the plan check still runs afterwards and may add
     * its own message.
     */
    private void beforeDoDraw(BeforeDoOperationEventArgs evtArgs) {
        Object contractId = getModel().getDataEntity().getPkValue();
        DynamicObject contract = TmcDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill", String.join(",",
                "billno",
                "isnofixedterm",
                "loantype",
                "datasource",
                "billstatus",
                "contractstatus",
                "confirmstatus",
                "notdrawamount",
                "e_drawstate",
                "drawdownplan_entry"));
        AbstractBizResource biz2Resource = new BizResourceFactory().getBizResource(contract.getString("datasource"));
        if (!validateStatus(contract, biz2Resource)) {
            evtArgs.setCancel(true);
            return;
        }
        // 可放款金额为0的合同不允许放款
        BigDecimal noDrawAmount = contract.getBigDecimal("notdrawamount");
        if (noDrawAmount.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().showTipNotification(biz2Resource.getCbNotDrawamount());
            evtArgs.setCancel(true);
        }
        // 按计划放款时校验放款计划
        LoanBillFormHelper.validateIsDrawByPlan(contract, evtArgs, this.getView());
    }

    /**
     * After the shared status checks, ExtendHelper returns a pair of allowed flag and message; a
     * false flag shows the message and cancels the extend.
     */
    private void beforeDoExtend(BeforeDoOperationEventArgs evtArgs) {
        Object contractId = getModel().getDataEntity().getPkValue();
        DynamicObject contract = TmcDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill", String.join(",",
                "billno",
                "isnofixedterm",
                "loantype",
                "datasource",
                "billstatus",
                "contractstatus",
                "productfactory", // 融资模型，用于展期校验
                "confirmstatus",
                "notdrawamount"));
        AbstractBizResource biz2Resource = new BizResourceFactory().getBizResource(contract.getString("datasource"));

        if (!validateStatus(contract, biz2Resource)) {
            evtArgs.setCancel(true);
            return;
        }

        // 展期可行性校验
        Pair<Boolean, String> result = ExtendHelper.isExtendAllowed(contract);
        if (!result.getLeft()) {
            getView().showTipNotification(result.getRight());
            evtArgs.setCancel(true);
        }
    }

    /**
     * Looks up a creditor or debtor by exact name in the table that fits its type. BANK, FINORG
     * and SETTLECENTER use bd_finorginfo, INNERUNIT uses bos_org, and CUSTOM uses bd_bizpartner.
     * Example: type OTHER makes no lookup and sets id 0; CUSTOM with an unknown name cancels the
     * import with a message.
     */
    private void setCreditDebtorId(ImportDataEventArgs e, String type, String idProp, String textProp, String textVal) {
        // 按名称匹配对应类型的基础资料，类型为其他时不匹配
        QFilter baseDataQF = new QFilter("name", QCP.equals, textVal);
        Long idPropVal = 0L;
        DynamicObject baseDataDO = null;

        if (CreditorTypeEnum.BANK.getValue().equals(type)
                || CreditorTypeEnum.FINORG.getValue().equals(type)
                || CreditorTypeEnum.SETTLECENTER.getValue().equals(type)) {
            baseDataDO = TmcDataServiceHelper.loadSingleFromCache("bd_finorginfo", baseDataQF.toArray());
        } else if (CreditorTypeEnum.INNERUNIT.getValue().equals(type)) {
            baseDataDO = TmcDataServiceHelper.loadSingleFromCache("bos_org", baseDataQF.toArray());
        } else if (CreditorTypeEnum.CUSTOM.getValue().equals(type)) {
            baseDataDO = TmcDataServiceHelper.loadSingleFromCache("bd_bizpartner", baseDataQF.toArray());
        }

        if (baseDataDO == null && !CreditorTypeEnum.OTHER.getValue().equals(type)) {
            e.setCancel(true);
            e.addCancelMessage(0, 0,
                    String.format(ResManager.loadKDString("找不到匹配%1$s %2$s 的基础资料数据。", "ContractBaseEdit_0", "tmc-cfm-formplugin", new Object[0]),
                            CfmBillCommonHelper.getPropLocalDisplayName(this.getView(), textProp), textVal)
            );
            return;
        }
        if (baseDataDO != null) {
            idPropVal = baseDataDO.getLong("id");
        }
        getModel().setValue(idProp, idPropVal);

    }

    /**
     * 设置贸易融资信息
     */
    private void setTradefinEntrsInfo(ImportDataEventArgs e, DynamicObjectCollection tradefinEntrs) {
        // Splits the related bill numbers by relation type, loads IL rows from lc_arrival and EL
        // rows from lc_present, and fills the rows. Any row without a match cancels the whole
        // import with all messages joined.
        Map<String, DynamicObject> ilBillMap = new HashMap<>(4);
        Map<String, DynamicObject> elBillMap = new HashMap<>(4);
        Set<String> ilBillNo = tradefinEntrs.stream().filter(o -> RelationTypeEnum.IL.getValue().equals(o.getString("e_tf_relationtype")))
                .map(o -> o.getString("e_tf_relatebillno")).collect(Collectors.toSet());
        Set<String> elBillNo = tradefinEntrs.stream().filter(o -> RelationTypeEnum.EL.getValue().equals(o.getString("e_tf_relationtype")))
                .map(o -> o.getString("e_tf_relatebillno")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(ilBillNo)) {
            ilBillMap = findBills(ilBillNo, "lc_arrival", ilBillMap);
        }
        if (EmptyUtil.isNoEmpty(elBillNo)) {
            elBillMap = findBills(elBillNo, "lc_present", elBillMap);
        }
        // 设置关联信息
        StringBuilder errorMesssage = setRelationBillNoInfos(tradefinEntrs, ilBillMap, elBillMap);
        // 有错误信息时，提示用户后取消导入
        if (errorMesssage != null && errorMesssage.length() > 0) {
            e.setCancel(true);
            e.addCancelMessage(0, 0, errorMesssage.toString());
            return;
        }
    }

    /**
     * 通过关联单据号查询单据
     */
    private Map<String, DynamicObject> findBills(Set<String> billNo, String billType, Map<String, DynamicObject> map) {
        // Adds the org-specific condition for the bill type before loading. When the same bill
        // number appears twice, the first loaded bill is kept. When nothing loads, the passed-in
        // map is returned unchanged.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        QFilter qFilter = new QFilter("billno", QCP.in, billNo.toArray(new String[0]));
        //信用证到证
        if ("lc_arrival".equals(billType)) {
            qFilter.and(CfmContractBillHelper.getLcArrivalQfilter(org));
        }
        //开证
        else if ("lc_present".equals(billType)) {
            qFilter.and(CfmContractBillHelper.getLcPresentQfilter(org));
        }
        DynamicObject[] bills = TmcDataServiceHelper.load(billType, "id,billno,org,benefiterother,endpaydate,todoamount,arrivalcurrency", new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(bills)) {
            map = Arrays.stream(bills).collect(Collectors.toMap(o -> o.getString("billno"), o -> o, (k1, k2) -> k1));
        }
        return map;
    }

    /**
     * 设置关联单据号
     */
    private StringBuilder setRelationBillNoInfos(DynamicObjectCollection tradefinEntrs, Map<String, DynamicObject> ilBillMap, Map<String, DynamicObject> elBillMap) {
        // Changes rows in place. For IL rows the letter is the bill org's name and the beneficiary
        // is benefiterother; EL rows are the reverse. Rows with other relation types are left
        // untouched. Each unmatched number adds one message line, separated by newlines.
        StringBuilder errorMessage = new StringBuilder();
        for (DynamicObject tradefinEntr : tradefinEntrs) {
            String etfRelationType = tradefinEntr.getString("e_tf_relationtype");
            // 关联类型：到证、开证
            if (RelationTypeEnum.IL.getValue().equals(etfRelationType) || RelationTypeEnum.EL.getValue().equals(etfRelationType)) {
                String etfRelateBillNo = tradefinEntr.getString("e_tf_relatebillno");
                DynamicObject bill = RelationTypeEnum.IL.getValue().equals(etfRelationType) ? ilBillMap.get(etfRelateBillNo) : elBillMap.get(etfRelateBillNo);
                if (EmptyUtil.isNoEmpty(bill)) {
                    // 开证人：到证时取单据组织名称，否则取受益人其他
                    String letter = RelationTypeEnum.IL.getValue().equals(etfRelationType) ? bill.getDynamicObject("org").getString("name") : bill.getString("benefiterother");
                    // 受益人：开证时取单据组织名称，否则取受益人其他
                    String beneficiaryer = RelationTypeEnum.EL.getValue().equals(etfRelationType) ? bill.getDynamicObject("org").getString("name") : bill.getString("benefiterother");
                    tradefinEntr.set("e_tf_letter", letter);
                    tradefinEntr.set("e_tf_beneficiary", beneficiaryer);
                    // 截止日期=流程单据.付款结束日;
                    tradefinEntr.set("e_tf_expiredate", bill.getDate("endpaydate"));
                    tradefinEntr.set("e_tf_unpaidamount", bill.getBigDecimal("todoamount"));
                    // 描述归为空
                    tradefinEntr.set("e_tf_description", null);
                    // 币种：流程单.到证币种
                    tradefinEntr.set("e_tf_currency", bill.getDynamicObject("arrivalcurrency"));
                    tradefinEntr.set("e_tf_relatebillid", bill.getPkValue());
                } else {
                    if (errorMessage != null && errorMessage.length() > 0) {
                        errorMessage.append("\n");
                    }
                    errorMessage.append(String.format(ResManager.loadKDString("导入的融贸分录的关联单据号%1$s找不到对应的单据或者不满足条件。",
                            "ContractBaseEdit_22", "tmc-cfm-formplugin", new Object[0]), etfRelateBillNo));
                }

            }
        }
        return errorMessage;
    }

    /**
     * 设置sofr利率的情形,利率方式固定写为加,且不能修改
     */
    private void productFactorySofrChgEvt() {
        // 利率类型选中sofr时,利率方式固定为加
        if (LoanBillFormHelper.isSofr(getModel())) {
            // SOFR rates fix the sign to ADD and lock the field; leaving SOFR unlocks it. The
            // repayment combo is rebuilt because SOFR removes the debx, debj and dbdx options.
            getModel().setValue("ratesign", RateSignEnum.ADD.getValue());
        }
        this.getView().setEnable(!LoanBillFormHelper.isSofr(getModel()), new String[]{"ratesign"});
        initPayWayComb();
    }

    /**
     * 设置合同利率
     */
    private void setContractInterestRate() {
        // Only floating rates are derived. Writing startinterestrate through setValue runs its
        // handler, which copies the rate into interestrate.
        String interestType = (String) getModel().getValue("interesttype");
        // 只有利率类型为：浮动利率时生效
        if (!InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
            return;
        }
        getModel().setValue("startinterestrate", getRate());
    }

    /**
     * 根据基准利率、上浮点计算利率
     */
    private BigDecimal getRate() {
        // Example: reference rate 3.45, float point 50, sign SUBTRACT gives 50/100 = 0.500000
        // negated, so the result is 2.95. With no point or no sign the reference rate is returned
        // unchanged. A missing reference rate, start date or market quote gives zero.
        DynamicObject referenceRate = (DynamicObject) getModel().getValue("referencerate");
        Date startDate = (Date) getModel().getValue("startdate");
        BigDecimal rateFloatPoint = (BigDecimal) getModel().getValue("ratefloatpoint");
        String rateSign = (String) getModel().getValue("ratesign");
        if (EmptyUtil.isNoEmpty(referenceRate) && EmptyUtil.isNoEmpty(startDate)) {
            // 按利率重定天数前推取参考利率的日期
            if (!EmptyUtil.isEmpty(getModel().getValue("rateresetdays"))) {
                // The quote date is moved by rateresetdays through DateUtils.getLastDay before the
                // market lookup.
                Integer rateResetDays =(Integer) getModel().getValue("rateresetdays");
                startDate = DateUtils.getLastDay(startDate, rateResetDays);
            }
            BigDecimal rate = MarketDataServiceHelper.referRate(referenceRate.getString("number"), startDate, false);
            // 未取到参考利率时按0处理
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

    private void setInterestRate() {
        // Copies the initial rate into the current actual rate through setValue, so the
        // interestrate handler refreshes the repayment combo.
        getModel().setValue("interestrate", getModel().getValue("startinterestrate"));
    }


    /**
     * For sync-draw contracts the expiry date must be strictly after the draw date, or the issue
     * date (syncbizdate) for bond datasources. Example: expiry on the same day as the draw date
     * cancels the save. A missing date on either side skips the check.
     */
    private void checkExpireDate(BeforeDoOperationEventArgs args) {
        // 保存校验：若关联生成放款，到期日须晚于发行日或放款日
        String dataSource = (String) getModel().getValue("datasource");
        Date bizDate = (Date) getModel().getValue("syncdrawdate");
        if (DataSourceEnum.isBond(dataSource)) {
            bizDate = (Date) getModel().getValue("syncbizdate");
        }
        Date expireDate = (Date) getModel().getValue("expiredate");
        boolean isSyncDraw = (Boolean) getModel().getValue("issyncdraw");
        if (isSyncDraw && bizDate != null && expireDate != null && expireDate.compareTo(bizDate) <= 0) {
            if (DataSourceEnum.isBond(dataSource)) {
                getView().showErrorNotification(ResManager.loadKDString("到期日期应晚于发行日期，请重新选择。", "LoanBillEdit_20", "tmc-cfm-formplugin", new Object[0]));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("到期日期应晚于放款日期，请重新选择。", "LoanBillEdit_21", "tmc-cfm-formplugin", new Object[0]));
            }
            args.setCancel(true);
        }
    }

    /**
     * Finished contracts and bonds keep their stored latest rate. The current entity is wrapped in
     * a one-element collection so the list provider's batch methods can be reused. They gather
     * float adjustments, fixed rates from extensions and adjustments, and reference quotes, then
     * combine them. A null result leaves latestrate unchanged.
     */
    public void setLatestRate() {
        IDataModel model = getModel();
        if (ContractStatusEnum.DONE.getValue().equals(model.getValue("contractstatus"))
          || LoanTypeEnum.isBond((String) getModel().getValue("loantype"))) {
            return;
        }
        // 仅计算当前单据的最新利率
        ContractListDataProvider contractListDataProvider = new ContractListDataProvider();
        DynamicObject dataEntity = model.getDataEntity();
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        // Only entities that have a latestrate property get the calculation.
        boolean isDynCalNewRateVal = properties.containsKey("latestrate");
        DynamicObjectCollection thisPageListDatas = new DynamicObjectCollection();
        thisPageListDatas.add(dataEntity);
        if (isDynCalNewRateVal) {
            Map<Long, ReferenceRateCalBean> floatRateAdjustIdMap = contractListDataProvider.getFloatRateAdjustIdMapByContractId(thisPageListDatas, properties);
            Map<Long, BigDecimal> idFixedRateMap = contractListDataProvider.getFixRateByExtendAndAdjust(thisPageListDatas);
            Map<String, Map<Date, BigDecimal>> referRateDataMapTmp = contractListDataProvider.getLatestReferRateNum(floatRateAdjustIdMap);
            BigDecimal latestRate = contractListDataProvider.getLatestRate(dataEntity, properties, idFixedRateMap, referRateDataMapTmp, floatRateAdjustIdMap);
            if (null != latestRate) {
                model.setValue("latestrate", latestRate);
            }
        }
    }

    /**
     * 计息方法修改事件
     *
     * @param isChgEvt
     */
    private void intcalMethodChgEvt(boolean isChgEvt) {
        // Forms without a basis control are skipped. The items depend on the calculation method
        // and bill status. The first item is chosen on a real change or for an unsaved bill (pk
        // 0); a saved draft rebinding with isChgEvt false keeps its basis. The pk must be
        // non-null, because it is unboxed.
        String intcalMethod = (String) this.getModel().getValue("intcalmethod");
        String billStatus = (String) this.getModel().getValue("billstatus");

        ComboEdit basis = this.getControl("basis");
        if (basis == null) {
            return;
        }
        List<ComboItem> comboItems = IntcalMethodChgHelper.getBasisComboItem(intcalMethod, billStatus);
        basis.setComboItems(comboItems);
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        if (EmptyUtil.isNoEmpty(comboItems) && (isChgEvt || (pkValue.longValue() == 0L))) {
            this.getModel().setValue("basis", comboItems.get(0).getValue());
        }
    }

    /**
     * 关联创建修改事件
     *
     * @param isBindData
     */
    private void syncdrawChangedEvent(boolean isBindData) {
        // Only the listed forms support sync draw; on any other form the flag has no effect here.
        // issyncdraw must be non-null.
        Boolean isSyncDraw = (Boolean) getModel().getValue("issyncdraw");
        // 支持关联创建放款的表单
        String formId = getView().getFormShowParameter().getFormId();
        switch (formId) {
            case "cfm_loancontract_bl_l":
            case "cfm_loancontract_ic_l":
            case "cim_invest_contract":
            case "ifm_loancontractbill":
            case "fl_leasecontractbill":
            case "fl_leasecontractbill_init":
                fillOrClearSyncDrawInfo(isSyncDraw, isBindData);
                break;
            default:
                break;
        }
    }

    /**
     * 填充或清空关联放款单所需的字段
     * @param isSyncDraw
     */
    private void fillOrClearSyncDrawInfo(boolean isSyncDraw,boolean isBindData){
        // Fills the sync fields from the contract for new bills, and for edited bills on a real
        // change. Rebinding a fl_leasecontractbill created from an application also refills them.
        // Example: rebinding another edited bill keeps its stored sync values. Setting expiredate
        // through setValue runs calSyncTerm.
        IDataModel model =getModel();
        if (isSyncDraw) {
            OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();//操作状态
            // 新增时，或编辑状态下非绑定数据、融资租赁合同由申请创建时，用合同信息填充同步放款信息
            if (operationStatus == OperationStatus.ADDNEW ||
                    (operationStatus == OperationStatus.EDIT && (!isBindData
                            || (isBindData && "fl_leasecontractbill".equals(getModel().getDataEntityType().getName())
                            && EmptyUtil.isNoEmpty(getModel().getValue("lenderapplyno")))))) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "syncdrawcurrency", model.getValue("currency"));
                BigDecimal amount = (BigDecimal) model.getValue("amount");
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "syncdrawamount", amount);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "syncdrawdate", model.getValue("startdate"));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "startintdate", model.getValue("startdate"));
                getModel().setValue("expiredate", model.getValue("enddate"));
                setSlbankEntryLoanamt(true);
            }
            TmcViewInputHelper.registerMustInput(this.getView(), true, "syncdrawcurrency", "syncdrawamount", "syncdrawdate", "startintdate", "expiredate");
            // 银团贷款合同的同步额度非必录
            TmcViewInputHelper.registerMustInput(this.getView(), !LoanTypeEnum.isBanksLoan((String) getModel().getValue("loantype")), "synccreditlimit");
            showSyncCreditLimit(isBindData);
            setSyncDrawMustInput();
            setSyncDrawFloatRate();
            if (this.getView().getControl("syncterm") != null) {
                TmcViewInputHelper.registerMustInput(this.getView(), true, "syncterm");
            }
        } else {
            disableSyncDrawEvt();
            setSlbankEntryLoanamt(false);
        }
    }


    /**
     * 关联创建时设置银团贷款明细同步金额
     *
     * @param isSync
     */
    private void setSlbankEntryLoanamt(boolean isSync) {
        // Copies each row's share amount into its loan amount when syncing and sets zero when not;
        // rows with an empty share are skipped. Example: a share of 300 gives a loan amount of
        // 300, or 0 once sync draw is switched off.
        int entryRowCount = this.getModel().getEntryRowCount("banksyndicate_entry");
        if (entryRowCount == 0) {
            return;
        }
        for (int i = 0; i < entryRowCount; i++) {
            BigDecimal shareAmt = (BigDecimal) this.getModel().getValue("e_shareamount", i);
            if (EmptyUtil.isEmpty(shareAmt)) {
                continue;
            }
            this.getModel().setValue("e_loanamount", isSync ? shareAmt : BigDecimal.ZERO, i);
        }
        this.getView().updateView("banksyndicate_entry");
    }

    /**
     * 同步额度是否显示
     *
     * @param isBindata
     */
    private void showSyncCreditLimit(boolean isBindata) {
        // Outside data binding the old limit is cleared first. The rest applies only to sync-draw
        // forms and not to banks loans. A model with iscreditlimit requires the limit unless
        // isloancommit is set, and isloancommit hides the field. Without a model the field is
        // shown and optional.
        IDataModel model = getModel();
        // 非绑定数据时清空同步额度
        if (!isBindata) {
            getModel().setValue("synccreditlimit", null);
        }
        // 按融资模型的授信配置处理同步额度，融资模型未选择时默认显示
        if (!validSyncDrawAndForm()) {
            return;
        }
        DynamicObject productFactory = (DynamicObject) model.getValue("productfactory");
        String loanType = (String) model.getValue("loantype");
        boolean isBanksLoan = LoanTypeEnum.isBanksLoan(loanType);
        if (isBanksLoan) {
            return;
        }
        if (EmptyUtil.isNoEmpty(productFactory)) {
            boolean isLoanCon = productFactory.getBoolean("isloancommit");
            if (productFactory.getBoolean("iscreditlimit")) {
                TmcViewInputHelper.registerMustInput(this.getView(), !isLoanCon, "synccreditlimit");
            } else {
                TmcViewInputHelper.registerMustInput(this.getView(), false, "synccreditlimit");
            }
            if (isLoanCon) {
                this.getView().setVisible(false, "synccreditlimit");
            }
        } else {
            this.getView().setVisible(true, "synccreditlimit");
            TmcViewInputHelper.registerMustInput(this.getView(), false, "synccreditlimit");
        }
    }

    /**
     * 根据还款方式处理还本计划、提前结息计划的必录性
     */
    private void setSyncDrawMustInput() {
        // Example: zdyhk with gdpljx requires interestsettledplan, and dqhblsbq requires only
        // stageplan. Because it sets the same flags as registerMustInputByRepaymentway, whichever
        // runs later decides.
        if (!validSyncDrawAndForm()) {
            return;
        }
        String repaymentWay = (String) getModel().getValue("repaymentway");
        RepaymentWayEnum repayWayEnum = RepaymentWayEnum.getByValue(repaymentWay);
        String settleIntMode = (String) getModel().getValue("settleintmode");

        // 提前结息分录的录入性
        boolean interestSettledPlanMustInput = repayWayEnum == RepaymentWayEnum.bqhbdqhx
                || repayWayEnum == RepaymentWayEnum.dqhbdqhx
                || (repayWayEnum == RepaymentWayEnum.zdyhk && SettleIntModeEnum.gdpljx.getValue().equals(settleIntMode));
        // 还本计划分录的录入性
        boolean stagePlanMustInput = repayWayEnum == RepaymentWayEnum.dqhblsbq
                || repayWayEnum == RepaymentWayEnum.dqhbdqhx
                || repayWayEnum == RepaymentWayEnum.debx
                || repayWayEnum == RepaymentWayEnum.debj
                || repayWayEnum == RepaymentWayEnum.dbdx;
        TmcViewInputHelper.registerMustInput(getView(), interestSettledPlanMustInput, "interestsettledplan");
        TmcViewInputHelper.registerMustInput(getView(), stagePlanMustInput, "stageplan");
    }

    /**
     * Reloads the bill to read issyncdraw as saved and tells the user which bill is generated
     * next; the message depends on the form id. A pk of null or 0 means nothing was saved.
     */
    private void afterAuditOperation(AfterDoOperationEventArgs args) {
        if (args.getOperationResult().isSuccess()) {
            Long pkValue = (Long) getModel().getDataEntity().getPkValue();
            if (pkValue == null || pkValue == 0L) {
                return;
            }
            DynamicObject dataFromDB = TmcDataServiceHelper.loadSingle(pkValue, getModel().getDataEntityType().getName());
            if (dataFromDB.getBoolean("issyncdraw")) {
                String formId = getView().getFormShowParameter().getFormId();
                if ("cfm_loancontract_bo".equals(formId)) {
                    getView().showTipNotification(ResManager.loadKDString("债券发行计划审核完成后，系统将同步生成债券发行单，请关注。", "ContractBaseEdit_09", "tmc-cfm-formplugin", new Object[0]));
                } else if ("cfm_loancontract_bl_l".equals(formId) || "cfm_loancontract_ic_l".equals(formId)) {
                    getView().showTipNotification(ResManager.loadKDString("合同审核确认完成后，系统将同步生成提款单，请关注。", "ContractBaseEdit_08", "tmc-cfm-formplugin", new Object[0]));
                } else if ("cim_invest_contract".equals(formId) || "ifm_loancontractbill".equals(formId)) {
                    getView().showTipNotification(ResManager.loadKDString("合同审核确认完成后，系统将同步生成放款单，请关注。", "ContractBaseEdit_13", "tmc-cfm-formplugin", new Object[0]));
                }
            }
        }
    }

    private void settlementChangeEvent() {
        String settleMode = (String) getModel().getValue("settleintmode");
        // Only the gdpljx settle mode requires interestsettledplan; any other mode makes it
        // optional.
        boolean isGdpljx = SettleIntModeEnum.gdpljx.getValue().equals(settleMode);
        TmcViewInputHelper.registerMustInput(getView(), isGdpljx, "interestsettledplan");
    }

    /**
     * Uses the same form list as syncdrawChangedEvent; the two lists must stay in step. issyncdraw
     * must be non-null.
     */
    private boolean validSyncDrawAndForm() {
        Boolean isSyncDraw = (Boolean) getModel().getValue("issyncdraw");
        // 支持关联创建放款的表单
        String formId = getView().getFormShowParameter().getFormId();

        List<String> enableFormList = new ArrayList<>();
        enableFormList.add("cfm_loancontract_bl_l");
        enableFormList.add("cfm_loancontract_ic_l");
        enableFormList.add("cim_invest_contract");
        enableFormList.add("ifm_loancontractbill");
        enableFormList.add("fl_leasecontractbill");
        enableFormList.add("fl_leasecontractbill_init");
        if (enableFormList.contains(formId) && isSyncDraw) {
            return true;
        }
        return false;
    }

    /**
     * 设置同步放款的浮动利率字段
     * 利率类型为浮动利率且调整方式为周期调整时，首次利率确定日必录
     */
    private void setSyncDrawFloatRate() {
        // Makes rateadjustdate required on sync-draw forms for floating rates with the CYCLE
        // style, and optional otherwise.
        if (!validSyncDrawAndForm()) {
            return;
        }
        String interestType = (String) this.getModel().getValue("interesttype");
        String adjustStyle = (String) this.getModel().getValue("rateadjuststyle");
        if (RateAdjustStyleEnum.CYCLE.getValue().equals(adjustStyle) && InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
            TmcViewInputHelper.registerMustInput(this.getView(), true, "rateadjustdate");
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), false, "rateadjustdate");
        }
    }

    /**
     * 取消关联创建时清空放款相关信息
     */
    private void disableSyncDrawEvt() {
        // Clears the sync fields without events so no sync handler runs for them. synccreditlimit
        // goes through setValue only when it is set. All sync-related required flags are then
        // dropped.
        IDataModel model = this.getModel();
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), model, "syncdrawcurrency", "syncdrawamount", "syncdrawdate", "startintdate", "expiredate", "irr", "fixedrepayamount");
        if (!EmptyUtil.isEmpty(getModel().getValue("synccreditlimit"))) {
            getModel().setValue("synccreditlimit", null);
        }
        if (this.getView().getControl("syncterm") != null) {
            TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), model, "syncterm");
        }
        // 取消关联创建时，提前结息计划和还本计划非必录
        TmcViewInputHelper.registerMustInput(this.getView(), false, "interestsettledplan", "stageplan");
        TmcViewInputHelper.registerMustInput(this.getView(), false, "syncdrawcurrency", "syncdrawamount", "syncdrawdate", "startintdate", "expiredate", "synccreditlimit");
        if (this.getView().getControl("syncterm") != null) {
            TmcViewInputHelper.registerMustInput(this.getView(), false, "syncterm");
        }
        TmcViewInputHelper.registerMustInput(this.getView(), false, "rateadjustdate");
    }

    /**
     * 合同还款之前触发、校验规则
     *
     * @param evtArgs
     */
    private void beforeRepay(BeforeDoOperationEventArgs evtArgs) {
        //校验还款币种是否和放款单币种一致
        validateDiffCurrency(evtArgs);
        //校验存在未处理完结的合同变更申请单
        validateContractApply(evtArgs);
    }

    /**
     * 存在未处理完结的合同变更申请单
     *
     * @param evtArgs
     */
    private void validateContractApply(BeforeDoOperationEventArgs evtArgs) {
        //存在申请中或处理中的合同变更申请单时不允许还款
        QFilter qFilter = new QFilter("loancontractbill", "=", this.getModel().getDataEntity().getPkValue());
        // Change applications in APPLYING or HANDING status block repayment. Lease contracts get
        // their own message.
        qFilter.and("bizstatus", QCP.in, new String[]{ApplyBizStatusEnum.APPLYING.getValue(), ApplyBizStatusEnum.HANDING.getValue()});
        boolean exists = QueryServiceHelper.exists("cfm_contract_apply", qFilter.toArray());
        if(exists){
            String entityName = this.getModel().getDataEntityType().getName();
            String tipMsg = CfmFormResourceEnum.ContractBaseEdit_20.loadKDString();
            if("fl_leasecontractbill".equals(entityName)){
                tipMsg = CfmFormResourceEnum.ContractBaseEdit_21.loadKDString();
            }
            this.getView().showTipNotification(tipMsg);
            evtArgs.setCancel(true);
        }
    }

    /**
     * 合同下存在币种与合同币种不一致的已审核放款单时，不允许发起还款
     *
     * @param evtArgs
     */
    private void validateDiffCurrency(BeforeDoOperationEventArgs evtArgs) {
        // The contract currency must be set, because its pk is read. Any audited loan bill on this
        // contract in another currency blocks repayment, with a message chosen by datasource.
        DynamicObject currency = (DynamicObject)(this.getModel().getValue("currency"));
        QFilter qFilter = new QFilter("loancontractbill", "=", this.getModel().getDataEntity().getPkValue());
        qFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
        qFilter.and(new QFilter("currency", QCP.not_equals, currency.getPkValue()));

        boolean exists = TmcDataServiceHelper.exists("cfm_loanbill", qFilter.toArray());
        if (exists) {
            String dataSource = this.getModel().getDataEntity().getString("datasource");
            AbstractBizResource biz2Resource = new BizResourceFactory().getBizResource(dataSource);
            this.getView().showTipNotification(biz2Resource.getDiffCurrencyRepayMsg());
            evtArgs.setCancel(true);
        }
    }

    /**
     * 来源为投资的内部借款合同不允许调整利率
     *
     * @param args
     */
    private void checkContract(BeforeDoOperationEventArgs args) {
        String billFormId = this.getView().getFormShowParameter().getFormId();
        String dataSource = (String) this.getModel().getValue("datasource");
        AbstractBizResource biz2Resource = new BizResourceFactory().getBizResource(dataSource);
        // Only cfm_loancontract_ic_l bills with the INVEST datasource are blocked from rate
        // adjustment.
        if ("cfm_loancontract_ic_l".equals(billFormId) && DataSourceEnum.INVEST.getValue().equals(dataSource)) {
            this.getView().showTipNotification(biz2Resource.checkContractBillsAdjustOp());
            args.setCancel(true);
        }
    }

    private void copyDataByProduct() {
        // Reapplies the model's flags to the copy. Entities other than cfm_loancontract_bo also
        // get the repayment mode, and interest-bearing models copy their rate settings. Each
        // setValue runs the matching change handler.
        DynamicObject pfDO = (DynamicObject)this.getModel().getValue("productfactory");
        if (EmptyUtil.isNoEmpty(pfDO)) {
            Boolean isCalInterest = pfDO.getBoolean("iscallint");
            getModel().setValue("iscallint", isCalInterest);

            getModel().setValue("iscandefer", pfDO.getBoolean("iscandefer"));
            getModel().setValue("iscycleloan", pfDO.get("iscycleloan"));

            if(!"cfm_loancontract_bo".equals(getModel().getDataEntityType().getName())) {
                getModel().setValue("repaymentway", pfDO.getString("repaymentmode"));
                if (pfDO.getBoolean("iscallint")) {
                    getModel().setValue("interesttype", pfDO.getString("ratetype"));
                    getModel().setValue("basis", pfDO.getString("basis"));
                    getModel().setValue("settleintmode", pfDO.getString("settleintmode"));
                    getModel().setValue("rateadjuststyle", pfDO.getString("rateadjustmethod"));
                    getModel().setValue("rateadjustcycletype", pfDO.getString("rateresetcycle"));
                    getModel().setValue("rateadjustcycle", pfDO.getString("rateresetcycleday"));
                    getModel().setValue("payintadjustrule", pfDO.getString("payintadjustrule"));
                    getModel().setValue("rateresetadjustrule", pfDO.getString("rateresetadjustrule"));
                    getModel().setValue("intcalmethod", pfDO.getString("intcalmethod"));
                    getModel().setValue("issofrrate", pfDO.getString("issofrrate"));
                    getModel().setValue("iscallcompint", pfDO.getString("iscallcompint"));
                }
            }
        }
    }

    private List<DynamicObject> queryLoanBillGcBills() {
        // Builds guarantee rows for the contract. It takes submitted or audited loan bills with a
        // credit limit. From the guarantees on those limits, it keeps each bill's guarantee-use
        // rows whose contract also guarantees the bill's own limit, and merges them per contract
        // and creditor. An empty result means no rows are appended.
        List<DynamicObject> gcBills = new ArrayList<>();
        Object id = getModel().getValue("id");
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill",
                "id,creditlimit",
                new QFilter("loancontractbill", QCP.equals, id)
                        .and("billstatus", QCP.in, new String[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()})
                        .and("creditlimit", QCP.is_notnull, null)
                        .toArray());
        // For banks loans the bills are replaced by credit-use records of the syndicate rows'
        // credit limits. sourcebillid is aliased to id so the later steps read both kinds of rows
        // the same way.
        if (LoanTypeEnum.isBanksLoan((String) getModel().getValue("loantype"))) {
            // 银团合同按银团分录的授信额度查询授信占用
            loanBills = LoanBillRepository.getBanksCreditByContractId((Long) id);
            Set<Object> loanBillIds = loanBills.stream().map(o -> o.get("id")).filter(r -> EmptyUtil.isNoEmpty((Long) r)).collect(Collectors.toSet());
            Set<Object> creditLimitIds = loanBills.stream().map(o -> o.get("banksyndicate_entry.e_bankcreditlimit")).filter(r -> EmptyUtil.isNoEmpty((Long) r)).collect(Collectors.toSet());
            loanBills = QueryServiceHelper.query("cfm_credituse",
                    "sourcebillid as id,creditlimit",
                    new QFilter("sourcebillid", QCP.in, loanBillIds)
                            .and("creditlimit", QCP.in, creditLimitIds)
                            .and("billstatus", QCP.in, new String[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()})
                            .toArray());
        }
        if (EmptyUtil.isNoEmpty(loanBills)) {
            Set<Object> creditLimitIds = loanBills.stream().map(o -> o.get("creditlimit")).filter(r -> EmptyUtil.isNoEmpty((Long) r)).collect(Collectors.toSet());
            if (EmptyUtil.isEmpty(creditLimitIds)) {
                return gcBills;
            }
            DynamicObjectCollection creditLimitGcBills = QueryServiceHelper.query(
                    "gm_guaranteeuse", String.join(",", GCProps),
                    new QFilter("gsrcbillid", QCP.in, creditLimitIds).toArray());
            if (EmptyUtil.isNoEmpty(creditLimitGcBills)) {
                Map<Object, List<DynamicObject>> creditLimitGcBillMap = creditLimitGcBills.stream().collect(Collectors.groupingBy(o -> o.get("gsrcbillid")));
                QFilter filter = null;
                for (DynamicObject loanBill : loanBills) {
                    Object loanBillId = loanBill.get("id");
                    Object creditLimitId = loanBill.get("creditlimit");
                    List<DynamicObject> GcBills = creditLimitGcBillMap.get(creditLimitId);
                    if (EmptyUtil.isEmpty(GcBills)) {
                        continue;
                    }
                    // Each loan bill adds the condition of its own source id and the guarantee
                    // contracts found on its credit limit. The conditions are joined with or into
                    // one query.
                    QFilter appendFilter = new QFilter("gsrcbillid", "=", loanBillId)
                            .and("gcontract", QCP.in, GcBills.stream().map(o -> o.get("gcontract")).collect(Collectors.toSet()));
                    if (filter == null) {
                        filter = appendFilter;
                    } else {
                        filter.or(appendFilter);
                    }
                }
                // 查询借款单下担保合同分录
                DynamicObjectCollection loanBillGcBills = QueryServiceHelper.query(
                        "gm_guaranteeuse", String.join(",", GCProps),
                        new QFilter[]{filter},
                        "createtime asc");
                // 最终的担保合同明细分录按担保合同Id+债权人类型+债权人的维度去重
                Map<String, DynamicObject> guaranteeContractMap = new HashMap<>(loanBillGcBills.size());
                for (DynamicObject loanBillGcBill : loanBillGcBills) {
                    Long gContractId = loanBillGcBill.getLong("gcontract");
                    String creditorType = loanBillGcBill.getString("gcreditortype");
                    Long creditor = loanBillGcBill.getLong("gcreditor");

                    BigDecimal curAmount = loanBillGcBill.getBigDecimal("gamount");
                    BigDecimal curRatio = loanBillGcBill.getBigDecimal("gratio");
                    // Merge example: rows of amount 100 at ratio 50 and amount 60 at ratio 30 each
                    // back a business amount of 200. The merged row has amount 160 and ratio
                    // 160*100/400 = 40.000000.
                    BigDecimal curBizAmount = curRatio.signum() == 0 ? BigDecimal.ZERO : curAmount
                            .multiply(Constants.ONE_HUNDRED)
                            .divide(curRatio, 6, RoundingMode.HALF_UP);
                    DynamicObject guaranteeContract = guaranteeContractMap.get(gContractId + creditorType + creditor);
                    // 如果已有的担保合同中存在，则金额累计，比例重算
                    if (guaranteeContract != null) {
                        BigDecimal lastAmount = guaranteeContract.getBigDecimal("gamount");
                        BigDecimal lastRatio = guaranteeContract.getBigDecimal("gratio");
                        BigDecimal lastBizAmount = lastRatio.signum() == 0 ? BigDecimal.ZERO : lastAmount
                                .multiply(Constants.ONE_HUNDRED)
                                .divide(lastRatio, 6, RoundingMode.HALF_UP);
                        loanBillGcBill.set("gamount", curAmount.add(lastAmount));
                        loanBillGcBill.set("gratio", curBizAmount.add(lastBizAmount).signum() == 0 ? BigDecimal.ZERO : curAmount.add(lastAmount)
                                .multiply(Constants.ONE_HUNDRED)
                                .divide(curBizAmount.add(lastBizAmount), 6, RoundingMode.HALF_UP));
                    }
                    // The later row, in createtime order, replaces the earlier one in the map, so
                    // its other fields win. The key is the contract id, creditor type and creditor
                    // joined as text.
                    guaranteeContractMap.put(gContractId + creditorType + creditor, loanBillGcBill);
                }
                gcBills.addAll(guaranteeContractMap.values());
            }
        }
        return gcBills;
    }

    /**
     * Appends one entry_gcontract row per merged guarantee and does not remove existing rows.
     * Values are written without events, then credit guarantee info is set and the data-changed
     * flag is cleared so that loading does not count as an edit.
     */
    private void appendLoanBillGcBills(List<DynamicObject> loanBillGcBills) {
        if (EmptyUtil.isNoEmpty(loanBillGcBills)) {
            for (DynamicObject gcBIll : loanBillGcBills) {
                int index = this.getModel().createNewEntryRow("entry_gcontract");
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gcontract", gcBIll.get("gcontract"), index);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gratio", gcBIll.get("gratio"), index);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", gcBIll.getBigDecimal("gamount"), index);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gexchrate", gcBIll.get("gexchrate"), index);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gcomment", gcBIll.get("gcomment"), index);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gcontractamount", gcBIll.get("gcontract.amount"), index);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gcontractcurrency", gcBIll.get("gcontract.currency"), index);
                // Example: ratio 0 gives RELIEVED. A non-zero debt balance on a contract that is
                // not closed gives GUARANTEEING, and every other case gives SETTLED.
                if (gcBIll.getBigDecimal("gratio").compareTo(BigDecimal.ZERO) == 0) {
                    // 使用比例为0，状态置为已解除
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gstatus", GuaUseStatusEnum.RELIEVED.getValue(), index);
                } else if (gcBIll.getBigDecimal("gdebtbalance").compareTo(BigDecimal.ZERO) != 0
                        && !LoanContractStatusEnum.isClosed((String) this.getModel().getValue("contractstatus"))) {
                    // 还有余额
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gstatus", GuaUseStatusEnum.GUARANTEEING.getValue(), index);
                } else {
                    // 已结清
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gstatus", GuaUseStatusEnum.SETTLED.getValue(), index);
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gcreditortype", gcBIll.get("gcreditortype"), index);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gcreditor", gcBIll.get("gcreditor"), index);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gcreditortext", gcBIll.get("gcreditortext"), index);
            }
            // 加完明细分录后，设置授信担保信息
            GuaranteeEntryHelper.setCreditGuarantee(this.getModel());
            getView().updateView("entry_gcontract");
            getModel().setDataChanged(false);
        }
    }

    /**
     * Forms without a syncterm control are skipped. The term is rebuilt from the interest start
     * and expiry dates only when both are set, and written without events so calExprieDate does
     * not run.
     */
    private void calSyncTerm() {
        if (this.getView().getControl("syncterm") == null) {
            return;
        }
        Date expireDate = (Date) getModel().getValue("expiredate");
        Date bizDate = (Date) getModel().getValue("startintdate");
        if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(expireDate)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "syncterm", DateUtils.getDiff_ymd(bizDate, expireDate));
        }
    }

    /**
     * Derives expiredate by adding syncterm to startintdate. It is written without events so
     * calSyncTerm does not rewrite the term.
     */
    protected void calExprieDate() {
        Date bizDate = (Date) getModel().getValue("startintdate");
        String term = (String) getModel().getValue("syncterm");
        if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(term)) {
            Date expireDate = TermHelper.getDateByBaseDate4ymd(term, bizDate);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", expireDate);
        }
    }

    /**
     * 账户变更时，带出融资主体或债权人
     */
    private void acctBankChgEvt() {
        // On ifm_loancontractbill an empty org is filled from the account's opening org. On
        // cfm_loancontract_bl_l, when neither creditorg nor textcreditor is set, creditor and
        // textcreditor come from the account's bank. Both writes avoid events.
        String formId = getView().getFormShowParameter().getFormId();
        DynamicObject accountBank = (DynamicObject) getModel().getValue("accountbank");
        if (!EmptyUtil.isEmpty(accountBank)) {
            // 融资主体为空时，带出融资主体
            if ("ifm_loancontractbill".equals(getModel().getDataEntityType().getName())) {
                DynamicObject company = (DynamicObject) getModel().getValue("org");
                if (EmptyUtil.isEmpty(company)) {
                    DynamicObject openOrg = accountBank.getDynamicObject("openorg");
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "org", openOrg);
                }
            }

            if ("cfm_loancontract_bl_l".equals(formId)) {
                DynamicObject creditOrg = (DynamicObject) getModel().getValue("creditorg");
                String creditText = (String) getModel().getValue("textcreditor");
                // 债权人为空时，按账户开户行带出债权人
                if (EmptyUtil.isEmpty(creditOrg) && EmptyUtil.isEmpty(creditText)) {
                    DynamicObject bank = accountBank.getDynamicObject("bank");
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "creditor", bank.getLong("id"));
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "textcreditor", bank.getString("name"));
                }
            }
        }
    }

    /**
     * 是否由账户带出债权人或融资主体
     *
     * @param key
     * @return
     */
    private boolean isSetCreditorByAccount(String key) {
        // Allows the account lookup without an org first. This holds for accountbank on
        // ifm_loancontractbill, and for accountbank on cfm_loancontract_bl_l with a
        // settlement-center or bank creditor, since acctBankChgEvt fills the org or creditor from
        // the account.
        String formId = getView().getFormShowParameter().getFormId();
        if("ifm_loancontractbill".equals(getModel().getDataEntityType().getName()) && key.equals("accountbank")){
            return true;
        }
        String creditorType = (String) getModel().getValue("creditortype");
        if ("cfm_loancontract_bl_l".equals(formId) && key.equals("accountbank")
                && (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType) || CreditorTypeEnum.BANK.getValue().equals(creditorType))) {
            return true;
        }
        return false;
    }

    /**
     * sofr利率下，首次利率确定日不能大于合同开始日且须为工作日
     */
    private void validateFirstRateAdjustDate(BeforeFieldPostBackEvent e, String key, String value) {
        // Applies only to SOFR rates. The first rate-fix date may not be after the contract start
        // date; the same day passes. The work-day check runs only when a work calendar is set.
        // Each failure cancels the post and restores the shown value.
        if (!LoanBillFormHelper.isSofr(getModel())) {
            return;
        }
        // 首次利率确定日不能大于合同开始日期
        String timeFormStr = ((DateEdit) this.getControl("rateadjustdate")).getFormatString();
        Date rateAdjustDate = DateUtils.stringToDate(value, timeFormStr);
        Date startDate = (Date) getModel().getValue("startdate");
        if (EmptyUtil.isNoEmpty(startDate) && rateAdjustDate.compareTo(startDate) > 0) {
            e.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("在sofr利率情况下,首次利率确定日不能大于合同开始日。", "ContractBaseEdit_01", "tmc-cfm-formplugin", new Object[0]));
            getView().updateView(key);
            return;
        }
        // 首次利率确定日必须是工作日
        DynamicObjectCollection workCalendar = (DynamicObjectCollection) getModel().getValue("workcalendar");
        if (EmptyUtil.isEmpty(workCalendar)) {
            return;
        }
        if (!WorkCalendarHelper.isWorkDay(workCalendar, rateAdjustDate)) {
            e.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("在sofr利率情况下,首次利率确定日必须是工作日,请重新选择。", "ContractBaseEdit_12", "tmc-cfm-formplugin", new Object[0]));
            getView().updateView(key);
        }
    }

    /**
     * 合同单引入申请单，需要校验申请单状态、业务状态，重要核心字段与申请信息是否一致
     *
     * @param e
     */
    private void validateImportData(ImportDataEventArgs e) {
        // Collects every error first, then cancels once with all messages. With an application
        // number, the application must exist, be audited and have a not-handled business status,
        // and each mapped field must match. The special props are skipped when their imported
        // value is empty.
        List<String> errorMsg = new ArrayList<>(16);
        // 只能导入暂存状态的
        String billStatus = (String) getModel().getValue("billstatus");
        if (!BillStatusEnum.isSave(billStatus)) {
            errorMsg.add(ResManager.loadKDString("只能导入暂存状态的合同单据。", "ContractBaseEdit_19", "tmc-cfm-formplugin", new Object[0]));
        }

        String entityName = getModel().getDataEntityType().getName();
        String creditorType = (String) getModel().getValue("creditortype");
        if(!Objects.equals("ifm_loancontractbill", entityName)
                 && Objects.equals(creditorType, CreditorTypeEnum.SETTLECENTER.getValue())){
            errorMsg.add(ResManager.loadKDString("债权人类型为结算中心，不允许通过模板导入。", "ContractBaseEdit_15", "tmc-cfm-formplugin", new Object[0]));
        }
        // 校验融资申请
        String lenderApplyNo = (String) getModel().getValue("lenderapplyno");
        if (EmptyUtil.isNoEmpty(lenderApplyNo)) {
            String field = "id,company,loantype,finproduct,creditortype,creditor,textcreditor,currency,amount,billstatus,businessstatus";
            DynamicObject loanApplyBill = TmcDataServiceHelper.loadSingleFromCache("cfm_loan_apply", field, new QFilter("billno", "=", lenderApplyNo).toArray());
            if (null == loanApplyBill) {
                errorMsg.add(ResManager.loadKDString("融资申请单据不存在。", "ContractBaseEdit_14", "tmc-cfm-formplugin", new Object[0]));
            } else {
                if (!BillStatusEnum.isAudit(loanApplyBill.getString("billstatus"))) {
                    errorMsg.add(ResManager.loadKDString("融资申请的单据状态不等于已审核。", "ContractBaseEdit_16", "tmc-cfm-formplugin", new Object[0]));
                }
                if (!ApplyBusinessStatusEnum.isNotHand(loanApplyBill.getString("businessstatus"))) {
                    errorMsg.add(ResManager.loadKDString("融资申请的业务状态不等于未办理。", "ContractBaseEdit_17", "tmc-cfm-formplugin", new Object[0]));
                }

                // 导入数据中与融资申请对应的字段须一致
                Map<String, String> propMatchMap = getPropMatchMap();
                List<String> specialProps = Arrays.asList("creditorg", "org", "creditor", "debtor");
                for (Map.Entry<String, String> entry : propMatchMap.entrySet()) {
                    Object importData = getModel().getValue(entry.getKey());
                    Object applyData = loanApplyBill.get(entry.getValue());
                    if (specialProps.contains(entry.getKey()) && EmptyUtil.isEmpty(importData)) {
                        continue;
                    }
                    if ("creditorg".equals(entry.getKey()) && EmptyUtil.isNoEmpty(importData)) {
                        // creditorg holds an object while the application's creditor is compared
                        // by pk, and the debtor is compared against the pk of the application's
                        // company.
                        importData = ((DynamicObject) importData).getPkValue();
                    }
                    if ("debtor".equals(entry.getKey())) {
                        applyData = ((DynamicObject) applyData).getPkValue();
                    }
                    // isEqual treats an empty value on either side as unequal, so a non-special
                    // field left empty in the import always reports a mismatch.
                    if (!isEqual(importData, applyData)) {
                        errorMsg.add(ResManager.loadKDString("融资申请与借款合同中的%s不一致。",
                                "ContractBaseEdit_18", "tmc-cfm-formplugin", new Object[]{
                                        CfmBillCommonHelper.getPropLocalDisplayName(getView(), entry.getKey())}));
                    }
                }
            }
        }
        // 有错误信息时，提示用户后取消导入
        if (EmptyUtil.isNoEmpty(errorMsg)) {
            e.setCancel(true);
            e.setCancelMessages(0, 0, errorMsg);
        }
    }

    // 补充导入合同的状态及融资申请关联信息
    private void complementDrawInfo() {
        // Imported contracts start in the registering confirm status and registration contract
        // status.
        getModel().setValue("confirmstatus", ConfirmStatusEnum.REGISTRYING.getValue());
        getModel().setValue("contractstatus", ContractStatusEnum.REGISTRATION.getValue());
        String lenderApplyNo = (String) getModel().getValue("lenderapplyno");
        // 若引用的融资申请，设置融资申请单据
        if (EmptyUtil.isNoEmpty(lenderApplyNo)) {
            // validateImportData cancels the import when the application is missing, so the
            // application is expected to be found here. A link row with seq 1 ties this bill to
            // the application's table and id.
            DynamicObject loanApplyBill = TmcDataServiceHelper.loadSingleFromCache("cfm_loan_apply", "id,creditor", new QFilter("billno", "=", lenderApplyNo).toArray());
            Object id = loanApplyBill.getPkValue();
            getModel().setValue("loanapply", id);
            getModel().setValue("sourcebillid", id);
            // 源单标识
            Long sTableId = TmcBotpHelper.getTableIdByEntityKey("cfm_loan_apply");
            DynamicObjectCollection lkEntry = getModel().getEntryEntity("billhead_lk");
            DynamicObject addNew = lkEntry.addNew();
            addNew.set("seq", 1);
            addNew.set("billhead_lk_stableid", sTableId);
            addNew.set("billhead_lk_sbillid", id);
            addNew.set("billhead_lk_sid", id);
        }
    }

    /**
     * Empty on either side counts as unequal. BigDecimals compare by value, so 1000.00 equals
     * 1000. DynamicObjects compare by pk, and other values use Objects.equals.
     */
    private boolean isEqual(Object importData, Object applyData) {
        if (EmptyUtil.isEmpty(importData) || EmptyUtil.isEmpty(applyData)) {
            return false;
        }
        if (importData instanceof BigDecimal && applyData instanceof BigDecimal) {
            return ((BigDecimal) importData).compareTo((BigDecimal) applyData) == 0;
        } else if (importData instanceof DynamicObject && applyData instanceof DynamicObject) {
            return ((DynamicObject) importData).getPkValue().equals(((DynamicObject) applyData).getPkValue());
        }
        return Objects.equals(importData, applyData);
    }

    /**
     * Maps contract property to application property. creditorg and creditor both check against
     * the application's creditor, and org and debtor both check against its company.
     */
    private Map<String,String> getPropMatchMap(){
        Map<String,String> propMatchMap = new HashMap<>(16);
        propMatchMap.put("loantype", "loantype");
        propMatchMap.put("finproduct", "finproduct");
        propMatchMap.put("creditortype", "creditortype");
        propMatchMap.put("textcreditor", "textcreditor");
        propMatchMap.put("currency", "currency");
        propMatchMap.put("amount", "amount");
        propMatchMap.put("creditorg", "creditor");
        propMatchMap.put("creditor", "creditor");
        propMatchMap.put("org", "company");
        propMatchMap.put("debtor", "company");
        return propMatchMap;
    }

    private void setInterestSettledPlan() {
        // 首次利率是否不为零
        boolean isNot0Rate = BigDecimal.ZERO.compareTo((BigDecimal) this.getModel().getValue("startinterestrate")) != 0;
        LoanBillFormHelper.setInterestSettledPlan(getModel(), getView(), isNot0Rate);
    }

    /**
     * 融资金额变更时，若关联创建且同步放款金额为空，带出融资金额
     */
    private void amountChgEvt() {
        // Seeds syncdrawamount quietly only for sync-draw contracts whose draw amount is still
        // empty, so a typed draw amount is never overwritten.
        BigDecimal amount = (BigDecimal) getModel().getValue("amount");
        Boolean isSyncDraw = (Boolean) getModel().getValue("issyncdraw");
        BigDecimal syncDrawAmount=(BigDecimal) getModel().getValue("syncdrawamount");
        IDataModel model = getModel();
        if(isSyncDraw && EmptyUtil.isNoEmpty(amount) && EmptyUtil.isEmpty(syncDrawAmount)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "syncdrawamount", amount);
        }
    }

    /**
     * 检查账户状态是否正常，不满足则置为空
     *
     * @param acctBankField
     */
    private void checkAcctBank(String acctBankField) {
        // Keeps the account only if it still exists with NORMAL status. Otherwise the field is
        // cleared through setValue, which runs acctBankChgEvt.
        QFilter statusFilter = new QFilter("acctstatus", QCP.equals, BankAcctStatusEnum.NORMAL.getValue());

        DynamicObject accountBank = (DynamicObject) getModel().getValue(acctBankField);
        if (EmptyUtil.isNoEmpty(accountBank)) {
            statusFilter.and("id", QCP.equals, accountBank.getPkValue());
            accountBank = QueryServiceHelper.queryOne("bd_accountbanks", "id", statusFilter.toArray());
            if (EmptyUtil.isEmpty(accountBank)) {
                getModel().setValue(acctBankField, null);
            }
        }
    }

    /**
     * 投资合同导入：债务人类型为内部单位时，根据名称获取组织
     *
     * @param sourceData
     */
    private void setDebtorOrgWhenImport(Map<String, Object> sourceData) {
        // A missing debtortype counts as empty and is not an inner unit. For inner units the org
        // is matched by exact name, and the debtor id and org are set without the data-changed
        // flag. No match leaves both fields unchanged.
        String debtType = Optional.ofNullable((String) sourceData.get("debtortype")).orElse("");
        if (!CreditorTypeEnum.isInnerUnit(debtType)) {
            return;
        }
        String debtText = (String) sourceData.get("textdebtor");
        DynamicObject debtOrg = TmcDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[] { new QFilter("name", QCP.equals, debtText) });
        if (EmptyUtil.isEmpty(debtOrg)) {
            return;
        }
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "debtor", debtOrg.getPkValue());
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "org", debtOrg);
    }
}

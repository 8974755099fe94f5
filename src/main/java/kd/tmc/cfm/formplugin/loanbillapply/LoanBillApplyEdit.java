/*
 * Lets a user pick an existing loan bill, copies its header fields and its repayment and interest
 * plans into this apply form, and keeps those plans consistent while the user edits them. Either a
 * custom "loanbill" parameter at creation or the list opened from the "loanbillno" field leads to
 * initByLoanBill, which fills the model. Later edits to term, start date, expiry date, amounts and
 * plan dates are checked in beforeFieldPostBack and acted on in propertyChanged. The plans are
 * rebuilt from a freshly reloaded loan bill that carries the form's unsaved dates (getLoanBill),
 * and the rebuilt plans are written back into the form's entries. The model's "loanbill" reference
 * is the shared state: nearly every helper returns early or blocks the operation until it is set.
 */
package kd.tmc.cfm.formplugin.loanbillapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanBillRepayPlanHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.formplugin.loanbill.LoanBillFormHelper;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Form plugin that also acts as the F7 listener for the repayment and interest account fields, so
 * beforeF7Select can narrow their lookup lists.
 */
public class LoanBillApplyEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(LoanBillApplyEdit.class);
    /**
     * Header field names that initByLoanBill copies from the loaded loan bill into this form; any
     * loan bill property whose name is not in this set is ignored there.
     */
    private static final Set<String> propList = new HashSet<>(32);

    /**
     * Comma-separated selection list built once in the static block: every propList name plus
     * billstatus, id, billno and repaymentway; its field order follows HashSet iteration and is
     * therefore unspecified.
     */
    private static final String props;
    static {
        propList.add("contractname");
        propList.add("org");
        propList.add("debtortype");
        propList.add("debtor");
        propList.add("textdebtor");
        propList.add("finproduct");
        propList.add("creditortype");
        propList.add("creditor");
        propList.add("textcreditor");
        propList.add("clientorg");
        propList.add("accountbank");
        propList.add("productfactory");
        propList.add("confirmdescription");
        propList.add("startintdate");
        propList.add("term");
        propList.add("expiredate");
        propList.add("drawway");
        propList.add("currency");
        propList.add("amount");
        propList.add("contractcny");
        propList.add("convertrate");
        propList.add("notdrawamount");
        propList.add("lockpayamt");
        propList.add("drawamount");
        propList.add("convertdrawamt");
        propList.add("bizdate");
        propList.add("confirmstatus");
        propList.add("creditorg");
        propList.add("workcalendar");
        propList.add("loancontractbill");
        propList.add("loantype");
        propList.add("datasource");
        propList.add("settleintmode");
        propList.add("handinstplan");
        propList.add("renewalexpiredate");
        // Copies propList into a separate list so the four extra selection fields go into props
        // without being added to the set of fields that initByLoanBill copies.
        List<String> selProp = new ArrayList<>();
        selProp.addAll(propList);
        selProp.add("billstatus");
        selProp.add("id");
        selProp.add("billno");
        selProp.add("repaymentway");
        props = StringUtils.join(selProp.toArray(new String[0]), ",");
    }



    /**
     * Action id attached to the loan bill list in openLoanBill; closedCallBack reacts only to a
     * close event carrying this id.
     */
    public static final String SELECT_LOAN_BILL_CALLBACK = "selectLoanBillCallBack";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "loanbillno" is a text field, not a lookup, so a click listener is what opens the loan
        // bill list through click and openLoanBill.
        TextEdit loanBillTextF7 = getControl("loanbillno");
        loanBillTextF7.addClickListener(this);

        BasedataEdit rePayAccount = getControl("repayaccount");
        // The account controls are checked before registering because getControl may return
        // nothing when a field is absent from the form layout.
        if (EmptyUtil.isNoEmpty(rePayAccount)) {
            rePayAccount.addBeforeF7SelectListener(this);
        }
        BasedataEdit intAccount = getControl("intaccount");
        if (EmptyUtil.isNoEmpty(intAccount)) {
            intAccount.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A caller can open the form with a "loanbill" custom parameter holding a loan bill id;
        // the new form is then pre-filled exactly as if that bill had been picked from the list.
        Object loanBillId = this.getView().getFormShowParameter().getCustomParam("loanbill");
        if (EmptyUtil.isNoEmpty(loanBillId)) {
            this.initByLoanBill(loanBillId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every bind: first disables paid interest rows and repaid repayment rows, then
        // the date fields, then the plan grids and buttons according to the bill's repayment way.
        setCanEditByIntState();
        setCanEditByRepayState();
        this.initDateEnable();
        this.setLockByRepayWay();
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        //点击借款单号时打开借款单列表供选择
        if (evt.getSource() instanceof Control){
            String key = ((Control) evt.getSource()).getKey();
            switch (key) {
                case "loanbillno":
                    openLoanBill();
                    break;
            }
        }
    }

    /**
     * Restricts both account lookups to accounts in normal or freeze status. When creditortype is
     * the settlement-centre value the account class must be "I" and, when present, the bank must
     * equal the creditor and the currency must match the form's currency. Otherwise the class must
     * be "B". Example: settlement-centre creditor with a creditor set and currency set gives three
     * extra conditions; any other creditor type gives only the class condition.
     */
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String propName = args.getProperty().getName();
        if (StringUtils.equals(propName, "repayaccount") || StringUtils.equals(propName, "intaccount")){
            QFilter qFilter = new QFilter("acctstatus", "in", new String[]{"normal", "freeze"});
            String creditorType = (String) this.getModel().getValue("creditortype");
            String acctClassify = StringUtils.equals(creditorType, CreditorTypeEnum.SETTLECENTER.getValue()) ? "I" : "B";
            qFilter.and(new QFilter("acctclassify", "=", acctClassify));
            if ((CreditorTypeEnum.SETTLECENTER.getValue()).equals(creditorType)) {
                Long creditorId = this.getModel().getDataEntity().getLong("creditor");
                if (EmptyUtil.isNoEmpty(creditorId)) {
                    qFilter.and(new QFilter("bank.id", "=", creditorId));
                }
                DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
                if (EmptyUtil.isNoEmpty(currency)) {
                    qFilter.and("currency.fbasedataid", "=", currency.getPkValue());
                }
            } else {
                qFilter.and(new QFilter("acctclassify", "!=", "I"));
            }
            // The filter is added to the list's existing filters, so it narrows any filter the
            // lookup already has rather than replacing it.
            ListShowParameter showParameter = (ListShowParameter)args.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation on this form, save included, is cancelled with a tip until a loan bill
        // number has been chosen.
        String error = checkLoanBillNotEmpty();
        if (EmptyUtil.isNoEmpty(error)) {
            args.setCancel(true);
            this.getView().showTipNotification(error);
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // calinstplan first requires a date on every repayment row. Unless the "ispassVoid"
            // option is "true" or handinstplan is checked, it asks for confirmation and cancels;
            // confirmCallBack re-invokes with ispassVoid set, so the second pass skips the prompt.
            case "calinstplan":
                if (isExRepaymentDateNull()) {
                    args.setCancel(true);
                    return;
                }
                Boolean isHandinstPlan = (Boolean) this.getModel().getValue("handinstplan");
                if (!"true".equals(formOperate.getOption().getVariableValue("ispassVoid", "")) && !isHandinstPlan) {
                    showConfirmTip(operateKey);
                    args.setCancel(true);
                }
                break;
            case "submit":
                // Before submit, both plans are sorted by date and renumbered so the saved
                // sequence numbers follow date order.
                updatePlanEntry();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "save":
            case "unaudit":
                if (operationResult != null && operationResult.isSuccess()) {
                    // After a successful save or unaudit the form reloads from storage so it shows
                    // the persisted values and states.
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "calinstplan":
                if (operationResult != null && operationResult.isSuccess()) {
                    // A successful calculation rebuilds the interest plan from the form's current
                    // entries, then disables paid rows again because the rows were recreated.
                    reCalInstPlanAndSetVal((Boolean) this.getModel().getValue("handinstplan"));
                    this.setCanEditByIntState();
                }
                break;
            case "deleteentryplan":
            case "entryimport":
                // After rows are deleted or imported, the interest plan is recalculated, but
                // reCalInstPlan does so only for bills where isHbfx is true.
                this.reCalInstPlan();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getActionId().equals(SELECT_LOAN_BILL_CALLBACK)) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
            if (EmptyUtil.isNoEmpty(data)) {
                // Only the first selected row is used; its primary key is the loan bill id passed
                // to initByLoanBill.
                Object loanBillId = data.get(0).getPrimaryKeyValue();
                this.initByLoanBill(loanBillId);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            // This id is built in showConfirmTip as "handInstPlan_callBackId_" plus the operation
            // key; only the calinstplan case is handled, and only a Yes answer proceeds.
            case "handInstPlan_callBackId_calinstplan":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ispassVoid", "true");
                    this.getView().invokeOperation("calinstplan", option);
                }
                break;
            default:
                break;
        }
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        int rowIndex = e.getRowIndex();
        Object value = e.getValue();
        // An empty value skips every check below, so clearing a field is never blocked here.
        if (EmptyUtil.isEmpty(value)) {
            return;
        }
        switch (key) {
            case "startintdate":
                startIntDateBeforePost(e, key, value);
                break;
            case "exrepaymentdate":
                this.expaymentDateBeforePost(e, key, rowIndex, value);
                break;
            case "exdrawamount":
                exdrawAmountBeforePost(e, key, rowIndex, value);
                break;
            case "interesdate":
                interestBeforePost(e, rowIndex, value);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first change of the change set is read; the row-based cases below assume a
        // single-row edit.
        ChangeData changeData = e.getChangeSet()[0];
        switch (propName) {
            case "term":
                String error = checkLoanBillNotEmpty();
                if (EmptyUtil.isNoEmpty(error)) {
                    this.getView().showTipNotification(error);
                    return;
                }
                // Order matters: the expiry date is derived from the new term (and may shift to a
                // working day), then the term is recomputed from the two dates, then both plans
                // are regenerated from those dates.
                this.callExprieDate();
                this.callTerm();
                this.updatePlanByDate();
                break;
            case "expiredate":
            case "startintdate":
                // A changed date only recomputes the term from the start and expiry dates before
                // the plans are regenerated.
                this.callTerm();
                this.updatePlanByDate();
                break;
            case "handinstplan":
                ChangeData[] changeSet = e.getChangeSet();
                // The new checkbox value decides whether the manual interest-plan buttons are
                // enabled; the interest rows are then re-locked by their state.
                this.isHandinstPlanChgEvt((Boolean) changeSet[0].getNewValue());
                this.setCanEditByIntState();
                break;
            case "exdrawamount":
                int rowCount = this.getModel().getEntryRowCount("repayplan_entry");
                // Editing any row except the last makes the last row absorb the difference so the
                // rows keep summing to drawamount; editing the last row leaves the others
                // untouched.
                if (changeData.getRowIndex() != rowCount - 1){
                    calLastRowAmtVal();
                }
                this.reCalInstPlan();
                break;
            case "exrepaymentdate":
                // Only a real change of a non-empty date stamps the row's modifier and time and
                // triggers recalculation; setting the same date again does nothing.
                if (EmptyUtil.isNoEmpty(changeData.getNewValue()) && !changeData.getNewValue().equals(changeData.getOldValue())) {
                    this.setUpdateRowInfo(changeData.getRowIndex());
                    this.reCalInstPlan();
                }
                break;
            case "repaymentdesc":
                if (EmptyUtil.isNoEmpty(changeData.getNewValue()) && !changeData.getNewValue().equals(changeData.getOldValue())) {
                    this.setUpdateRowInfo(changeData.getRowIndex());
                }
                break;
            case "interesdate":
                // Changing an interest date starts calinstplan without the ispassVoid option, so
                // beforeDoOperation shows the confirmation unless handinstplan is checked.
                getView().invokeOperation("calinstplan");
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if ("repayplan_entry".equals(entryName) || "interest_entry".equals(entryName)) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                int index = row.getRowIndex();
                // Rows with a negative index are skipped; each added repayment or interest row
                // gets its default account, description and, for interest rows, state.
                if (index >= 0) {
                    this.newScheduleEntry(index, entryName);
                }
            }
        }
    }

    /**
     * Blocks deleting interest rows whose intstate is "1", and the first interest row when the
     * form's bill satisfies isYkx and that row's intway is prepaid interest. Blocks deleting
     * repayment rows whose repaystate is "1". The interest loop stops at the first paid row, while
     * the repayment loop checks every selected row and shows a tip for each repaid one.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        switch (entryName) {
            case "interest_entry":
                for (int index : rowIndexs) {
                    String payIntState = (String) this.getModel().getValue("intstate", index);
                    if ("1".equals(payIntState)) {
                        String ispayIntStatePropName = CfmBillCommonHelper.getPropLocalDisplayName(this.getView(), "intstate");
                        this.getView().showTipNotification(CfmFormResourceEnum.LoanInstPlanModifyPlugin_05.loadKDString(ispayIntStatePropName));
                        e.setCancel(true);
                        return;
                    }
                    DynamicObject loanBillApply = getModel().getDataEntity(false);
                    String intWay = (String) getModel().getValue("intway", index);
                    if (LoanBillHelper.isYkx(loanBillApply) && index == 0 &&LoanBillHelper.isPrePayint(intWay)) {
                        this.getView().showTipNotification(CfmFormResourceEnum.LoanInstPlanModifyPlugin_07.loadKDString());
                        e.setCancel(true);
                    }
                }
                break;
            case "repayplan_entry":
                for (int row : rowIndexs) {
                    if ("1".equals(this.getModel().getValue("repaystate", row))) {
                        String repayStatePropName = CfmBillCommonHelper.getPropLocalDisplayName(this.getView(), "repaystate");
                        this.getView().showTipNotification(CfmFormResourceEnum.RepaymentPlanModifyPlugin_9.loadKDString(repayStatePropName));
                        e.setCancel(true);
                    }
                }
                break;
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if ("repayplan_entry".equals(entryName)){
            // After rows are removed, the last remaining repayment row takes whatever part of
            // drawamount the other rows no longer cover.
            calLastRowAmtVal();
        }
    }

    private void newScheduleEntry(int index, String entryName) {
        // Does nothing until a loan bill is linked. New rows default their account to the loan
        // bill's accountbank; values are set without change events so propertyChanged does not
        // recalculate while the row is only being initialised.
        DynamicObject loanBill = this.getLoanBill();
        if (EmptyUtil.isEmpty(loanBill) || loanBill == null) {
            return;
        }
        DynamicObject accountBank = loanBill.getDynamicObject("accountbank");
        if ("repayplan_entry".equals(entryName)) {
            // A new repayment row becomes the last row, so the remainder of drawamount is moved
            // onto it before it is stamped with the current user and time.
            this.calLastRowAmtVal();
            this.setUpdateRowInfo(index);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "repayaccount", accountBank, index);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "repaymentdesc", this.getDefaultRemark(), index);
        } else if ("interest_entry".equals(entryName)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intaccount", accountBank, index);
            // A new interest row starts in state "0", which the delete and lock checks treat as
            // not yet paid.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intstate", "0", index);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "instdescription", this.getDefaultRemark(), index);
        }
    }

    /**
     * Sets the last repayment row's amount to drawamount minus the sum of all other rows. Example:
     * drawamount 1000 with rows 300, 200 and a last row gives the last row 500. A last row already
     * repaid (repaystate "1") is left unchanged, and an empty entry does nothing.
     */
    private void calLastRowAmtVal() {
        DynamicObjectCollection repayEntry = this.getModel().getEntryEntity("repayplan_entry");
        if (repayEntry.size() > 0) {
            int lastRow = repayEntry.getRowCount() - 1;
            BigDecimal allEntryRowsAmt = BigDecimal.ZERO;
            for (int i = 0; i < repayEntry.size() - 1; i++) {
                allEntryRowsAmt = allEntryRowsAmt.add(repayEntry.get(i).getBigDecimal("exdrawamount"));
            }
            BigDecimal drawAmt = (BigDecimal) this.getModel().getValue("drawamount");
            BigDecimal remainAmt = drawAmt.subtract(allEntryRowsAmt);
            if (remainAmt != null && !"1".equals(this.getModel().getValue("repaystate", lastRow))) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "exdrawamount", remainAmt, lastRow);
            }
        }
    }

    private void setUpdateRowInfo(int rowIndex) {
        // Stamps the row with the current user id and time, without firing change events, so a
        // later reader of the plan can see who edited the row and when.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                "repaymentmodifier", RequestContext.get().getCurrUserId(), rowIndex);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                "repaymentmodifytime", DateUtils.getCurrentTime(), rowIndex);
    }

    private void reCalInstPlan() {
        // Recalculation runs only for bills where isHbfx is true, and passes ispassVoid so no
        // confirmation is shown.
        if (this.isHbfx()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ispassVoid", "true");
            getView().invokeOperation("calinstplan", option);
        }
    }

    private boolean isHbfx() {
        DynamicObject loanBillDo = (DynamicObject) this.getModel().getValue("loanbill");
        if (EmptyUtil.isEmpty(loanBillDo)) {
            return false;
        }
        // Reloads the bill from cfm_loanbill on every call, so the answer reflects the stored bill
        // and needs a database read each time.
        loanBillDo = TmcDataServiceHelper.loadSingle(loanBillDo.getPkValue(), "cfm_loanbill");
        return LoanBillHelper.isHbfx(loanBillDo);
    }

    private String getDefaultRemark() {
        return CfmFormResourceEnum.RepaymentPlanModifyPlugin_6.loadKDString();
    }

    private void openLoanBill() {
        // The list shows only bills whose drawtype is drawn or partly paid back. The cim form
        // additionally requires the invest data source, the cfm form the CFM or IFM data source,
        // and any other form gets no data-source condition.
        List<String> drawTypes = Arrays.asList(new String[]{DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue()});
        QFilter qFilter = new QFilter("drawtype", "in", drawTypes);
        String billFormId = this.getView().getFormShowParameter().getFormId();
        if ("cim_apply_loanbill".equals(billFormId)) {
            qFilter.and("datasource", "=", DataSourceEnum.INVEST.getValue());
        } else if ("cfm_apply_loanbill".equals(billFormId)) {
            qFilter.and("datasource", "in", Arrays.asList(DataSourceEnum.CFM.getValue(), DataSourceEnum.IFM.getValue()));
        }
        String entityNumber = this.getOpenFormId(billFormId);
        String appId = this.getView().getFormShowParameter().getAppId();
        // An organisation-permission filter is added only when the helper returns one for this app
        // and entity pair.
        QFilter mainOrgFilter = TmcOrgDataHelper.getOtherBillAuthMainOrgFilter(appId, this.getModel().getDataEntityType().getName(), entityNumber);
        if (mainOrgFilter != null) {
            qFilter.and(mainOrgFilter);
        }
        ListShowParameter paramter = ShowFormHelper.createShowListForm(entityNumber, false, 0, true);
        logger.info("LoanBillApplyEdit openLoanBill filter: " + qFilter);
        paramter.getListFilterParameter().getQFilters().add(qFilter);
        paramter.setCloseCallBack(new CloseCallBack(this, SELECT_LOAN_BILL_CALLBACK));
        this.getView().showForm(paramter);
    }

    /**
     * The cim apply form lists cim_invest_loanbill records; every other form lists cfm_loanbill.
     * initByLoanBill always loads the chosen id as cfm_loanbill.
     */
    private String getOpenFormId(String billFormId){
        String entity = "cfm_loanbill";
        if (("cim_apply_loanbill").equals(billFormId)){
            entity = "cim_invest_loanbill";
        }
        return entity;
    }

    private void initByLoanBill(Object loanBillId) {
        DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill");
        DataEntityPropertyCollection loanBillProperties = loanBill.getDataEntityType().getProperties();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Walks the loaded bill's properties and copies only the names in propList. workcalendar
        // is set as a whole collection, datasource is not copied but set from this form's own
        // entity name, and all other values are set without change events so propertyChanged does
        // not recompute the term or the plans while the form is being filled.
        for (IDataEntityProperty property : loanBillProperties) {
            String prop = property.getName();
            if (propList.contains(prop)){
                if ("workcalendar".equals(prop)){
                    this.getModel().setValue(prop, loanBill.getDynamicObjectCollection(prop));
                }else if ("datasource".equals(prop)){
                    if ("cfm_apply_loanbill".equals(this.getModel().getDataEntityType().getName())) {
                        this.getModel().setValue(prop, DataSourceEnum.CFM.getValue());
                    } else if ("cim_apply_loanbill".equals(this.getModel().getDataEntityType().getName())){
                        this.getModel().setValue(prop, DataSourceEnum.INVEST.getValue());
                    }
                }else{
                    TmcViewInputHelper.setValWithoutPropChgEvt(view, model, prop, loanBill.get(prop));
                }
            }
            // "id" is not in propList; reaching it links the bill through the "loanbill" reference
            // that the rest of the class reads.
            if (prop.equals("id")) {
                model.setValue("loanbill", loanBill.get("id"));
            }
        }
        this.getModel().setValue("loanbillno", loanBill.get("billno"));
        // The plans are loaded after the header fields, and the locks after the plans, because the
        // lock helpers read the just-linked "loanbill" reference.
        this.loadRepayPlan(loanBill);
        this.loadInterestPlan(loanBill);
        this.initDateEnable();
        this.setLockByRepayWay();
        // Needed because most values above were set without change events and would otherwise not
        // be redrawn.
        this.getView().updateView();
    }

    /**
     * Computes the expiry date as startintdate plus the term string, then moves it on the work
     * calendar by the product's loanexpireadjustrule, defaulting to no_adjust when there is no
     * product. The stored rule must be the name of an AdjustMethodEnum constant, because
     * Enum.valueOf throws otherwise. Nothing happens if the start date or term is empty.
     */
    protected void callExprieDate() {
        DynamicObject productFactory = (DynamicObject)this.getModel().getValue("productfactory");
        Date startIntDate = (Date)this.getModel().getValue("startintdate");
        String term = (String)this.getModel().getValue("term");
        if (EmptyUtil.isNoEmpty(startIntDate) && EmptyUtil.isNoEmpty(term)) {
            Date expireDate = TermHelper.getDateByBaseDate4ymd(term, startIntDate);
            String loanExpireRule = AdjustMethodEnum.no_adjust.getValue();
            if (EmptyUtil.isNoEmpty(productFactory)){
                loanExpireRule = productFactory.getString("loanexpireadjustrule");
            }
            expireDate = TermHelper.callAdjustSettleDate((DynamicObjectCollection) this.getModel().getValue("workcalendar"), expireDate,
                    AdjustMethodEnum.valueOf(loanExpireRule));
            // Set without a change event so the expiredate branch of propertyChanged does not run
            // a second recalculation.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", expireDate);
        }
    }

    /**
     * Derives the term string from the start and expiry dates; set silently so the term branch of
     * propertyChanged is not re-entered.
     */
    private void callTerm() {
        Date expireDate = (Date)this.getModel().getValue("expiredate");
        Date startIntDate = (Date)this.getModel().getValue("startintdate");
        if (EmptyUtil.isNoEmpty(startIntDate) && EmptyUtil.isNoEmpty(expireDate)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", DateUtils.getDiff_ymd(startIntDate, expireDate));
        }
    }

    /**
     * Regenerates the repayment plan on a freshly loaded bill that carries the form's current
     * dates, replaces the form's repayment rows with it, then computes the interest plan, writes
     * it into the same bill object and replaces the interest rows. Any manual plan edits in the
     * form are discarded by this path.
     */
    private void updatePlanByDate() {
        String error = checkLoanBillNotEmpty();
        if (EmptyUtil.isNoEmpty(error)) {
            this.getView().showTipNotification(error);
            return;
        }
        DynamicObject loanBill = getLoanBill();
        if (EmptyUtil.isEmpty(loanBill) || loanBill == null) {
            return;
        }
        LoanBillRepayPlanHelper.updateLoanBillRepayPlan(loanBill, true);
        this.loadRepayPlan(loanBill);
        Pair<BigDecimal, List<IntBillExtInfo>> intBills = InterestCalcHelper.callIntPlan(loanBill);
        LoanWriteBackHelper.loanBillWriteBack(intBills, loanBill, false);
        this.loadInterestPlan(loanBill);
        this.setCanEditByIntState();
        this.setCanEditByRepayState();
        // The tip names the two plans using wording chosen by getRepayMsg and getIntMsg for this
        // form's entity.
        this.getView().showTipNotification(ResManager.loadKDString("起息日期或到期日期或期限变更，系统会自动更新%1$s计划和%2$s计划。",
                "LoanBillApplyEdit_01", "tmc-cfm-formplugin", getRepayMsg(), getIntMsg()));
    }

    private String getRepayMsg() {
        // cfm_apply_loanbill gets the repayment wording; every other entity gets the
        // principal-recovery wording.
        if ("cfm_apply_loanbill".equals(this.getModel().getDataEntityType().getName())) {
            return ResManager.loadKDString("还款", "LoanBillApplyEdit_02", "tmc-cfm-formplugin");
        } else {
            return ResManager.loadKDString("本金收回", "LoanBillApplyEdit_03", "tmc-cfm-formplugin");
        }
    }

    private String getIntMsg() {
        // cfm_apply_loanbill gets the pay-interest wording; every other entity gets the
        // receive-interest wording.
        if ("cfm_apply_loanbill".equals(this.getModel().getDataEntityType().getName())) {
            return ResManager.loadKDString("付息", "LoanBillApplyEdit_04", "tmc-cfm-formplugin");
        } else {
            return ResManager.loadKDString("收息", "LoanBillApplyEdit_05", "tmc-cfm-formplugin");
        }
    }

    private void updatePlanEntry() {
        DynamicObjectCollection repayplanEntryDC = this.getModel().getEntryEntity("repayplan_entry");
        // Sorts repayment rows by expected date, recomputes each row's unpaid amount as
        // exdrawamount minus erepayamount, and renumbers seq from 1. Example: rows with amounts
        // 500/0 and 300/100 give enotrepayamount 500 and 200.
        Collections.sort(repayplanEntryDC, Comparator.comparing(o -> o.getDate("exrepaymentdate"), Comparator.nullsLast(Comparator.naturalOrder())));
        for (int i = 0; i <= repayplanEntryDC.size() - 1; i++) {
            DynamicObject repayplanEntry = repayplanEntryDC.get(i);
            BigDecimal exdrawAmount = repayplanEntry.getBigDecimal("exdrawamount");
            BigDecimal erepayAmount = repayplanEntry.getBigDecimal("erepayamount");
            repayplanEntry.set("enotrepayamount", exdrawAmount.subtract(erepayAmount));
            repayplanEntry.set("seq", i + 1);
        }

        // The sorted collection is pushed back into the model cache before the grid is redrawn, so
        // the model and the view show the same order.
        this.getModel().updateEntryCache(repayplanEntryDC);
        this.getView().updateView("repayplan_entry");


        DynamicObjectCollection instplanEntryDC = this.getModel().getEntryEntity("interest_entry");
        // Interest rows are sorted by payment date and get both seq and interestseq renumbered
        // from 1.
        Collections.sort(instplanEntryDC, Comparator.comparing(o -> o.getDate("interesdate"), Comparator.nullsLast(Comparator.naturalOrder())));
        for (int i = 0; i <= instplanEntryDC.size() - 1; i++) {
            instplanEntryDC.get(i).set("seq", i + 1);
            instplanEntryDC.get(i).set("interestseq", i + 1);
        }

        this.getModel().updateEntryCache(instplanEntryDC);
        this.getView().updateView("interest_entry");
    }

    private void loadRepayPlan(DynamicObject loanBill) {
        // Existing rows are always deleted first, so a bill without repayment rows leaves this
        // grid empty.
        this.getModel().deleteEntryData("repayplan_entry");
        DynamicObjectCollection repayPlans = loanBill.getDynamicObjectCollection("repayplan_entry");
        if (EmptyUtil.isNoEmpty(repayPlans)) {
            TableValueSetter vs = new TableValueSetter(new String[0]);
            // Each row array below must list its values in the same order as these field
            // declarations.
            vs.addField("exrepaymentdate", new Object[0])
                    .addField("exdrawamount", new Object[0])
                    .addField("erepayamount", new Object[0])
                    .addField("enotrepayamount", new Object[0])
                    .addField("repaystate", new Object[0])
                    .addField("repaymentdesc", new Object[0])
                    .addField("repayaccount", new Object[0])
                    .addField("repaymentmodifier", new Object[0])
                    .addField("repaymentmodifytime", new Object[0])
            ;
            for(DynamicObject repayPlan : repayPlans) {
                // Account and modifier are passed as ids, not objects; getModifier accepts both
                // forms of stored modifier.
                vs.addRow(new Object[]{
                        repayPlan.get("exrepaymentdate"),
                        repayPlan.get("exdrawamount"),
                        repayPlan.get("erepayamount"),
                        repayPlan.get("enotrepayamount"),
                        repayPlan.getString("repaystate"),
                        repayPlan.get("repaymentdesc"),
                        EmptyUtil.isEmpty(repayPlan.get("repayaccount")) ? null : repayPlan.getDynamicObject("repayaccount").getPkValue(),
                        getModifier(repayPlan),
                        repayPlan.get("repaymentmodifytime")
                });
            }
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // The rows are created in one batch between beginInit and endInit, then the grid is
            // redrawn.
            model.beginInit();
            model.batchCreateNewEntryRow("repayplan_entry", vs);
            model.endInit();
            this.getView().updateView("repayplan_entry");
        }
    }

    /**
     * Returns the modifier id whether the stored value is a loaded object or a raw Long; any other
     * value gives null.
     */
    private Long getModifier(DynamicObject repayPlan) {
        Object modifier = repayPlan.get("repaymentmodifier");
        if (EmptyUtil.isEmpty(modifier)) {
            return null;
        }
        if (modifier instanceof DynamicObject) {
            return ((DynamicObject) modifier).getLong("id");
        }
        if (modifier instanceof Long) {
            return (Long) modifier;
        }
        return null;
    }

    private void loadInterestPlan(DynamicObject loanBill) {
        // Existing interest rows are always deleted first, so a bill without interest rows leaves
        // this grid empty.
        this.getModel().deleteEntryData("interest_entry");
        DynamicObjectCollection intPlans = loanBill.getDynamicObjectCollection("interest_entry");
        if (EmptyUtil.isNoEmpty(intPlans)) {
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("intway", new Object[0])
                    .addField("interestseq", new Object[0])
                    .addField("intstartdate", new Object[0])
                    .addField("intenddate", new Object[0])
                    .addField("interesdate", new Object[0])
                    .addField("interestcalamount", new Object[0])
                    .addField("intstate", new Object[0])
                    .addField("instdescription", new Object[0])
                    .addField("intaccount", new Object[0])
            ;
            // Sub-entries are keyed by payment date so they can be reattached once the new rows
            // exist; if two plans share a date, the later one's details are stored and both rows
            // receive them.
            Map<Date, DynamicObjectCollection> dateSubEntryMap = new HashMap<>(intPlans.size());
            for (DynamicObject intPlan : intPlans) {
                DynamicObjectCollection intPlanDetails = intPlan.getDynamicObjectCollection("interest_subentry");
                dateSubEntryMap.put(intPlan.getDate("interesdate"), intPlanDetails);
                vs.addRow(new Object[]{
                        intPlan.get("intway"),
                        intPlan.get("interestseq"),
                        intPlan.getDate("intstartdate"),
                        intPlan.getDate("intenddate"),
                        intPlan.getDate("interesdate"),
                        intPlan.get("interestcalamount"),
                        intPlan.get("intstate"),
                        intPlan.get("instdescription"),
                        EmptyUtil.isEmpty(intPlan.get("intaccount")) ? null : intPlan.getDynamicObject("intaccount").getPkValue(),
                });
            }
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("interest_entry", vs);
            model.endInit();
            this.getView().updateView("interest_entry");
            // Runs after the batch insert because sub-entries can only be filled once their parent
            // rows exist in the model.
            loadInterestSubEntry(dateSubEntryMap);
        }
    }

    private void loadInterestSubEntry(Map<Date, DynamicObjectCollection> dateSubEntryMap) {
        DynamicObjectCollection intPlanEntrys = getModel().getEntryEntity("interest_entry");
        int index = 0;
        for (DynamicObject intPlanEntry : intPlanEntrys) {
            DynamicObjectCollection intPlanDetails = dateSubEntryMap.get(intPlanEntry.getDate("interesdate"));
            // Moving the current row makes the following getEntryEntity call return that row's
            // sub-entry collection; the collection is cleared, then refilled field by field from
            // the matching plan.
            this.getModel().setEntryCurrentRowIndex("interest_entry", index++);
            DynamicObjectCollection intPlanDetailEntrys = getModel().getEntryEntity("interest_subentry");
            intPlanDetailEntrys.clear();
            if (EmptyUtil.isNoEmpty(intPlanDetails)){
                for (DynamicObject intPlanDetail : intPlanDetails){
                    DynamicObject intPlanDetailEntry = intPlanDetailEntrys.addNew();
                    intPlanDetailEntry.set("intereststartdate", intPlanDetail.getDate("intereststartdate"));
                    intPlanDetailEntry.set("interestenddate", intPlanDetail.getDate("interestenddate"));
                    intPlanDetailEntry.set("interestdate", intPlanDetail.get("interestdate"));
                    intPlanDetailEntry.set("interestbalance", intPlanDetail.get("interestbalance"));
                    intPlanDetailEntry.set("interestrate", intPlanDetail.get("interestrate"));
                    intPlanDetailEntry.set("interestdays", intPlanDetail.get("interestdays"));
                    intPlanDetailEntry.set("interestamount", intPlanDetail.get("interestamount"));
                    intPlanDetailEntry.set("interestway", intPlanDetail.get("interestway"));
                    intPlanDetailEntry.set("floatrate", intPlanDetail.get("floatrate"));
                    intPlanDetailEntry.set("benchmarkrate", intPlanDetail.get("benchmarkrate"));
                    intPlanDetailEntry.set("floatint", intPlanDetail.get("floatint"));
                    intPlanDetailEntry.set("benchmarkint", intPlanDetail.get("benchmarkint"));
                    intPlanDetailEntry.set("lasttotalint", intPlanDetail.get("lasttotalint"));
                    intPlanDetailEntry.set("curtotalint", intPlanDetail.get("curtotalint"));
                    intPlanDetailEntry.set("confirmratedate", intPlanDetail.get("confirmratedate"));
                    intPlanDetailEntry.set("lookdays", intPlanDetail.get("lookdays"));
                }
                this.getView().updateView("interest_subentry");
            }
        }
    }

    /**
     * The posted value is a string, parsed with the control's own display format. The start date
     * must be on or after the contract's start date and strictly before its end date: a date equal
     * to the contract end is rejected, one equal to the start passes.
     */
    private void startIntDateBeforePost(BeforeFieldPostBackEvent e, String key, Object value) {
        String error = checkLoanBillNotEmpty();
        if (EmptyUtil.isNoEmpty(error)) {
            e.setCancel(true);
            this.getView().showTipNotification(error);
            // After cancelling, the field is redrawn so it shows the model's previous value
            // instead of the rejected input.
            this.getView().updateView(key);
            return;
        }
        String fmtStr = ((DateEdit) getControl("startintdate")).getFormatString();
        Date startIntDate = DateUtils.stringToDate(value.toString(), fmtStr);
        DynamicObject contractBill = (DynamicObject) this.getModel().getValue("loancontractbill");
        Date startDate = contractBill.getDate("startdate");
        Date endDate = contractBill.getDate("enddate");
        if (startIntDate.compareTo(startDate) < 0 || startIntDate.compareTo(endDate) >= 0) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("起息日期应晚于或等于合同开始日期，早于合同结束日期。",
                    "LoanBillApplyEdit_06", "tmc-cfm-formplugin"));
            this.getView().updateView(key);
        }
    }

    /**
     * A new expected repayment date must be later than the latest date of a repaid row and must
     * not equal any date already in the plan, including the edited row's current date. Both checks
     * run, so one input can raise both tips.
     */
    private void expaymentDateBeforePost(BeforeFieldPostBackEvent e, String key, int rowIndex, Object value) {
        String fmtStr = ((DateEdit) getControl("exrepaymentdate")).getFormatString();
        Date repaymentDate = DateUtils.stringToDate(value.toString(), fmtStr);
        Date maxYetDoRepayDate = getMaxYetDoRepayDate();
        if (EmptyUtil.isNoEmpty(maxYetDoRepayDate) && repaymentDate.compareTo(maxYetDoRepayDate) <= 0) {
            e.setCancel(true);
            String repayDatePropName = CfmBillCommonHelper.getPropLocalDisplayName(this.getView(), "exrepaymentdate");
            this.getView().showTipNotification(CfmFormResourceEnum.RepaymentPlanModifyPlugin_7.loadKDString(repayDatePropName, repayDatePropName,
                    DateUtils.formatString(maxYetDoRepayDate, "yyyy-MM-dd")));
            this.getView().updateView(key, rowIndex);
        }
        Set<Date> exRepayDates = getExRepayDates();
        if (exRepayDates.contains(repaymentDate)) {
            e.setCancel(true);
            this.getView().showTipNotification(CfmFormResourceEnum.RepaymentPlanModifyPlugin_11.loadKDString());
            this.getView().updateView(key, rowIndex);
        }
    }

    /**
     * Latest expected date among rows with repaystate "1"; null when no row is repaid, which
     * disables the first check in expaymentDateBeforePost.
     */
    private Date getMaxYetDoRepayDate() {
        DynamicObjectCollection repayEntry = getModel().getEntryEntity("repayplan_entry");
        return repayEntry.stream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getDate("exrepaymentdate")))
                .filter(o -> "1".equals(o.getString("repaystate")))
                .map(o -> o.getDate("exrepaymentdate"))
                .max(Comparator.comparing(o -> o))
                .orElse(null);
    }

    /**
     * Every non-empty expected repayment date in the plan, used to reject duplicates.
     */
    private Set<Date> getExRepayDates() {
        DynamicObjectCollection repayEntry = getModel().getEntryEntity("repayplan_entry");
        return repayEntry.stream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getDate("exrepaymentdate")))
                .map(o -> o.getDate("exrepaymentdate"))
                .collect(Collectors.toSet());
    }

    /**
     * Every non-empty interest payment date in the plan, used to reject duplicates.
     */
    private Set<Date> getExInteresDates() {
        DynamicObjectCollection interestEntry = getModel().getEntryEntity("interest_entry");
        return interestEntry.stream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getDate("interesdate")))
                .map(o -> o.getDate("interesdate"))
                .collect(Collectors.toSet());
    }

    /**
     * When the linked bill's repaymentway satisfies RepaymentWayEnum.isHbfx, both plan grids and
     * their buttons are disabled. The manual interest-row buttons are enabled only when the bill
     * is not locked that way and handinstplan is checked. Unlike isHbfx(), this reads the cached
     * reference without reloading it.
     */
    private void setLockByRepayWay() {
        DynamicObject loanBill = (DynamicObject) this.getModel().getValue("loanbill");
        if (EmptyUtil.isEmpty(loanBill)){
            return;
        }
        boolean isNeedLock = RepaymentWayEnum.isHbfx(loanBill.getString("repaymentway"));
        this.getView().setEnable(!isNeedLock, "repayplan_entry", "interest_entry", "newentryplan", "deleteentryplan", "entryimport", "handinstplan", "calinstplan");
        boolean isHandInstPlan = (boolean) this.getModel().getValue("handinstplan");
        this.getView().setEnable(!isNeedLock && isHandInstPlan, "instplannewentry", "instplandeleteentry", "intplanentryimport");
    }

    /**
     * Rejects an amount when the other non-last rows plus the new value exceed drawamount.
     * Example: drawamount 1000, rows 300, 200, 500; setting row 0 to 450 gives 1000 − 300 − 500 +
     * 450 = 650, accepted, and the last row then becomes 350. Editing the last row to 600 gives
     * 1000 − 500 + 600 = 1100, rejected.
     */
    private void exdrawAmountBeforePost(BeforeFieldPostBackEvent e, String key, int rowIndex, Object value) {
        BigDecimal drawAmt = (BigDecimal) this.getModel().getValue("drawamount");
        BigDecimal allEntryRowsAmt = getAllEntryRowsAmt("exdrawamount");
        DynamicObject rowInfo = this.getModel().getEntryRowEntity("repayplan_entry", rowIndex);
        BigDecimal beforeRowAmt = rowInfo.getBigDecimal("exdrawamount");
        DynamicObjectCollection repayEntry = this.getModel().getEntryEntity("repayplan_entry");
        BigDecimal lastRowAmt = BigDecimal.ZERO;
        if (repayEntry.size() - 1 != rowIndex){
            lastRowAmt = repayEntry.get(repayEntry.size() - 1).getBigDecimal("exdrawamount");
        }
        BigDecimal newRowtotalAmts = allEntryRowsAmt.subtract(beforeRowAmt).subtract(lastRowAmt).add(new BigDecimal(value + ""));
        if (newRowtotalAmts.compareTo(drawAmt) > 0) {
            e.setCancel(true);
            String msg;
            String entityName = this.getModel().getDataEntityType().getName();
            // Entity names starting with ifm or cim get one message, a bond data source another,
            // and everything else the default message.
            if (EmptyUtil.isNoEmpty(entityName) && (entityName.startsWith("ifm") || entityName.startsWith("cim")) ) {
                msg = CfmFormResourceEnum.RepaymentPlanModifyPlugin_8.loadKDString();
            } else if (DataSourceEnum.isBond((String) this.getModel().getValue("datasource"))){
                msg = CfmFormResourceEnum.RepaymentPlanModifyPlugin_10.loadKDString();
            }else {
                msg = CfmFormResourceEnum.RepaymentPlanModifyPlugin_5.loadKDString();
            }
            this.getView().showTipNotification(msg);
            this.getView().updateView(key, rowIndex);
        }
    }

    /**
     * Sums the column as the grid reports it, so the total includes the value of the row currently
     * being edited.
     */
    private BigDecimal getAllEntryRowsAmt(String entryField) {
        EntryGrid entryGrid = this.getControl("repayplan_entry");
        return entryGrid.getSum(entryField);
    }

    /**
     * Checks a new interest payment date in order: the shared repayment-date rule from
     * LoanBillFormHelper, then after the latest paid row's date, then not a duplicate, then the
     * isYkx rule. The first two stop at the first failure; the duplicate check does not return, so
     * it and the isYkx check can both show a tip.
     */
    private void interestBeforePost(BeforeFieldPostBackEvent e, int rowIndex, Object value) {
        String dateFormat = ((DateEdit) getControl("interesdate")).getFormatString();
        Date payIntDate = DateUtils.stringToDate(value.toString(), dateFormat);
        String volidRepayDateResult = LoanBillFormHelper.getVolidRepayDateResult(this.getModel(), payIntDate);
        if (EmptyUtil.isNoEmpty(volidRepayDateResult)) {
            showInterestDateNotification(e, rowIndex, volidRepayDateResult);
            return;
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("interest_entry");
        //已经付息的日期
        Date maxInterestDate = entrys.stream().filter(b -> b.getInt("intstate") == 1)
                .map(b -> b.getDate("interesdate"))
                .max(Date::compareTo)
                .orElse(null);
        // A date equal to the latest paid date is also rejected, since paid rows can no longer
        // move.
        if (maxInterestDate != null && payIntDate.compareTo(maxInterestDate) <= 0) {
            showInterestDateNotification(e, rowIndex, CfmFormResourceEnum.LoanInstPlanModifyPlugin_06
                    .loadKDString(DateUtils.formatString(maxInterestDate, dateFormat)));
            return;
        }
        Set<Date> exInteresDates = getExInteresDates();
        if (exInteresDates.contains(payIntDate)) {
            showInterestDateNotification(e, rowIndex, CfmFormResourceEnum.LoanInstPlanModifyPlugin_10.loadKDString());
        }
        String error = checkForYkx(this.getModel(), payIntDate);
        if (EmptyUtil.isNoEmpty(error)) {
            showInterestDateNotification(e, rowIndex, error);
        }
    }

    /**
     * 对 isYkx 的单据校验付息日期：不得早于借款单的结息日期，且须晚于到期日期。
     * @param model 表单数据模型
     * @param interestDate 付息日期
     * @return 校验不通过时的提示信息，通过时为空字符串
     */
    public static String checkForYkx(IDataModel model, Date interestDate) {
        // Bills for which isYkx is false pass at once with an empty string.
        DynamicObject loanBillApply = model.getDataEntity();
        if (!LoanBillHelper.isYkx(loanBillApply)) {
            return "";
        }
        DynamicObject loanBill = loanBillApply.getDynamicObject("loanbill");
        Date endIntDate = loanBill.getDate("endinstdate");
        // The loan bill reference must be set here; a payment date equal to endinstdate passes,
        // and only an earlier one is rejected.
        if (endIntDate != null && endIntDate.after(interestDate)) {
            return CfmFormResourceEnum.LoanInstPlanModifyPlugin_09.loadKDString(DateUtils.formatString(endIntDate, "yyyy-MM-dd"));
        }
        Date expireDate = loanBillApply.getDate("expiredate");
        // A payment date equal to the expiry date is rejected, as is any earlier one.
        if (expireDate != null && expireDate.compareTo(interestDate) >= 0) {
            LocaleString expireDateProp = CfmBillCommonHelper.getDisPlayPropName(model, "expiredate");
            return CfmFormResourceEnum.LoanInstPlanModifyPlugin_08.loadKDString(expireDateProp, DateUtils.formatString(expireDate, "yyyy-MM-dd"));
        }
        return "";
    }

    /**
     * Cancels the post, shows the message and redraws the cell so it keeps its previous value.
     */
    private void showInterestDateNotification(BeforeFieldPostBackEvent e, int rowIndex, String error) {
        e.setCancel(true);
        this.getView().showTipNotification(error);
        this.getView().updateView("interesdate", rowIndex);
    }

    /**
     * Acts only when manual planning is switched on. With no loan bill chosen, the checkbox is
     * reset silently and the manual buttons are disabled; switching it off changes nothing here.
     */
    private void isHandinstPlanChgEvt(boolean isHandin) {
        if (isHandin) {
            String error = checkLoanBillNotEmpty();
            if (EmptyUtil.isNoEmpty(error)) {
                this.getView().showTipNotification(error);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "handinstplan", false);
                this.getView().setEnable(Boolean.FALSE, "instplannewentry", "instplandeleteentry", "intplanentryimport", "calinstplan");
            } else {
                this.getView().setEnable(Boolean.TRUE, "instplannewentry", "instplandeleteentry", "intplanentryimport", "calinstplan");
            }
        }
    }

    /**
     * Returns the localised message when no loan bill number is set, otherwise null; callers treat
     * a non-empty result as failure.
     */
    private String checkLoanBillNotEmpty() {
        if (EmptyUtil.isEmpty(this.getModel().getValue("loanbillno"))) {
            LocaleString loanBillno = CfmBillCommonHelper.getDisPlayPropName(this.getModel(), "loanbillno");
            return CfmFormResourceEnum.LoanInstPlanModifyPlugin_03.loadKDString(loanBillno);
        }
        return null;
    }

    /**
     * Stops at the first repayment row without an expected date and reports its 1-based row number
     * in a message chosen by the form's data source.
     */
    private boolean isExRepaymentDateNull() {
        DynamicObjectCollection repayEntry = this.getModel().getEntryEntity("repayplan_entry");
        int size = repayEntry.size();
        for (int i = 0; i < size; i++) {
            DynamicObject repayPlan = repayEntry.get(i);
            if (EmptyUtil.isEmpty(repayPlan.getDate("exrepaymentdate"))) {
                String dataSource = (String)this.getModel().getValue("datasource");
                AbstractBizResource bizResource = (new BizResourceFactory()).getBizResource(dataSource);
                this.getView().showErrorNotification(String.format(bizResource.getExRepaymentDateNull(), i + 1));
                return true;
            }
        }
        return false;
    }

    /**
     * The callback id carries the operation key so confirmCallBack can tell which operation to
     * re-invoke.
     */
    private void showConfirmTip(String callKey) {
        this.getView().showConfirm(CfmFormResourceEnum.LoanInstPlanModifyPlugin_01.loadKDString(), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(String.format("handInstPlan_callBackId_%s", callKey), this));
    }

    private void reCalInstPlanAndSetVal(boolean isHand) {
        DynamicObject loanBill = getLoanBill();
        if (EmptyUtil.isEmpty(loanBill) || loanBill == null) {
            return;
        }
        // The reloaded bill's plan entries are replaced by the form's current rows, so the
        // calculation uses the user's unsaved edits rather than the stored plans.
        DynamicObjectCollection repayEntry = loanBill.getDynamicObjectCollection("repayplan_entry");
        repayEntry.clear();
        DynamicObjectCollection newRepay = this.getModel().getEntryEntity("repayplan_entry");
        repayEntry.addAll(newRepay);
        DynamicObjectCollection interestEntry = loanBill.getDynamicObjectCollection("interest_entry");
        interestEntry.clear();
        DynamicObjectCollection newInterest = this.getModel().getEntryEntity("interest_entry");
        interestEntry.addAll(newInterest);
        Pair<BigDecimal, List<IntBillExtInfo>> intBills = null;
        // Manual dates are used only when handinstplan is checked and isHbfx is false; otherwise
        // the system rules compute the interest plan.
        if (isHand && !isHbfx()) {
            //按用户手工调整的付息日期计算利息
            DynamicObjectCollection entrys = (DynamicObjectCollection)this.getModel().getValue("interest_entry");
            // A row without a payment date aborts the whole recalculation, leaving the interest
            // grid as it was.
            if (!checkEntrys(loanBill, entrys)) {
                return;
            }
            List<PlanCallResult> intPlanList = new ArrayList<>(entrys.size());
            for (DynamicObject entry : entrys) {
                PlanCallResult callResult = new PlanCallResult();
                // Rows paid as prepaid interest take the bill's expiry date as their business
                // date; other rows use their own payment date.
                if (LoanBillHelper.isPrePayint(entry.getString("intway"))) {
                    callResult.setBizDate(loanBill.getDate("expiredate"));
                } else {
                    callResult.setBizDate(entry.getDate("interesdate"));
                }
                intPlanList.add(callResult);
            }
            intBills = InterestCalcHelper.callIntPlanByHand(loanBill, intPlanList);
        } else {
            //按系统规则计算利息
            intBills = InterestCalcHelper.callIntPlan(loanBill);
        }

        // The computed plan is written into the in-memory bill and then loaded back into the
        // interest grid.
        LoanWriteBackHelper.loanBillWriteBack(intBills, loanBill, false);
        this.loadInterestPlan(loanBill);
    }

    /**
     * Returns false at the first interest row lacking a payment date, after showing its 1-based
     * row number in a message chosen by the bill's data source.
     */
    private boolean checkEntrys(DynamicObject loanBill, DynamicObjectCollection instPlans) {
        int size = instPlans.size();
        for (int i = 0; i < size; i++) {
            DynamicObject instPlan = instPlans.get(i);
            Date interesDate = instPlan.getDate("interesdate");
            if (EmptyUtil.isEmpty(interesDate)) {
                AbstractBizResource bizResource = (new BizResourceFactory()).getBizResource(loanBill.getString("datasource"));
                this.getView().showErrorNotification(String.format(bizResource.getLbPreInstDateIsNotnull(),i + 1));
                return false;
            }
        }
        return true;
    }

    private void initDateEnable() {
        DynamicObject loanBill = (DynamicObject)this.getModel().getValue("loanbill");
        if (EmptyUtil.isEmpty(loanBill)) {
            return;
        }
        // Reloads the stored bill so the lock decision does not depend on the form's cached copy.
        loanBill = LoanBillRepository.getLoanBillById(loanBill.getLong("id"));
        // Start date, term and expiry are locked once the bill has a voucher or any of the last
        // repayment, interest settlement, prepaid interest settlement or renewal expiry dates is
        // set.
        boolean isLock = loanBill.getBoolean("isvoucher") ||
                EmptyUtil.isNoEmpty(loanBill.getDate("lastrepaydate")) ||
                EmptyUtil.isNoEmpty(loanBill.getDate("endinstdate")) ||
                EmptyUtil.isNoEmpty(loanBill.getDate("endpreinstdate")) ||
                EmptyUtil.isNoEmpty(loanBill.getDate("renewalexpiredate"));
        this.getView().setEnable(!isLock, "startintdate", "term", "expiredate");
    }

    /**
     * Fully locks interest rows whose intstate is 1. The payment date is also locked on the first
     * prepaid-interest row of an isYkx bill, and on every row when isHbfx is true, which also
     * disables the manual row buttons. This method only disables and never re-enables anything.
     */
    private void setCanEditByIntState() {
        DynamicObject loanBillApply = getModel().getDataEntity(true);
        DynamicObjectCollection entrys = loanBillApply.getDynamicObjectCollection("interest_entry");
        boolean isHbfx = isHbfx();
        int size = entrys.size();
        for (int i = 0; i < size; i++) {
            DynamicObject intPlan = entrys.get(i);
            if (intPlan.getInt("intstate") == 1) {
                this.getView().setEnable(Boolean.FALSE, i, "interesdate", "interestcalamount", "instdescription", "intaccount", "intstartdate", "intenddate", "intstate", "intway");
            }
            if ((LoanBillHelper.isYkx(loanBillApply) && i == 0 && LoanBillHelper.isPrePayint(intPlan.getString("intway")))
                    || isHbfx) {
                this.getView().setEnable(Boolean.FALSE, i, "interesdate");
            }
        }
        if (isHbfx) {
            this.getView().setEnable(Boolean.FALSE, "instplannewentry", "instplandeleteentry", "intplanentryimport");
        }
    }

    /**
     * Locks the editable columns of every repayment row whose repaystate is 1, so repaid
     * instalments cannot be changed.
     */
    private void setCanEditByRepayState() {
        DynamicObjectCollection repayEntry = getModel().getEntryEntity("repayplan_entry");
        int size = repayEntry.size();
        for (int i = 0; i < size; i++) {
            DynamicObject repayPlan = repayEntry.get(i);
            if (repayPlan.getInt("repaystate") == 1) {
                this.getView().setEnable(Boolean.FALSE, i, "exrepaymentdate", "exdrawamount", "erepayamount", "enotrepayamount", "repayaccount", "repaymentdesc");
            }
        }
    }

    /**
     * Reloads the linked bill and, only when both are set, overwrites its start and expiry dates
     * with the form's values, so plan calculations see unsaved date edits. Returns null when no
     * bill is linked.
     */
    private DynamicObject getLoanBill() {
        DynamicObject loanBill = (DynamicObject) this.getModel().getValue("loanbill");
        if (EmptyUtil.isEmpty(loanBill) || loanBill == null) {
            return null;
        }
        loanBill = TmcDataServiceHelper.loadSingle(loanBill.getPkValue(), "cfm_loanbill");
        Date startIntDate = (Date) this.getModel().getValue("startintdate");
        Date expireDate = (Date) this.getModel().getValue("expiredate");
        if (EmptyUtil.isNoEmpty(startIntDate) && EmptyUtil.isNoEmpty(expireDate)) {
            loanBill.set("startintdate", startIntDate);
            loanBill.set("expiredate", expireDate);
        }
        return loanBill;
    }
}

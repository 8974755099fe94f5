/*
 * Lets a user pick a loan bill, then view, edit and recalculate its interest-payment plan rows in
 * the "interest_entry" grid. Picking goes click on "loanbill" → openLoanBill list with filters →
 * closedCallBack loads the chosen bill into this model. The "calinstplan" operation is gated in
 * beforeDoOperation: it asks for confirmation unless "handinstplan" is set or the "ispassVoid"
 * option is "true", and confirmCallBack re-invokes it with that option. After it succeeds,
 * reCalInstPlanAndSetVal rebuilds the plan, manually or automatically according to "handinstplan",
 * and setCanEditByIntState re-applies the row locks.
 */
package kd.tmc.cfm.formplugin.loanbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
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
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.formplugin.common.LoanBillApplyFormHelper;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class LoanInstPlanModifyPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(LoanInstPlanModifyPlugin.class);

    /**
     * Hooks the "loanbill" text field as a click target, which opens the bill picker, and filters
     * the "intaccount" F7 list through beforeF7Select; either control may be absent on a given
     * form, hence the checks.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit loanBillNumber = this.getControl("loanbill");
        if (EmptyUtil.isNoEmpty(loanBillNumber)) {
            loanBillNumber.addClickListener(this);
        }
        BasedataEdit intAccount = this.getControl("intaccount");
        if (EmptyUtil.isNoEmpty(intAccount)) {
            intAccount.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form starts with no bill chosen; the field is cleared without firing change events
        // so no recalculation is triggered.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loanbill", null);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CfmBillCommonHelper.setRepayIntPlanBotnVisable(this.getView());
        String formId = this.getView().getFormShowParameter().getFormId();
        // Required-field markers depend on which form is hosting this plugin; only these two form
        // ids get extra required fields.
        if ("ifm_loanbill_repayplan_l".equals(formId)) {
            // 设置付息日、计息金额为必填项
            CfmBillCommonHelper.setSignMustInput(this.getView(), Boolean.TRUE, new String[]{"interesdate", "interestcalamount"});
        }
        if ("ifm_loanbill_intplan".equals(formId)) {
            CfmBillCommonHelper.setSignMustInput(this.getView(), Boolean.TRUE, new String[]{"loanbill"});
        }
        // The model itself is the loan bill, so for any status other than add-new the "loanbill"
        // text field is filled with the bill's own billno for display.
        if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus()) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loanbill", this.getModel().getValue("billno"));
        }
        //根据计息状态，控制分录的编辑状态
        setCanEditByIntState();
        // In edit status the bill is fixed, so the picker field is locked.
        if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"loanbill"});
        }
        // When validateCfmPlanParam returns true the save button is disabled, leaving the plan
        // read-only to saving.
        if (LoanBillApplyFormHelper.validateCfmPlanParam(this.getModel().getDataEntity())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_instplansave"});
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent args) {
        String propName = args.getProperty().getName();
        // Settle-center creditors get accounts of class "I" restricted to the creditor as bank and
        // to the header currency; other creditor types get class "B" and exclude "I". Only
        // "normal" or "freeze" accounts are listed in both cases.
        if ("intaccount".equals(propName)) {
            String creditorType = (String) this.getModel().getValue("creditortype");
            String acctClassify = StringUtils.equals(creditorType, CreditorTypeEnum.SETTLECENTER.getValue()) ? "I" : "B";
            QFilter qFilter = new QFilter("acctstatus", "in", new String[]{"normal", "freeze"});
            qFilter.and(new QFilter("acctclassify", "=", acctClassify));
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
                Long creditorId = this.getModel().getDataEntity().getLong("creditor");
                if (EmptyUtil.isNoEmpty(creditorId)) {
                    qFilter.and(new QFilter("bank.id", "=", creditorId));
                }
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                if (EmptyUtil.isNoEmpty(currency)) {
                    qFilter.and("currency.fbasedataid", "=", currency.getPkValue());
                }

            } else {
                qFilter.and(new QFilter("acctclassify", "!=", "I"));
            }
            ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
            // Replaces any filters already on the list with this single combined filter.
            showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
        }
    }

    private void showConfirmTip(String flag) {
        // The callback id embeds the flag, so confirmCallBack tells the sources apart; with
        // "calinstplan" the id becomes "handInstPlan_callBackId_calinstplan".
        this.getView().showConfirm(CfmFormResourceEnum.LoanInstPlanModifyPlugin_01.loadKDString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener(String.format("handInstPlan_callBackId_%s", flag), this));
    }

    /**
     * Locks cells row by row from the current data; it is called after binding and again after
     * each successful plan calculation, because recalculation can change intstate values.
     */
    private void setCanEditByIntState() {
        DynamicObject loanBill = this.getModel().getDataEntity(true);
        boolean isHbfx = LoanBillHelper.isHbfx(loanBill);
        DynamicObjectCollection entrys = loanBill.getDynamicObjectCollection("interest_entry");
        int size = entrys.size();
        for (int i = 0; i < size; i++) {
            DynamicObject repayPlan = entrys.get(i);
            // Rows with intstate 1 have every plan field locked.
            if (repayPlan.getInt("intstate") == 1) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"interesdate", "interestcalamount", "instdescription", "intaccount", "intstartdate", "intenddate", "intstate", "intway"});
            }
            // 预扣息第一笔或 isHbfx 时付息日不可编辑
            if (LoanBillHelper.isYkx(loanBill) && i == 0 && LoanBillHelper.isPrePayint(repayPlan.getString("intway")) || isHbfx) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"interesdate"});
            }
        }
        // isHbfx 时不允许新增、删除、引入利息计划分录
        if (isHbfx) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"instplannewentry", "instplandeleteentry", "intplanentryimport"});
        }
    }

    /**
     * Validates entry fields before their values reach the model; cancelling leaves the model
     * untouched.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        int rowIndex = e.getRowIndex();
        Object value = e.getValue();
        switch (key) {
            case "handinstplan":
                handinstPlanBeforePost(e, rowIndex, (boolean) value);
                break;
            case "interesdate":
                interestBeforePost(e, rowIndex, value);
                break;
        }
    }

    private void handinstPlanBeforePost(BeforeFieldPostBackEvent e, int rowIndex, boolean isHandin) {
        // Only switching manual mode on needs a selected bill; switching it off passes through
        // unchecked.
        if (isHandin) {
            String error = checkLoanBillNotEmpty();
            if (EmptyUtil.isNoEmpty(error)) {
                e.setCancel(true);
                this.getView().showTipNotification(error);
                // Redraws the checkbox so the display reverts to the model value after the
                // cancelled post.
                this.getView().updateView("handinstplan", rowIndex);
            }
        }
    }

    /**
     * Rejects a payment date already present on any row. For example, with rows dated Mar 31 and
     * Jun 30, typing Jun 30 on a third row cancels the post and restores that row's shown value.
     */
    private void interestBeforePost(BeforeFieldPostBackEvent e, int rowIndex, Object value) {
        String dateFormat = ((DateEdit) this.getControl("interesdate")).getFormatString();
        Date payIntDate = DateUtils.stringToDate(value.toString(), dateFormat);
        DynamicObjectCollection interestEntry = this.getModel().getEntryEntity("interest_entry");
        // Rows with an empty payment date are skipped, so they never cause a duplicate match.
        Set<Date> exInteresDates = interestEntry.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDate("interesdate"))).map(o -> o.getDate("interesdate")).collect(Collectors.toSet());
        if (exInteresDates.contains(payIntDate)) {
            e.setCancel(true);
            this.getView().showTipNotification(CfmFormResourceEnum.LoanInstPlanModifyPlugin_10.loadKDString());
            this.getView().updateView("interesdate", rowIndex);
        }
    }

    /**
     * Returns null when a bill is selected, otherwise a localized message naming the field; the
     * investment loan entity uses its own message instead.
     */
    private String checkLoanBillNotEmpty() {
        if (EmptyUtil.isEmpty(this.getModel().getValue("loanbill"))) {
            LocaleString loanBillPropName = CfmBillCommonHelper.getDisPlayPropName(this.getModel(), "loanbill");
            if (this.getView().getEntityId().equals("cim_invest_loanbill")) {
                return CfmFormResourceEnum.RepaymentPlanModifyPlugin_3.loadKDString();
            }
            return CfmFormResourceEnum.LoanInstPlanModifyPlugin_03.loadKDString(loanBillPropName);
        }
        return null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Both callback ids re-run "calinstplan" with "ispassVoid" set to "true" on Yes, which
        // makes beforeDoOperation skip the confirmation a second time.
        switch (callBackId) {
            case "handInstPlan_callBackId_handinstplan":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ispassVoid", "true");
                    this.getView().invokeOperation("calinstplan", option);
                } else {
                    // For the "handinstplan" prompt, answering No puts manual mode back on.
                    this.getModel().setValue("handinstplan", Boolean.TRUE);
                }
                break;
            case "handInstPlan_callBackId_calinstplan":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ispassVoid", "true");
                    this.getView().invokeOperation("calinstplan", option);
                }
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if ("interest_entry".equals(entryName)) {
            // Each added interest row gets header defaults; negative indexes are skipped.
            for (RowDataEntity row : e.getRowDataEntities()) {
                int index = row.getRowIndex();
                if (index >= 0) {
                    this.newScheduleEntry(index);
                }
            }
        }
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("interest_entry".equals(entryName)) {
            // Every selected row is checked, so one blocked row cancels the whole deletion, and a
            // tip is shown for each blocked row.
            for (int index : e.getRowIndexs()) {
                String repayState = (String) this.getModel().getValue("intstate", index);
                // intstate is read here as the string "1", the same state that locks a row in
                // setCanEditByIntState.
                if ("1".equals(repayState)) {
                    String ispayIntStatePropName = CfmBillCommonHelper.getPropLocalDisplayName(this.getView(), "intstate");
                    this.getView().showTipNotification(CfmFormResourceEnum.LoanInstPlanModifyPlugin_05.loadKDString(ispayIntStatePropName));
                    e.setCancel(true);
                }
                DynamicObject loanBill = getModel().getDataEntity(false);
                String intWay = (String) this.getModel().getValue("intway", index);
                // The first row cannot be deleted when the bill isYkx and that row's intway is a
                // prepay way.
                if (LoanBillHelper.isYkx(loanBill) && index == 0 && LoanBillHelper.isPrePayint(intWay)) {
                    this.getView().showTipNotification(CfmFormResourceEnum.LoanInstPlanModifyPlugin_07.loadKDString());
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            switch (key) {
                case "loanbill":
                    openLoanBill();
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Runs for every operation on this form, so no operation proceeds without a selected bill.
        String error = checkLoanBillNotEmpty();
        if (EmptyUtil.isNoEmpty(error)) {
            args.setCancel(true);
            this.getView().showTipNotification(error);
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            //计算计划
            case "calinstplan":
                Boolean isHandinstPlan = (Boolean) this.getModel().getValue("handinstplan");
                // Automatic calculation needs confirmation: when "handinstplan" is off and the
                // option was not set by confirmCallBack, the operation is cancelled and the prompt
                // shown instead. In manual mode it runs straight away.
                if (!"true".equals(formOperate.getOption().getVariableValue("ispassVoid", "")) && !isHandinstPlan) {
                    this.showConfirmTip(operateKey);
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "instplansave":
                // A successful save reloads the form so the grid shows the stored plan.
                if (operationResult != null && operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "calinstplan":
                if (operationResult != null && operationResult.isSuccess()) {
                    // The operation result only signals success; the plan rows are then rebuilt in
                    // this form, using the current manual flag.
                    this.reCalInstPlanAndSetVal((boolean) this.getModel().getValue("handinstplan"));
                    setCanEditByIntState();
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case "interestsettledplan":
                // Clearing the settled-plan field is not allowed: the previous value is put back
                // silently and no recalculation runs.
                if (this.getModel().getValue("interestsettledplan") == null) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "interestsettledplan", e.getChangeSet()[0].getOldValue());
                    return;
                }
                this.reCalInstPlanAndSetVal((boolean) this.getModel().getValue("handinstplan"));
                break;
            case "interesdate":
                // 修改付息日时触发计算
                this.getView().invokeOperation("calinstplan");
                break;
        }
    }

    /**
     * In manual mode, the user's rows supply the dates and InterestCalcHelper.callIntPlanByHand
     * computes the amounts. Otherwise callIntPlan derives the whole plan from the bill. Either way
     * the result pair is written back onto the model's data entity and the grid is redrawn.
     */
    private void reCalInstPlanAndSetVal(boolean isHand) {
        DynamicObject loanBill = this.getModel().getDataEntity(true);
        Pair<BigDecimal, List<IntBillExtInfo>> intBills = null;
        if (isHand) {
            DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("interest_entry");
            // Any row without a payment date aborts the manual calculation after an error is
            // shown, so nothing is written back.
            if (!checkEntrys(loanBill, entrys)) return;
            List<PlanCallResult> intPlanList = new ArrayList<>(entrys.size());
            for (DynamicObject entry : entrys) {
                PlanCallResult callResult = new PlanCallResult();
                // Prepay rows are dated at the bill's expiredate rather than at their own payment
                // date.
                if (LoanBillHelper.isPrePayint(entry.getString("intway"))) {
                    callResult.setBizDate(loanBill.getDate("expiredate"));
                } else {
                    callResult.setBizDate(entry.getDate("interesdate"));
                }
                intPlanList.add(callResult);
            }
            intBills = InterestCalcHelper.callIntPlanByHand(loanBill, intPlanList);
        } else {
            intBills = InterestCalcHelper.callIntPlan(loanBill);
        }

        LoanWriteBackHelper.loanBillWriteBack(intBills, this.getModel().getDataEntity(), false);
        this.getView().updateView("interest_entry");
    }

    /**
     * Reports only the first empty payment date, numbered from 1, so an empty date on the third
     * row reports 3. The message text comes from the bill's datasource.
     */
    private boolean checkEntrys(DynamicObject loanBill, DynamicObjectCollection instPlans) {
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanBill.getString("datasource"));
        int size = instPlans.size();
        for (int i = 0; i < size; i++) {
            DynamicObject instPlan = instPlans.get(i);
            Date interesDate = instPlan.getDate("interesdate");
            if (EmptyUtil.isEmpty(interesDate)) {
                this.getView().showErrorNotification(String.format(bizResource.getLbPreInstDateIsNotnull(), i + 1));
                return false;
            }
        }
        return true;
    }

    private void newScheduleEntry(int index) {
        DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
        // New rows default the interest account to the header "accountbank" and intstate to "0";
        // these values are set without property-change events, so propertyChanged does not start a
        // recalculation.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intaccount", accountBank, index);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intstate", "0", index);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // Only the "loanbill" picker result is handled, and only its first selected row is used.
        if ("loanbill".equals(e.getActionId()) && EmptyUtil.isNoEmpty(returnData)) {
            Object id = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            ((IBillModel) this.getModel()).load(id);
            // The text field shows the chosen bill number without firing change events.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loanbill", ((ListSelectedRowCollection) returnData).get(0).getBillNo());
            this.getView().updateView();
        }
    }

    private void openLoanBill() {
        // Closed-out draws are never offered.
        QFilter qFilter = new QFilter("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue());
        String loanType = (String) this.getModel().getValue("loantype");
        // A "biztype" custom parameter, given as comma-separated values such as "a,b", takes
        // priority; otherwise the current loantype widens to its same-type group.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("biztype")) {
            String bizType = this.getView().getFormShowParameter().getCustomParam("biztype");
            String[] bizTypes = bizType.split(",");
            if (EmptyUtil.isNoEmpty(bizTypes)) {
                qFilter.and(new QFilter("loantype", "in", bizTypes));
            }
        } else if (EmptyUtil.isNoEmpty(loanType)) {
            qFilter.and(new QFilter("loantype", "in", BizTypeEnum.getSameTypeComb(loanType)));
        }

        String billFormId = this.getView().getFormShowParameter().getFormId();
        // The hosting form id decides which datasource the listed bills must come from; other form
        // ids add no datasource filter.
        if ("cim_invest_loanb_intplan".equals(billFormId)) {
            qFilter.and("datasource", "=", DataSourceEnum.INVEST.getValue());
        } else if ("cfm_loanbill_bond_intplan".equals(billFormId)) {
            qFilter.and("datasource", "=", DataSourceEnum.BOND.getValue());
        } else if ("ifm_loanbill_intplan".equals(billFormId)) {
            qFilter.and("datasource", "=", DataSourceEnum.IFM.getValue());
        } else if ("cfm_loanbill_intplan".equals(billFormId)) {
            qFilter.and("datasource", "=", DataSourceEnum.CFM.getValue());
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        // The list is limited to main organizations the user is authorised for in this app.
        qFilter.and(TmcOrgDataHelper.getAuthMainOrgFilter(appId, this.getModel().getDataEntityType().getName()));
        // 排除这些还款方式的借款单
        List<String> repayWays = Arrays.asList(RepaymentWayEnum.debx.getValue(), RepaymentWayEnum.debj.getValue(), RepaymentWayEnum.dbdx.getValue());
        // Bills with these three repayment ways are excluded from the list.
        qFilter.and(new QFilter("repaymentway", "not in", repayWays));
        qFilter.and(CfmBillCommonHelper.getIntPlanFilter());
        // The list opens on the hosting form's own id.
        ListShowParameter paramter = ShowFormHelper.createShowListForm(billFormId, false, 0, true);
        paramter.getListFilterParameter().setFilter(qFilter);
        logger.info("LoanInstPlanModifyPlugin filter:" + qFilter);
        // The "loanbill" action id ties the selection back to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "loanbill");
        paramter.setCloseCallBack(closeCallBack);
        this.getView().showForm(paramter);
    }

}

/*
 * Drives the edit form of a contract change application (cfm, cim, ifm and fl form variants) that
 * is built from an existing loan or lease contract. The user picks a contract through a click F7
 * on the contract number, or the form opens with one passed in. The listed header fields, the
 * syndicate, project and guarantee rows, and the letter-of-guarantee rows are then copied into the
 * model. Clearing the contract number, or picking another contract, first resets those copied
 * fields and entries through clear(). Later edits are checked against the linked contract: amount
 * changes against the drawn amount and open draw plan rows, and account F7 lists against the
 * company, creditor type and currency.
 */
package kd.tmc.cfm.formplugin.contractapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.ContractApplyHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.GuaUseStatusEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ContractApplyEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Fields read from gm_guaranteeuse when working out the editable ratio; gsrcbillid is also the
     * key that the rows are grouped by.
     */
    private static final String[] GCProps = new String[]{
            "gcontract",
            "gratio",
            "gsrcbillid"
    };
    /**
     * Filled once in the static block below. It decides both which contract properties
     * initByLoanContract copies and which header fields clear() nulls, so a field added here is
     * handled both ways.
     */
    private static final List<String> propList = new ArrayList(44);

    /**
     * Action id that closedCallBack matches to tell the contract list's close event apart from
     * other callbacks.
     */
    public static final String SELECT_CONTRACT_BILL_CALLBACK = "selectContractBillCallBack";
    public static final String STATUS = "billstatus";

    /**
     * List form ids that getF7TypeFilter opens, one for each form variant.
     */
    public static final String CFM_LOANCONTRACTBILL_F7 = "cfm_loancontractbill_f7";
    public static final String CIM_LOANCONTRACTBILL_F7 = "cim_loancontractbill_f7";
    public static final String IFM_LOANCONTRACTBILL_F7 = "ifm_loancontractbill_f7";
    public static final String FL_LEASECONTRACTBILL_F7 = "fl_leasecontractbill_f7";

    // fields copied from the loan contract and cleared again when the contract is removed
    static {
        propList.add("registorg");
        propList.add("org");
        propList.add("lenderapplyno");
        propList.add("loantype");
        propList.add("finproduct");
        propList.add("productfactory");
        propList.add("textcreditor");
        propList.add("contractno");
        propList.add("contractname");
        propList.add("bizdate");
        propList.add("startdate");
        propList.add("term");
        propList.add("enddate");
        propList.add("creditortype");
        propList.add("currency");
        propList.add("amount");
        propList.add("drawway");
        propList.add("loanuse");
        propList.add("accountbank");
        propList.add("loaneracctbank");
        propList.add("guarantee");
        propList.add("region");
        propList.add("confirmdescription");
        propList.add("description");
        propList.add("creditor");
        propList.add("creditorg");
        propList.add("debtor");
        propList.add("settlecenter");
        propList.add("iscallint");
        propList.add("interesttype");
        propList.add("referencerate");
        propList.add("ratesign");
        propList.add("ratefloatpoint");
        propList.add("rateadjuststyle");
        propList.add("rateadjustcycle");
        propList.add("rateadjustcycletype");
        propList.add("rateadjustdate");
        propList.add("interestrate");
        propList.add("floatingratio");
        propList.add("repaymentway");
        propList.add("settleintmode");
        propList.add("basis");
        propList.add("stageplan");
        propList.add("interestsettledplan");
        propList.add("islimitclause");
        propList.add("limitclauseexplain");
        propList.add("otherexplain");
        propList.add("drawamount");
        propList.add("notrepayamount");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // contractbillno is a text field that opens a list when clicked, so it gets a click
        // listener rather than an F7 listener.
        TextEdit loanContractTextF7 = this.getControl("contractbillno");
        BasedataEdit  accountBankControl = this.getControl("accountbank");
        BasedataEdit  loanerAcctBank = this.getControl("loaneracctbank");

        loanContractTextF7.addClickListener(this);
        accountBankControl.addBeforeF7SelectListener(this);
        // On the ifm variant the lender account F7 gets no listener, so accountBankF7Evt never
        // filters it there.
        if(!"ifm_contract_apply".equals(getView().getFormShowParameter().getFormId())) {
            loanerAcctBank.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill opened with the custom parameter loancontractbill is filled from that
        // contract straight away, the same way a pick from the list fills it.
        Object loanContractBillId = this.getView().getFormShowParameter().getCustomParam("loancontractbill");
        if (EmptyUtil.isNoEmpty(loanContractBillId)) {
            this.initByLoanContract(loanContractBillId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data bind, so the repayment combo is limited again whenever the form is
        // loaded or refreshed.
        initRepaymentWay();
    }

    /**
     * Locks the repayment way when it is "hbfx", otherwise restricts the selectable repayment ways.
     */
    private void initRepaymentWay() {
        // When the current value is hbfx the field is only disabled and keeps its value. Otherwise
        // the combo is rebuilt with exactly the five ways listed below, so hbfx cannot be chosen
        // for a new value.
        String repayment = (String) getModel().getValue("repaymentway");
        if (RepaymentWayEnum.isHbfx(repayment)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"repaymentway"});
        } else {
            ComboEdit repaymentWay = getControl("repaymentway");
            List<RepaymentWayEnum> wayEnums = Arrays.asList(RepaymentWayEnum.bqhblsbq, RepaymentWayEnum.dqhblsbq, RepaymentWayEnum.bqhbdqhx, RepaymentWayEnum.dqhbdqhx, RepaymentWayEnum.zdyhk);
            List<ComboItem> comboItems = new ArrayList<>(wayEnums.size());
            for (RepaymentWayEnum wayEnum : wayEnums) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(wayEnum.getName()));
                item.setValue(wayEnum.getValue());
                comboItems.add(item);
            }
            repaymentWay.setComboItems(comboItems);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        switch (opKey) {
            case "submit":
                // Only submit passes extra variables: the form id and the entity name are handed
                // to the server-side operation, which runs the same way for all form variants.
                op.getOption().setVariableValue("formId", ((FormView) getView()).getFormId());
                op.getOption().setVariableValue("op_from_edit_form", getView().getModel().getDataEntityType().getName());
        }
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String field = e.getKey();
        switch (field) {
            // Only amount is checked before post-back; a rejected value is cancelled and never
            // reaches the model or propertyChanged.
            case "amount":
                this.validateAmountChgEvent(e);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is read, which matches a single field edited by the
        // user.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "contractbillno":
                // Emptying the contract number unlinks the contract and wipes everything copied
                // from it; a non-empty value set by initByLoanContract passes through without
                // effect.
                if (EmptyUtil.isEmpty(newValue)) {
                    this.clear();
                }
                break;
            case "repaymentway":
                this.repaymentWayOnChanged((String) newValue);
                break;
            case "amount":
                // Runs after a valid amount has been accepted, so it compares the new value with
                // the contract amount.
                this.setGuaAmtColumnColor();
                break;
        }
    }

    private void repaymentWayOnChanged(String repaymentWay) {
        // For example, dqhbdqhx meets both conditions: stageplan and interestsettledplan become
        // required and settleintmode becomes gdpljx. bqhblsbq meets neither, so both plans are
        // no longer required and settleintmode is reset to lsbq.
        if (RepaymentWayEnum.isHbfx(repaymentWay) || RepaymentWayEnum.isDqhbdqhx(repaymentWay) || RepaymentWayEnum.isDqhblsbq(repaymentWay)) {
            TmcViewInputHelper.registerMustInput(this.getView(), new String[]{"stageplan"});
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), false, "stageplan");
        }
        if (RepaymentWayEnum.isBqhbdqhx(repaymentWay) || RepaymentWayEnum.isDqhbdqhx(repaymentWay)) {
            TmcViewInputHelper.registerMustInput(this.getView(), new String[]{"interestsettledplan"});
            this.getModel().setValue("settleintmode", SettleIntModeEnum.gdpljx.getValue());
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), false, "interestsettledplan");
            this.getModel().setValue("settleintmode", SettleIntModeEnum.lsbq.getValue());
        }
    }

    // builds the contract F7 list for the current form, or null for an unknown form
    protected ListShowParameter getF7TypeFilter() {
        String formId = this.getView().getFormShowParameter().getFormId();
        ListShowParameter showParameter = null;
        // Each branch picks the list form for its variant and adds a base filter chained with
        // or/and, in the order written. The grouping of the chain follows QFilter's own chaining.
        if ("cfm_contract_apply".equals(formId)) {
            showParameter = ShowFormHelper.createShowListForm(CFM_LOANCONTRACTBILL_F7, false);
            QFilter filter = new QFilter("org", ">", 0L)
                    .or(new QFilter("datasource", "!=", DataSourceEnum.INVEST.getValue()))
                    .and(new QFilter("loantype", "!=", BizTypeEnum.BOND.getValue()))
                    .and(new QFilter("datasource", "!=", DataSourceEnum.FL.getValue()));
            showParameter.getListFilterParameter().getQFilters().add(filter);

        } else if ("cim_contract_apply".equals(formId)) {
            showParameter = ShowFormHelper.createShowListForm(CIM_LOANCONTRACTBILL_F7, false);
            QFilter filter = new QFilter("creditorg", ">", 0L)
                    .or(new QFilter("datasource", "=", DataSourceEnum.INVEST.getValue()))
                    .and(new QFilter("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue()))
                    .and(new QFilter("loantype", "in", new String[]{BizTypeEnum.ENTRUST.getValue(), BizTypeEnum.EC.getValue()}));
            showParameter.getListFilterParameter().getQFilters().add(filter);

        } else if ("ifm_contract_apply".equals(formId)) {
            showParameter = ShowFormHelper.createShowListForm(IFM_LOANCONTRACTBILL_F7, false);
            QFilter filter = new QFilter("org", ">", 0L)
                    .or(new QFilter("datasource", "!=", DataSourceEnum.INVEST.getValue()))
                    .and(new QFilter("creditortype", "=", CreditorTypeEnum.SETTLECENTER.getValue()));
            showParameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("fl_contract_apply".equals(formId)) {
            // The fl variant also requires the executing contract status inside its base filter,
            // on top of the same check added in click.
            showParameter = ShowFormHelper.createShowListForm(FL_LEASECONTRACTBILL_F7, false);
            QFilter filter = new QFilter("org", ">", 0L)
                    .and("contractstatus", "=", ContractStatusEnum.EXECUTING.getValue())
                    .and(new QFilter("datasource", "=", DataSourceEnum.FL.getValue()));
            showParameter.getListFilterParameter().getQFilters().add(filter);
        } else {
            // A form id not handled above gives null, and click then opens nothing.
            return null;
        }
        return showParameter;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            if (key.equals("contractbillno")) {
                ListShowParameter showParameter = getF7TypeFilter();
                if (null == showParameter) {
                    return;
                }

                // Conditions added by the click handler: audited bills only, orgs the user has
                // permission for, and executing contracts.
                QFilter qFilter = new QFilter(STATUS, "=", BillStatusEnum.AUDIT.getValue());

                showParameter.setCloseCallBack(new CloseCallBack(this, SELECT_CONTRACT_BILL_CALLBACK));

                // Looks up the orgs the current user may access for this app and entity. When the
                // result says the user has all orgs, no org condition is added.
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "08",
                        this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), "47156aff000000ac");
                if (result != null && !result.hasAllOrgPerm()) {
                    qFilter.and("org", "in", result.getHasPermOrgs());
                }
                qFilter.and("contractstatus", "=", ContractStatusEnum.EXECUTING.getValue());

                // keep the contract already referenced by this saved bill selectable
                if(EmptyUtil.isNoEmpty(getModel().getValue("id"))) {
                    DynamicObject originalObj = QueryServiceHelper.queryOne("cfm_contract_apply", "loancontractbill",
                        new QFilter[]{new QFilter("id", "=", getModel().getValue("id"))});
                  qFilter.or("id", "=", originalObj.get("loancontractbill"));
                }

                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                // Sent to the list form as a custom parameter; this handler applies the status
                // condition itself through qFilter.
                showParameter.setCustomParam("need_status_filter", 1);
                getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getActionId().equals(SELECT_CONTRACT_BILL_CALLBACK)) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
            // Only the first selected row is used. clear() runs before the copy because the copy
            // methods append entry rows, and old rows would otherwise remain next to the new ones.
            if (EmptyUtil.isNoEmpty(data)) {
                this.clear();
                Object loanContractBillId = data.get(0).getPrimaryKeyValue();
                this.initByLoanContract(loanContractBillId);
            }
        }
    }

    // fills the bill from the selected loan contract
    private void initByLoanContract(Object loanContractBillId) {
        DynamicObject loanContractBill;
        // The ifm variant reads ifm_loancontractbill and all other variants read
        // cfm_loancontractbill. Letter-of-guarantee rows are only copied from the cfm entity.
        if("ifm_contract_apply".equals(getView().getFormShowParameter().getFormId()) ){
              loanContractBill= BusinessDataServiceHelper.loadSingle(loanContractBillId, "ifm_loancontractbill");
        }else{
              loanContractBill = BusinessDataServiceHelper.loadSingle(loanContractBillId, "cfm_loancontractbill");
        }
        DataEntityPropertyCollection loanContractProperties = loanContractBill.getDataEntityType().getProperties();
        // Walks the contract's own properties and copies only those named in propList. A propList
        // field that the contract entity lacks keeps its current value.
        for (IDataEntityProperty property : loanContractProperties) {
            String prop = property.getName();
            if (propList.contains(prop)) {
                getModel().setValue(prop, loanContractBill.get(prop));
            }
        }

        // Entries are copied after the header fields, because copyGuaranteeEntry reads the bill's
        // currency and org that the loop above has just set.
        this.copyBankSyndicateEntry(loanContractBill);
        this.copyProjectEntry(loanContractBill);
        this.copyGuaranteeEntry(loanContractBill);

        if("cfm_loancontractbill".equals(loanContractBill.getDataEntityType().getName())) {
            this.copyLetterOfGuaranteeEntry(loanContractBill);
        }

        // Set last: the non-empty number does not trigger clear() in propertyChanged, and
        // loancontractbill is what the amount checks and column highlight later read.
        getModel().setValue("contractbillno", loanContractBill.get("billno"));
        getModel().setValue("loancontractbill", loanContractBill);

    }

    private void copyLetterOfGuaranteeEntry(DynamicObject loanContractBill) {
        // Appends one row per source row and copies only the letterofguarantee field.
        DynamicObjectCollection entryLetterofGuaList= loanContractBill.getDynamicObjectCollection("entry_letterofgua");
        for(DynamicObject letterOfGuaEntry:entryLetterofGuaList){
            int index = getModel().createNewEntryRow("entry_letterofgua");
            getModel().setValue("letterofguarantee",letterOfGuaEntry.get("letterofguarantee"),index);
        }

    }

    // resets the fields and entries copied from the contract
    private void clear() {
        for (String prop : propList) {
            // Every propList field is nulled, including org, which is why org is set again below.
            getModel().setValue(prop, null);
        }

        getModel().deleteEntryData("project_entry");
        getModel().deleteEntryData("entry_gcontract");
        getModel().deleteEntryData("banksyndicate_entry");
        getModel().deleteEntryData("entry_letterofgua");
        // org goes back to the current user's org from the request context instead of staying
        // empty.
        getModel().setValue("org", RequestContext.get().getOrgId());
        getModel().setValue("loancontractbill", null);
    }

    private void copyGuaranteeEntry(DynamicObject loanContractBill) {
        // Guarantee rows come from gm_guaranteeuse records whose gsrcbillid is the contract's
        // primary key, ordered by id, and not from an entry on the contract itself.
        DynamicObjectCollection guaranteeUseBills = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", "gcomment", "gcontract", "gamount",
                "gcontract.amount",
                "gcontract.currency",
                "gratio", "gexchrate",
                "gcreditortype", "gcreditor","gcreditortext",
                "gcontract.guaranteevarieties.creditguarantee as creditguarantee"),
                new QFilter[]{new QFilter("gsrcbillid", "=", loanContractBill.getPkValue())}, "id");

        for (DynamicObject guaranteeEntryRow : guaranteeUseBills) {
            int index = getModel().createNewEntryRow("entry_gcontract");
            getModel().setValue("gcontract", guaranteeEntryRow.get("gcontract"), index);
            getModel().setValue("gcreditguarantee", guaranteeEntryRow.get("creditguarantee"), index);
            // gratio and gamount are set without property-change events, so handlers bound to
            // those fields do not run while the rows are copied.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "gratio", guaranteeEntryRow.get("gratio"), index);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "gamount", guaranteeEntryRow.getBigDecimal("gamount"), index);
            getModel().setValue("gcontractamount", guaranteeEntryRow.get("gcontract.amount"), index);
            getModel().setValue("gcontractcurrency", guaranteeEntryRow.get("gcontract.currency"), index);
            DynamicObject currency = (DynamicObject) getModel().getValue("currency");
            BigDecimal rate;
            // Compares the guarantee contract's currency id with the bill currency id. Say the
            // bill is in currency 1 and the guarantee in currency 2: the rate from 1 to 2 for the
            // org on the current date is fetched. If both are 1, or the bill has no currency, the
            // rate is 1.
            if (currency != null && guaranteeEntryRow.getLong("gcontract.currency") != currency.getLong("id")) {
                // currencies differ: look up the exchange rate for today
                DynamicObject company = (DynamicObject) getModel().getValue("org");
                rate = TmcBusinessBaseHelper.getExchangeRate(currency.getLong("id"),
                        guaranteeEntryRow.getLong("gcontract.currency"),
                        company.getLong("id"), DateUtils.getCurrentDate());
            } else {
                rate = BigDecimal.ONE;
            }
            getModel().setValue("gexchrate", rate, index);
            getModel().setValue("gcomment", guaranteeEntryRow.get("gcomment"), index);
            // A row whose ratio is zero gets status C and any other row gets A; for example, 0.00
            // gives C and 30 gives A.
            getModel().setValue("gstatus", guaranteeEntryRow.getBigDecimal("gratio").compareTo(BigDecimal.ZERO) == 0 ? GuaUseStatusEnum.RELIEVED.getValue() : GuaUseStatusEnum.GUARANTEEING.getValue(), index);

            // set multi creditor text
            if (GuaranteeUseHelper.getMultiCreditorFlag(getModel().getDataEntityType().getName())) {
                getModel().setValue("gcreditortype", guaranteeEntryRow.get("gcreditortype"), index);
                getModel().setValue("gcreditor", guaranteeEntryRow.get("gcreditor"), index);
                getModel().setValue("gcreditortext",guaranteeEntryRow.get("gcreditortext"), index);
            }

        }
    }

    private void copyProjectEntry(DynamicObject loanContractBill) {
        DynamicObjectCollection projectEntryRowList = loanContractBill.getDynamicObjectCollection("project_entry");
        // One new project row per contract row, with project and description copied as they are.
        for (DynamicObject projectEntryRow : projectEntryRowList) {
            int index = getModel().createNewEntryRow("project_entry");
            getModel().setValue("e_project", projectEntryRow.get("e_project"), index);
            getModel().setValue("e_projdescription", projectEntryRow.get("e_projdescription"), index);
        }
    }

    private void copyBankSyndicateEntry(DynamicObject loanContractBill) {

        DynamicObjectCollection bankSyndicateCol = loanContractBill.getDynamicObjectCollection("banksyndicate_entry");
        // One new syndicate row per contract row, copying bank role, bank, share amount and
        // description.
        for (DynamicObject bankSyndicateEntryRow : bankSyndicateCol) {
            int index = getModel().createNewEntryRow("banksyndicate_entry");
            getModel().setValue("e_bankrole", bankSyndicateEntryRow.get("e_bankrole"), index);
            getModel().setValue("e_bank", bankSyndicateEntryRow.get("e_bank"), index);
            getModel().setValue("e_shareamount", bankSyndicateEntryRow.get("e_shareamount"), index);
            getModel().setValue("e_bankdescription", bankSyndicateEntryRow.get("e_bankdescription"), index);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "accountbank":
            // Both account fields share one handler; isFilter then decides per form variant
            // whether a filter is added.
            case "loaneracctbank":
                this.accountBankF7Evt(e);
                break;
        }
    }

    private void accountBankF7Evt(BeforeF7SelectEvent evt) {
        // Without a chosen contract the F7 is cancelled and a localized tip is shown, so no
        // account list opens.
        if (EmptyUtil.isEmpty(getModel().getValue("contractbillno"))) {
            evt.setCancel(true);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5408\u540c\u3002", "ContractApplyEdit_3", "tmc-cfm-formplugin", new Object[0])));
            return;
        }
        String entityType = getModel().getDataEntityType().getName();
        // Combinations rejected by isFilter open the list without the account filter.
        if (!isFilter(entityType, evt)) return;
        QFilter accQF = getBankAcctFilter(getCompany(entityType));
        String creditorType = (String) getModel().getValue("creditortype");
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            accQF.and(new QFilter("acctclassify", "=", "I"));
            DynamicObject currency = (DynamicObject) getModel().getValue("currency");
            accQF.and(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
        } else
            accQF.and(new QFilter("acctclassify", "!=", "I"));
        // The filter is added to the list parameter the F7 is about to open, on top of the field's
        // own filters.
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        sp.getListFilterParameter().getQFilters().add(accQF);
    }

    private DynamicObject getCompany(String entityType) {
        String useOrg = "org";
        // The cim variant takes the company from creditorg; all other variants use org.
        if ("cim_contract_apply".equals(entityType)) {
            useOrg = "creditorg";
        }
        return (DynamicObject) getModel().getValue(useOrg);
    }

    // whether the account F7 needs the bank account filter
    private boolean isFilter(String entityType, BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Returns false for cim and ifm on accountbank and for cfm on loaneracctbank; every other
        // pair, including all fl fields, is filtered.
        if("cim_contract_apply".equals(entityType) && key.equals("accountbank")) return false;
        if("cfm_contract_apply".equals(entityType) && key.equals("loaneracctbank")) return false;
        if("ifm_contract_apply".equals(entityType) && key.equals("accountbank")) return false;
        return true;
    }

    private String getPropLocalDisplayName(String propName) {
        return CfmBillCommonHelper.getPropLocalDisplayName(this.getView(), propName);
    }

    /**
     * Filter for normal bank accounts of the given fund organization.
     */
    private QFilter getBankAcctFilter(DynamicObject fundOrg) {
        // With no organization, id 0 is passed to the account helper; a normal account status is
        // always required.
        long orgId = fundOrg == null ? 0 : Long.parseLong(fundOrg.getPkValue().toString());
        return TmcAccountHelper.getAccountBankFilterByOrg(orgId)
                .and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
    }

    private BigDecimal queryContractBillEditableRatio(Object loanContractBillId) {
        // Starts at 100 and subtracts ratios. Loan bills of this contract that are submitted or
        // audited and have a credit limit are found first. Then the guarantee contracts used by
        // those credit limits are found, and then the guarantee-use rows of the loan bills that
        // reuse those same guarantee contracts.
        BigDecimal ratio = Constants.ONE_HUNDRED;
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill", "id,creditlimit", new QFilter("loancontractbill", "=", loanContractBillId)
                .and("billstatus", "in", new String[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()})
                .and("creditlimit", "is not null", null)
                .toArray());
        if (EmptyUtil.isNoEmpty(loanBills)) {
            Set<Object> creditLimitIds = loanBills.stream().map(o -> o.get("creditlimit")).collect(Collectors.toSet());
            DynamicObjectCollection creditLimitGcBills = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", GCProps), new QFilter("gsrcbillid", "in", creditLimitIds).toArray());
            if (EmptyUtil.isNoEmpty(creditLimitGcBills)) {
                // Groups the credit limit's guarantee rows by source bill, so each loan bill looks
                // up only the guarantee contracts of its own credit limit.
                Map<Object, List<DynamicObject>> creditLimitGcBillMap = creditLimitGcBills.stream().collect(Collectors.groupingBy(o -> o.get("gsrcbillid")));
                QFilter filter = null;
                for (DynamicObject loanBill : loanBills) {
                    Object loanBillId = loanBill.get("id");
                    Object creditLimitId = loanBill.get("creditlimit");
                    List<DynamicObject> GcBills = creditLimitGcBillMap.get(creditLimitId);
                    // A loan bill whose credit limit has no guarantee rows adds nothing to the
                    // filter.
                    if (EmptyUtil.isEmpty(GcBills))
                        continue;
                    QFilter appendFilter = new QFilter("gsrcbillid", "=", loanBillId).and("gcontract", "in", GcBills.stream().map(o -> o.get("gcontract")).collect(Collectors.toSet()));
                    if (filter == null)
                        filter = appendFilter;
                    else
                        filter.or(appendFilter);
                }
                // Ordered by creation time, so the first row seen for a guarantee contract is its
                // earliest use. For example, ratios 30 then 20 on two different contracts give 100
                // - 30 - 20 = 50.
                DynamicObjectCollection loanBillGcBills = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", GCProps),
                        new QFilter[]{filter}, "createtime asc");
                Set<Object> guaranteeContractIds = new HashSet<>();
                for (DynamicObject loanBillGcBill : loanBillGcBills) {
                    Object gContractId = loanBillGcBill.get("gcontract");
                    if (guaranteeContractIds.contains(gContractId))
                        // only the earliest use of each guarantee contract counts
                        continue;
                    guaranteeContractIds.add(gContractId);
                    ratio = ratio.subtract(loanBillGcBill.getBigDecimal("gratio"));
                }
            }
        }
        return ratio;
    }

    /**
     * Validates a changed amount against the contract's drawn amount and draw plan.
     */
    private void validateAmountChgEvent(BeforeFieldPostBackEvent e) {
        String field = e.getKey();
        // With no linked contract, no amount rule applies and the post-back goes through.
        DynamicObject contractBill = (DynamicObject) getModel().getValue("loancontractbill");
        if (EmptyUtil.isEmpty(contractBill))
            return;
        BigDecimal drawAmt = contractBill.getBigDecimal("drawamount");
        Object newVal = e.getValue();
        // An empty entry is taken as zero before the checks; the loan type only chooses which
        // localized tip text is shown.
        BigDecimal newAmt = EmptyUtil.isEmpty(newVal) ? BigDecimal.ZERO : new BigDecimal(newVal.toString());

        String loanType = contractBill.getString("loantype");
        // Cancels when EmptyUtil reports the parsed amount as empty, shows the tip, and returns
        // before the other checks.
        if (EmptyUtil.isEmpty(newAmt)) {
            e.setCancel(true);
            String tips;
            if (LoanTypeEnum.isEntrustLoan(loanType) || LoanTypeEnum.isBankLoan(loanType)) {
                tips = ResManager.loadKDString("\u501f\u6b3e\u91d1\u989d\u5e94\u5927\u4e8e0\u3002", "ContractApplyEdit_7", "tmc-cfm-formplugin", new Object[0]);
            }  else {
                tips = ResManager.loadKDString("\u8d37\u6b3e\u91d1\u989d\u5e94\u5927\u4e8e0\u3002", "ContractApplyEdit_8", "tmc-cfm-formplugin", new Object[0]);
            }
            this.getView().showTipNotification(tips);
            // Redraws the field from the model, so the rejected input does not stay on screen
            // after the cancel.
            this.getView().updateView(field);
            return;
        }

        // For example, a drawn amount of 500 and a new amount of 300 gives 300 < 500, so the
        // change is cancelled. No return follows, so the draw-plan check below still runs.
        if (newAmt.compareTo(drawAmt) < 0) {
            e.setCancel(true);
            String tips;
            if (LoanTypeEnum.isEntrustLoan(loanType) || LoanTypeEnum.isBankLoan(loanType)) {
                tips = ResManager.loadKDString("\u501f\u6b3e\u91d1\u989d\u5e94\u5927\u4e8e\u5df2\u63d0\u6b3e\u91d1\u989d\u3002", "ContractApplyEdit_5", "tmc-cfm-formplugin", new Object[0]);
            } else {
                tips = ResManager.loadKDString("\u8d37\u6b3e\u91d1\u989d\u5e94\u5927\u4e8e\u5df2\u653e\u6b3e\u91d1\u989d\u3002", "ContractApplyEdit_6", "tmc-cfm-formplugin", new Object[0]);
            }
            this.getView().showTipNotification(tips);
            this.getView().updateView(field);
        }

        // the amount may not change while undrawn draw plan rows exist
        List<Long> entryIdList = getDrawPlanEntryList(contractBill);
        if (EmptyUtil.isNoEmpty(entryIdList)) {
            e.setCancel(true);
            String tips;
            if (LoanTypeEnum.isEntrustLoan(loanType) || LoanTypeEnum.isBankLoan(loanType)) {
                tips = ResManager.loadKDString("\u5408\u540c\u63d0\u6b3e\u8ba1\u5212\u4e0d\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u501f\u6b3e\u91d1\u989d\u3002", "ContractApplyEdit_10", "tmc-cfm-formplugin", new Object[0]);
            } else {
                tips = ResManager.loadKDString("\u5408\u540c\u653e\u6b3e\u8ba1\u5212\u4e0d\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u653e\u6b3e\u91d1\u989d\u3002", "ContractApplyEdit_11", "tmc-cfm-formplugin", new Object[0]);
            }

            this.getView().showTipNotification(tips);
            this.getView().updateView(field);
        }
    }


    private List<Long> getDrawPlanEntryList(DynamicObject contractBill) {

        if (EmptyUtil.isEmpty(contractBill)) {
            // A missing contract gives an empty list, which the caller treats as no open plan
            // rows.
            return new ArrayList<>(2);
        }

        QFilter qFilter = new QFilter("id", "=", contractBill.getPkValue());
        // Queries the contract by id, joined to its draw plan rows with e_drawstate 0, and returns
        // the ids of those entry rows.
        qFilter.and(new QFilter("drawdownplan_entry.e_drawstate", "=", "0"));
        DynamicObjectCollection drawPlanCols = QueryServiceHelper.query("cfm_loancontractbill",
                "drawdownplan_entry,drawdownplan_entry.e_plandrawdate,drawdownplan_entry.e_plandrawamt",
                new QFilter[]{qFilter});
        return drawPlanCols.stream().map(
                r -> r.getLong("drawdownplan_entry")).collect(Collectors.toList());
    }

    /**
     * Highlights the guarantee amount column when the amount differs from the contract amount.
     */
    protected void setGuaAmtColumnColor() {
        DynamicObject contractBill = (DynamicObject) getModel().getValue("loancontractbill");
        // Nothing is highlighted without a linked contract or without guarantee rows.
        if (EmptyUtil.isEmpty(contractBill)) {
            return;
        }
        DynamicObjectCollection gentry = this.getModel().getEntryEntity("entry_gcontract");
        if (EmptyUtil.isEmpty(gentry)) {
            return;
        }
        BigDecimal newAmt = (BigDecimal) getModel().getValue("amount");
        // Say the contract amount is 1000 and the new amount 1200: the tip shows for 7000 ms and
        // every gamount cell gets the style from ContractApplyHelper. An empty amount, or one
        // equal to the contract's, changes nothing.
        if (EmptyUtil.isNoEmpty(newAmt) && newAmt.compareTo(contractBill.getBigDecimal("amount")) != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5173\u6ce8\u62c5\u4fdd\u91d1\u989d\u53ca\u6bd4\u4f8b\u3002", "ContractApplyEdit_9", "tmc-cfm-formplugin", new Object[0]), 7000);

            List<CellStyle> cellStyles = new ArrayList<>(16);
            for (int i = 0; i < gentry.size(); i++) {
                cellStyles.add(ContractApplyHelper.buildCellStyle("gamount", i));
            }
            EntryGrid entryGrid = this.getControl("entry_gcontract");
            entryGrid.setCellStyle(cellStyles);
        }
    }
}

/*
 * List-page plugin for loan and investment contract bills. It narrows which contracts the list
 * shows and guards the toolbar operations draw, extend, rate adjustment, repayment, end, activate
 * and change. Each operation runs in two stages: beforeDoOperation loads the selected contract,
 * runs status, currency and in-progress checks, and cancels with a tip when a check fails.
 * afterDoOperation starts the follow-up form only when the operation result exists and succeeded.
 * Rate adjustment carries on through callbacks: a confirm box routes to confirmCallBack, and the
 * modal batch form returns through closedCallBack, which creates the adjustment bills and opens
 * the first one.
 */
package kd.tmc.cfm.formplugin.contractbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBizStatusEnum;
import kd.tmc.cfm.common.enums.BatchRateAdjustViewInfoEnum;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.CfmRateAdjustHelper;
import kd.tmc.cfm.common.helper.ContractPushHelper;
import kd.tmc.cfm.common.helper.ExtendHelper;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.formplugin.loanbill.LoanBillFormHelper;
import kd.tmc.cfm.formplugin.rateadjust.CreateRateAdjustBill;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.BillStatusHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

import org.apache.commons.lang3.tuple.Pair;

public class ContractBaseList extends AbstractTmcBillBaseList {
    /**
     * Fields read from cfm_loancontractbill when checking a draw. They are joined with commas into
     * the select list for loadSingle, so every property that validateStatus, the zero-amount check
     * and validateIsDrawByPlan read has to be listed here.
     */
    private static final String[] contractSelectProps = {"billno", "loantype", "isnofixedterm", "datasource", "billstatus",
            "contractstatus", "productfactory", "confirmstatus", "notdrawamount", "enddate", "productfactory",
            "interesttype", "e_drawstate", "drawdownplan_entry" };

    /**
     * Runs the base pre-open handling first, then passes the event to
     * CfmBillCommonHelper.PreOpenPageDeal with its flag set to true.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        CfmBillCommonHelper.PreOpenPageDeal(e,true);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter qFilter = null;
        // The filter is stored under this page-cache key as a Base64-serialized QFilter. Once it
        // is set, later calls deserialize it instead of reading the show parameter again, so the
        // biztype and form-prefix rules stay as they were on the first call for this page.
        String customFilter = getPageCache().get("contractBillCustomFilter");
        if(EmptyUtil.isNoEmpty(customFilter)){
            qFilter = (QFilter) SerializationUtils.deSerializeFromBase64(customFilter);
        }else {
            // "1=1" matches every row, so the conditions below can always be chained with and(),
            // even when none of them applies.
            qFilter = QFilter.of("1=1");
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String bizType = parameter.getCustomParam("biztype");
            // The biztype custom parameter is a comma-separated list. For example, "a,b" becomes
            // loantype in ("a","b"). When the parameter is absent or empty, loan type is not
            // restricted.
            if (EmptyUtil.isNoEmpty(bizType)) {
                qFilter.and("loantype", "in", bizType.split(","));
            }

            String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            // The rule depends on the prefix of the list's bill form id. ifm_ lists show only
            // settle-center contracts whose settle status is not submit. cfm_ and cim_ lists hide
            // the addnew settle status, and they also hide settle-center contracts unless the CFM
            // related-app setting holds. Any other prefix adds no settle-status condition.
            if (formId.startsWith("ifm_")) {
                QFilter settlestatusFilter = new QFilter("settlestatus", "!=", "submit");
                settlestatusFilter.and(new QFilter("creditortype", "=", CreditorTypeEnum.SETTLECENTER.getValue()));
                qFilter.and(settlestatusFilter);
            } else if (formId.startsWith("cfm_") || formId.startsWith("cim_")) {
                QFilter settlestatusFilter = new QFilter("settlestatus", "!=", "addnew");
                if (!CfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue())) {
                    settlestatusFilter.and("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue());
                }
                qFilter.and(settlestatusFilter);
            }

            // Caching the built filter here is what makes the branch above run only once per page.
            getPageCache().put("contractBillCustomFilter", SerializationUtils.serializeToBase64(qFilter));
        }
        e.getQFilters().add(qFilter);

    }

    /**
     * Copies the list's biztype custom parameter onto the bill form being opened, so the bill gets
     * the same business types the list was opened with. Nothing is copied when the parameter is
     * empty.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String bizType = parameter.getCustomParam("biztype");
        if (EmptyUtil.isNoEmpty(bizType)) {
            e.getParameter().getCustomParams().put("biztype", bizType);
        }
    }

    /**
     * Only the F7 for cfm_financingvarieties in the filter container is narrowed; other referenced
     * entities keep their default filters.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 设置融资品种过滤条件
        if ("cfm_financingvarieties".equals(args.getRefEntityId())) {
            QFilter fpQFilter = getFinProductQFilter();
            args.getQfilters().add(fpQFilter);
        }
    }

    /**
     * 根据业务类型设置融资品种过滤条件
     */
    private QFilter getFinProductQFilter() {
        // The filter always requires isleaf = 1, so only leaf products can be picked. When the
        // view's business types include the bond type, finsource = bond is added as well;
        // otherwise products of any source remain.
        Set<String> bizTypes = FormParameterHelper.getBizTypes(getView());

        QFilter fpQFilter = new QFilter("isleaf", "=", "1");
        if (bizTypes.contains(BizTypeEnum.BOND.getValue())) {
            fpQFilter.and(new QFilter("finsource", "=", "bond"));
        }
        return fpQFilter;
    }

    /**
     * Gives the finproduct.name filter column the same financing-product filter the F7 gets. Every
     * other field gets an empty list, so no extra condition applies to it.
     */
    @Override
    public List<QFilter> addCustomFilterForFilterCol(String field) {
        List<QFilter> qFilters = new ArrayList<>(1);

        if ("finproduct.name".equals(field)) {
            QFilter fpQFilter = getFinProductQFilter();
            qFilters.add(fpQFilter);
        }
        return qFilters;
    }

    /**
     * Runs the checks for each operation before it executes. Any check that calls setCancel(true)
     * stops the operation, and afterDoOperation then has no successful result, so no follow-up
     * form opens.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        Long id = null;
        switch (operateKey) {
            case "draw":
                beforeDoDraw(args);
                break;
            case "extend":
                beforeDoExtend(args);
                break;
            case "rateadjustop":
                beforeDoRateAdjust(args);
                break;
            case "endcontract":
            case "activatecontract":
                // With nothing selected the operation is cancelled. Otherwise the list's bill form
                // id is passed to the operation as the CONTRACTBILL_FORMID option variable.
                id = getSelectedId();
                if(EmptyUtil.isEmpty(id)){
                    args.setCancel(true);
                    return;
                }
                formOperate.getOption().setVariableValue("CONTRACTBILL_FORMID", ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId());
                break;
            case "pushrepayment":
                beforeDoRepay(args);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A null or failed result ends the method here, so the push and form-opening steps below
        // only follow an operation that completed.
        if(operationResult == null || !operationResult.isSuccess()){
            return;
        }
        String operateKey = args.getOperateKey();
        Long id;
        switch (operateKey){
            case "rateadjustop":
                rateAdjust();
                break;
            case "draw":
                pushDraw();
                break;
            case "extend":
                pushExtend();
                break;
            case "pushrepayment":
                id = getSelectedId();
                if(EmptyUtil.isEmpty(id)){
                    return;
                }
                // Records the operation key in the page cache before
                // CfmContractBillHelper.contractRepay is called with the selected contract and
                // this view.
                getPageCache().put("operationKey", operateKey);
                CfmContractBillHelper.contractRepay(id, getView());
                break;
            case "endcontract":
            case "activatecontract":
                // End and activate act on contract status, so the list is refreshed afterwards to
                // show the current rows.
                getView().invokeOperation("refresh");
                break;
            case "change":
                Long selectedId = getSelectedId();
                if(EmptyUtil.isEmpty(selectedId)){
                    return;
                }
                // Change goes ahead only when the selected id exists in cfm_loancontractbill with
                // billstatus audited and contractstatus executing. Otherwise a tip is shown and no
                // apply form opens.
                if(!QueryServiceHelper.exists("cfm_loancontractbill",
                        new QFilter[]{new QFilter("id", "=",selectedId)
                                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                                .and("contractstatus", "=", LoanContractStatusEnum.EXECUTING.getValue())})){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择单据状态为已审核且合同状态为执行中的数据。", "ContractBaseList_03", "tmc-cfm-formplugin"));
                    break;
                }
                openApplyForm();
                break;
            default:
                break;
        }
    }

    /**
     * 变更
     */
    private void openApplyForm() {
        // The apply form opens on a new main tab. Its form id is chosen from the list's bill form
        // id below.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String formId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        // Each list form id maps to its own apply form; for example, cfm_loancontract_ic_l opens
        // cfm_contract_apply. Any form id not listed shows a tip and returns before a form is
        // shown.
        switch (formId) {
            case "cfm_loancontract_bl_l":
            case "cfm_loancontract_ic_l":
                showParameter.setFormId("cfm_contract_apply");
                break;
            case "cim_invest_contract":
                showParameter.setFormId("cim_contract_apply");
                break;
            case "ifm_loancontractbill":
                showParameter.setFormId("ifm_contract_apply");
                break;
            case "fl_leasecontractbill":
                showParameter.setFormId("fl_contract_apply");
                break;
            default:
                this.getView().showTipNotification(ResManager.loadKDString("单据暂不支持变更。", "ContractBaseList_04", "tmc-cfm-formplugin"));
                return;
        }
        // The change flag and the selected contract id go to the apply form as custom parameters,
        // and the form opens in edit status.
        showParameter.setCustomParam("change", "change");
        showParameter.setCustomParam("loancontractbill", getSelectedId());
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setBillStatus(BillOperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    /**
     * Handles both confirm boxes raised by rateAdjust. A No answer, or any other callback id, does
     * nothing here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if ("CONFIRM_RATEADJUST_CALLBACK".equals(id) && MessageBoxResult.Yes == res) {
            String customVaule = messageBoxClosedEvent.getCustomVaule();
            // The custom value is the JSON that rateAdjust wrote. It holds selectedId and, for the
            // existing-bill case, rateAdjustId.
            Map paramMap = JSON.parseObject(customVaule, Map.class);
            if (EmptyUtil.isNoEmpty(paramMap)) {
                Long selectedId = (Long) paramMap.get("selectedId");
                Long rateAdjustId = (Long) paramMap.get("rateAdjustId");
                // Hands the in-progress adjustment bill id and the contract id to
                // CfmRateAdjustHelper.showRateAdjustForm.
                CfmRateAdjustHelper.showRateAdjustForm(rateAdjustId, selectedId, getView());
            }
        } else if ("CONFIRM_CALLBACK_OPENPERPETUAL".equals(id) && MessageBoxResult.Yes == res) {
            String customVaule = messageBoxClosedEvent.getCustomVaule();
            Map paramMap = JSON.parseObject(customVaule, Map.class);
            if (EmptyUtil.isNoEmpty(paramMap)) {
                Long selectedId = (Long) paramMap.get("selectedId");
                // The bond-warning case has no existing adjustment bill, so only the contract id
                // is passed and the adjustment id is null.
                CfmRateAdjustHelper.showRateAdjustForm(null, selectedId, getView());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // 关闭批量利率调整表单的回调,创建利率调整单
        if ("CLOSE_BAKE_KEY_RATE_ADJUST".equals(evt.getActionId())  && null != evt.getReturnData()) {
            Map<String, Object> returnDataMap = (Map<String, Object>) evt.getReturnData();
            // The data source, the contractBill origin marker and the contract form id go along
            // with the returned data to CreateRateAdjustBill.createRateAdjustBill.
            Map<String,String> paramMap = new HashMap<>(2);
            paramMap.put("dataSource", getDataSource());
            paramMap.put("dataSrc", "contractBill");
            paramMap.put("formId", CfmRateAdjustHelper.getFormIdFromView(this.getView()));
            List<DynamicObject> rateAdjustBills = CreateRateAdjustBill.createRateAdjustBill(returnDataMap, paramMap);
            if(EmptyUtil.isNoEmpty(rateAdjustBills)){
                // Only the first created bill is opened, even when several were created.
                showRateAdjustForm(rateAdjustBills.get(0).getPkValue());
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing its own tip from the
     * data-source resource. The bill must be audited, and the contract must be registered or
     * executing, with bond contracts getting a bond-specific message. EC and entrust loans must
     * also pass the confirm-status check. The method returns true only when all checks pass.
     */
    private boolean validateStatus(DynamicObject contract, AbstractBizResource biz2Resource) {
        // 校验单据状态和合同状态
        if (!BillStatusEnum.isAudit(contract.getString("billstatus"))) {
            this.getView().showTipNotification(biz2Resource.getCbStatusError());
            return false;
        }
        String contractStatus = contract.getString("contractstatus");
        if (!LoanContractStatusEnum.isRegistered(contractStatus) && !LoanContractStatusEnum.isExecuting(contractStatus)) {
            if (LoanTypeEnum.isBond(contract.getString("loantype"))) {
                this.getView().showTipNotification(biz2Resource.getCbBondContractStatusError());
            } else {
                this.getView().showTipNotification(biz2Resource.getCbContractStatusError());
            }
            return false;

        }
        // EC与委贷业务需校验确认状态
        String loanType = contract.getString("loantype");
        if ((BizTypeEnum.EC.getValue().equals(loanType) || BizTypeEnum.ENTRUST.getValue().equals(loanType)) && !CfmBillCommonHelper.pushOpConfirmStatusValid(contract)) {
            this.getView().showTipNotification(biz2Resource.getConfirmStatusError());
            return false;
        }

        return true;
    }

    /**
     * Cancels a draw when nothing is selected, when validateStatus fails, or when the not-drawn
     * amount is zero. LoanBillFormHelper.validateIsDrawByPlan then receives the same event args
     * and view.
     */
    private void beforeDoDraw(BeforeDoOperationEventArgs evtArgs) {
        Long contractId = getSelectedId();
        if(EmptyUtil.isEmpty(contractId)){
            evtArgs.setCancel(true);
            return;
        }
        DynamicObject contract = TmcDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill",
                String.join(",", contractSelectProps));
        // Tip texts come from a resource chosen by the contract's datasource value, so each
        // check's message follows the contract's business source.
        AbstractBizResource biz2Resource = new BizResourceFactory().getBizResource(contract.getString("datasource"));
        // 校验单据状态和合同状态
        if (!validateStatus(contract, biz2Resource)) {
            evtArgs.setCancel(true);
            return;
        }
        BigDecimal noDrawAmount = contract.getBigDecimal("notdrawamount");

        // 未放款金额为0时不能放款
        if (noDrawAmount.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().showTipNotification(biz2Resource.getCbNotDrawamount());
            evtArgs.setCancel(true);
        }

        // 是否按放款计划打款
        LoanBillFormHelper.validateIsDrawByPlan(contract, evtArgs, getView());

    }

    private void beforeDoRateAdjust(BeforeDoOperationEventArgs evtArgs) {
        Long contractId = getSelectedId();
        if(EmptyUtil.isEmpty(contractId)){
            evtArgs.setCancel(true);
            return;
        }
        DynamicObject contract = TmcDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill",
                String.join(",", "creditortype", "datasource", "interesttype", "currency"));
        String dataSource = contract.getString("datasource");
        AbstractBizResource biz2Resource = new BizResourceFactory().getBizResource(dataSource);

        //债券合同不做以下校验
        String billFormId = ((ListView) this.getView()).getBillFormId();
        if ("cfm_loancontract_bo".equals(billFormId)) {
            return;
        }
        // 清算中心的合同仅允许在 ifm_loancontractbill 中调整利率
        if (!"ifm_loancontractbill".equals(billFormId) && CreditorTypeEnum.SETTLECENTER.getValue().equals(contract.getString("creditortype"))) {
            this.getView().showTipNotification(biz2Resource.getCbUnAdjustOp());
            evtArgs.setCancel(true);
            return;
        }
        // 存在在途的放款单时不能调整利率
        QFilter loanFilter = new QFilter("loancontractbill", "=", contractId);
        List<String> notInProcessStatus = BillStatusHelper.getCustomSceneStatusList("notInProcess", "cfm_loanbill");
        QFilter statusFilter = new QFilter("billstatus", "not in", notInProcessStatus);
        boolean existsOnWayBill = QueryServiceHelper.exists("cfm_loanbill", new QFilter[]{loanFilter, statusFilter});
        if (existsOnWayBill) {
            this.getView().showTipNotification(biz2Resource.getCbInterestUnAdjustOp());
            evtArgs.setCancel(true);
        }
        // This check runs even after the previous check cancels, so two tips can appear. On the
        // cfm_loancontract_ic_l list, an investment data source is always refused.
        if ("cfm_loancontract_ic_l".equals(billFormId) && DataSourceEnum.isInvest(dataSource)) {
            this.getView().showTipNotification(biz2Resource.checkContractBillsAdjustOp());
            evtArgs.setCancel(true);
        }
    }

    /**
     * Repayment needs an audited contract. Once that check passes, the currency check and the
     * in-progress apply check both run, and either one can cancel.
     */
    private void beforeDoRepay(BeforeDoOperationEventArgs evtArgs) {
        Long contractId = getSelectedId();
        if(EmptyUtil.isEmpty(contractId)){
            evtArgs.setCancel(true);
            return;
        }
        DynamicObject contract = TmcDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill",
                String.join(",", "creditortype", "datasource", "interesttype", "currency", "billstatus"));
        AbstractBizResource biz2Resource = new BizResourceFactory().getBizResource(contract.getString("datasource"));

        // 校验单据状态
        if (!BillStatusEnum.isAudit(contract.getString("billstatus"))) {
            this.getView().showTipNotification(biz2Resource.getCbStatusError());
            evtArgs.setCancel(true);
            return;
        }
        //币种校验
        currencyValidator(evtArgs, contract, new BizResourceFactory().getBizResource(contract.getString("datasource")));
        //在途申请单校验
        validateContractApply(evtArgs, contractId);
    }


    private void validateContractApply(BeforeDoOperationEventArgs evtArgs, Long contractId) {
        // Cancels when a cfm_contract_apply bill for this contract is in the applying or handing
        // business status. The tip text depends on whether the billlistap list control shows
        // fl_leasecontractbill.
        QFilter qFilter = new QFilter("loancontractbill", "=", contractId);
        qFilter.and("bizstatus", "in", new String[]{ApplyBizStatusEnum.APPLYING.getValue(), ApplyBizStatusEnum.HANDING.getValue()});
        boolean exists = QueryServiceHelper.exists("cfm_contract_apply", qFilter.toArray());
        if (exists) {
            String formId = ((BillList) this.getControl("billlistap")).getBillFormId();
            String tipMsg = "fl_leasecontractbill".equals(formId) ? CfmFormResourceEnum.ContractBaseEdit_21.loadKDString() :CfmFormResourceEnum.ContractBaseEdit_20.loadKDString();

            this.getView().showTipNotification(tipMsg);
            evtArgs.setCancel(true);
        }

    }

    private void currencyValidator(BeforeDoOperationEventArgs evtArgs, DynamicObject contract, AbstractBizResource biz2Resource) {
        // Cancels when any audited loan bill of the selected contract has a currency other than
        // the contract's own. The contract's currency has to be loaded and set, because its
        // primary key is read directly.
        DynamicObject currency = contract.getDynamicObject("currency");
        QFilter qFilter = new QFilter("loancontractbill", "=", getSelectedId());
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        qFilter.and(new QFilter("currency", "!=", currency.getPkValue()));
        boolean exists = TmcDataServiceHelper.exists("cfm_loanbill", qFilter.toArray());
        if (exists) {
            this.getView().showTipNotification(biz2Resource.getDiffCurrencyRepayMsg());
            evtArgs.setCancel(true);
        }
    }

    private void beforeDoExtend(BeforeDoOperationEventArgs evtArgs) {
        // Extension requires validateStatus and then validateDate to pass; the second check runs
        // only if the first passes. ExtendHelper.isExtendAllowed then decides: its left value
        // allows or refuses, and its right value is the tip shown on refusal.
        Long contractId = getSelectedId();
        if(EmptyUtil.isEmpty(contractId)){
            evtArgs.setCancel(true);
            return;
        }
        DynamicObject contract = TmcDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill",
                String.join(",", "billno", "isnofixedterm", "loantype", "datasource", "billstatus",
                        "contractstatus", "productfactory", "confirmstatus", "enddate", "notdrawamount"));
        AbstractBizResource biz2Resource = new BizResourceFactory().getBizResource(contract.getString("datasource"));
        if (!validateStatus(contract, biz2Resource) || !validateDate(contract)) {
            evtArgs.setCancel(true);
            return;
        }
        Pair<Boolean, String> result = ExtendHelper.isExtendAllowed(contract);
        if (!result.getLeft()) {
            this.getView().showTipNotification(result.getRight());
            evtArgs.setCancel(true);
        }

    }

    private void pushExtend() {
        // Reached only after a successful extend operation; pushes from the selected contract
        // through ContractPushHelper.
        Long contractId = getSelectedId();
        ContractPushHelper.pushExtend(this.getView(), contractId);
    }

    private void pushDraw() {
        // Reached only after a successful draw; pushes a loan bill from the selected contract.
        Long contractId = getSelectedId();
        CfmContractBillHelper.pushLoanBill(this.getView(), contractId);
    }

    private void rateAdjust() {
        Long selectedId = getSelectedId();
        // Looks for rate-adjustment bills of this contract whose status is outside the
        // notInProcess scene list. If any exist, the user is asked whether to edit the first one,
        // and the ids travel as JSON to confirmCallBack.
        List<String> notInProcessStatus = BillStatusHelper.getCustomSceneStatusList("notInProcess", "cfm_rateadjustbill");
        QFilter adjustFilter =  new QFilter("billstatus","not in",notInProcessStatus)
                .and(new QFilter("loancontractbill","=",selectedId));
        DynamicObject[] rateAdjustBills = TmcDataServiceHelper.load("cfm_rateadjustbill", "id,loancontractbill", new QFilter[]{adjustFilter});
        if (EmptyUtil.isNoEmpty(rateAdjustBills)) {
            Long rateAdjustId = rateAdjustBills[0].getLong("id");
            Map<String,Long> paramMap = new HashMap<>();
            paramMap.put("selectedId",selectedId);
            paramMap.put("rateAdjustId",rateAdjustId);
            this.getView().showConfirm(
                    ResManager.loadKDString("该合同有未审核的利率调整单，是否进行编辑该单据？", "ContractBaseList_01", "tmc-cfm-formplugin"),
                    "",
                    MessageBoxOptions.YesNo,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener("CONFIRM_RATEADJUST_CALLBACK"),
                    new HashMap(),
                    JSON.toJSONString(paramMap));
        } else {
            // With no such bill, the bond list warns when CfmRateAdjustHelper.getLoanBondBillNum
            // returns a count above zero, and opens the batch form only when the count is zero.
            // Other lists open the batch form directly.
            String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            if ("cfm_loancontract_bo".equals(formId)) {
                long loanBondBillNum = CfmRateAdjustHelper.getLoanBondBillNum(selectedId);
                if (loanBondBillNum > 0) {
                    Map<String, Long> paramMap = new HashMap<>();
                    paramMap.put("selectedId",selectedId);
                    this.getView().showConfirm(
                            ResManager.loadKDString("存在债券发行已设置利率加点数，调整生效日期以后的加点数将失效。", "ContractBaseList_02", "tmc-cfm-formplugin"),
                            "",
                            MessageBoxOptions.YesNo,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener("CONFIRM_CALLBACK_OPENPERPETUAL"),
                            new HashMap(),
                            JSON.toJSONString(paramMap));
                } else {
                    showRateAdjustBatchForm(selectedId,this.getView());
                }
            } else {
                showRateAdjustBatchForm(selectedId,this.getView());
            }
        }
    }

    /**
     * 展示利率调整批量生成界面
     *
     */
    public void showRateAdjustBatchForm(Long contractId, IFormView view) {
        // configShowParameter picks the batch form id from the contract form. The custom params
        // carry the contract id, data source and business types, and the close-callback key routes
        // the result back to closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        configShowParameter(showParameter, view);

        String dataSource = getDataSource();
        showParameter.getCustomParams().put("formid", CfmRateAdjustHelper.getFormIdFromView(view));
        showParameter.getCustomParams().put("dataSrc", "contractBill");
        showParameter.getCustomParams().put("biztype",CfmRateAdjustHelper.getBizTypes(view));
        showParameter.getCustomParams().put("contractId", contractId);
        showParameter.getCustomParams().put("dataSource", dataSource);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_RATE_ADJUST"));
        view.showForm(showParameter);
    }

    private void showRateAdjustForm(Object id) {
        // 打开对应的利率调整form
        BatchRateAdjustViewInfoEnum viewInfoEnum = BatchRateAdjustViewInfoEnum.getInfoEnumByContractFormId(CfmRateAdjustHelper.getFormIdFromView(this.getView()));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(id);
        parameter.setFormId(viewInfoEnum.getParentFormId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(parameter);
    }

    /**
     *  打开利率调整单列表
     *
     */
    private void showRateAdjustListForm(DynamicObjectCollection contractBills) {
        ListShowParameter listShowParameter = new ListShowParameter();
        BatchRateAdjustViewInfoEnum viewInfoEnum = BatchRateAdjustViewInfoEnum.getInfoEnumByContractFormId(CfmRateAdjustHelper.getFormIdFromView(this.getView()));
        listShowParameter.setBillFormId(viewInfoEnum.getParentFormId());
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.getCustomParams().put("contractBills", getFirstContractBillNo(contractBills));
        listShowParameter.getPageId();
        this.getView().showForm(listShowParameter);
    }

    private String getFirstContractBillNo(DynamicObjectCollection contractBills) {
        // 获取合同编号
        return contractBills.get(0).getDynamicObject("fbasedataid").getString("number");
    }

    private void configShowParameter(FormShowParameter showParameter, IFormView view) {
        // Investment contracts use cim_rateadjust_batch and bond contracts use
        // cfm_rateadjust_bond_batch. Every other contract form falls back to ifm_rateadjust_batch.
        String formId = CfmRateAdjustHelper.getFormIdFromView(view);
        if ("cim_invest_contract".equals(formId)) {
            showParameter.setFormId("cim_rateadjust_batch");
        } else if("cfm_loancontract_bo".equals(formId)) {
            showParameter.setFormId("cfm_rateadjust_bond_batch");
        }
        else {
            showParameter.setFormId("ifm_rateadjust_batch");
        }
    }

    private String getDataSource() {
        // Derives the data source from the enum entry that matches the view's contract form id.
        // showRateAdjustBatchForm and closedCallBack both use it, so the batch form and the bills
        // it creates get the same value.
        BatchRateAdjustViewInfoEnum viewInfoEnum = BatchRateAdjustViewInfoEnum.getInfoEnumByContractFormId(CfmRateAdjustHelper.getFormIdFromView(this.getView()));
        return viewInfoEnum.getDataSource();
    }


    private boolean validateDate(DynamicObject contract) {
        // Applies only to bond contracts, which must be executing and have an end date before
        // extension; other loan types always pass. enddate is read as a string, so a missing value
        // counts as empty.
        String contractStatus = contract.getString("contractstatus");
        String loanType = contract.getString("loantype");
        if(BizTypeEnum.BOND.getValue().equals(loanType)
                && !LoanContractStatusEnum.isExecuting(contractStatus)){
            this.getView().showTipNotification(new BizResourceFactory().getBizResource("").getBondContractStatusError());
            return false;
        }
        if(BizTypeEnum.BOND.getValue().equals(loanType) && EmptyUtil.isEmpty(contract.getString("enddate"))){
            this.getView().showTipNotification(new BizResourceFactory().getBizResource("").getBondContractEndDateError());
            return false;
        }
        return true;
    }
}

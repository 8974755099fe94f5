/*
 * Serves as the list-page plugin for loan bills: it shapes which bills the list shows and checks
 * the operations started from it. Before the page opens it adjusts the list show parameter. While
 * the filter panel is being built it seeds default filter values from custom parameters passed by
 * the caller. setFilter builds the base query once and keeps it serialized in the page cache, so
 * later refreshes reuse it. Each operation first passes through beforeDoOperation, which checks
 * the single selected bill and cancels on failure. On success, afterDoOperation opens the
 * follow-up form or push for that operation.
 */
package kd.tmc.cfm.formplugin.loanbill;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmRateAdjustHelper;
import kd.tmc.cfm.common.helper.IfmBizDealHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.formplugin.common.CfmPush2PayFormOrListHelper;
import kd.tmc.cfm.formplugin.common.CommonBillFormHelper;
import kd.tmc.cfm.formplugin.common.LoanBillApplyFormHelper;
import kd.tmc.cfm.formplugin.helper.CfmFormHelper;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * @Descripton: 借款单列表
 */
public class LoanBillList extends AbstractTmcBillBaseList {

    /**
     * Narrows financing-variety lookups in the filter panel by the list's business types. "loan"
     * or "sl" allows only bank-sourced varieties; otherwise "bond" allows bond-sourced ones.
     * Because loan is tested first, a list holding both loan and bond gets the bank filter.
     * Lookups on other entities get no extra condition.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("cfm_financingvarieties".equals(args.getRefEntityId())) {
            List<String> bizTypes = CommonBillFormHelper.getBizTypes(this.getView());
            if (bizTypes.contains("loan") || bizTypes.contains("sl")) {
                args.getQfilters().add(new QFilter("finsource", "=", "bank"));
            } else if (bizTypes.contains("bond")) {
                args.getQfilters().add(new QFilter("finsource", "=", "bond"));
            }
            // The leaf-only condition is added for every financing-variety lookup, even when no
            // business type matched.
            args.getQfilters().add(new QFilter("isleaf", "=", "1"));
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        CfmBillCommonHelper.PreOpenPageDeal(e,true);
        dealDefaultSelectEntryView(e);
    }

    /**
     * 设置列表选中实体，借款单分录列表统一选中借款单实体
     * @param e 打开前事件参数
     */
    private void dealDefaultSelectEntryView(PreOpenFormEventArgs e){
        // The cast expects the page to be opened with a ListShowParameter.
        ListShowParameter fsp=(ListShowParameter) e.getFormShowParameter();
        if (EmptyUtil.isNoEmpty(fsp)) {
            String billFormId = fsp.getBillFormId();
            // The entry-list forms select the header entity "cfm_loanbill"; any other form id, for
            // example "cfm_loanbill_bond", is selected unchanged.
            if ("cfm_loanbill_b_l".equals(billFormId)
                   || "cfm_loanbill_e_l".equals(billFormId)) {
                billFormId = "cfm_loanbill";
            }
            fsp.setSelectedEntity(billFormId);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<FilterColumn> filterFastList = args.getFilterContainerInitEvent().getFastFilterColumns();
        // "loanbills" is a comma-separated list of bill numbers. For example, "A1,A2" becomes two
        // default values on the billno fast filter. A blank or absent value leaves the fast
        // filters as configured.
        String loanbills= formShowParameter.getCustomParam("loanbills");
        if (StringUtils.isNotBlank(loanbills)) {
            Object[] fastValues = loanbills.split(",");
            for (FilterColumn filterColumn : filterFastList) {
                if (filterColumn.getFieldName().equals("billno")) {
                    filterColumn.setDefaultValues(fastValues);
                }
            }
        }
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Object param=formShowParameter.getCustomParam("filter");
        if(null!=param) {
            // The "filter" parameter is a serialized QFilter, and only its top-level property and
            // value are read. Nested conditions combined into it are not carried over to the
            // panel.
            QFilter qfilter = QFilter.fromSerializedString(param.toString());
            String property=qfilter.getProperty();
            Object value=qfilter.getValue();
            for (FilterColumn filterColumn : filterColumnList) {
                // The cast assumes every common filter column is a CommonFilterColumn.
                CommonFilterColumn commonFilter=(CommonFilterColumn)filterColumn;
                // The column matching the property gets the value as its default, with null turned
                // into an empty string. Every other common column has its default cleared, so the
                // caller's condition replaces the page defaults.
                if(commonFilter.getFieldName().equals(property)) {
                    commonFilter.setDefaultValue(value==null?"":value.toString());
                }else {
                    commonFilter.setDefaultValue(null);
                }
            }
        }

        // The bizdate column is found by field name. If the panel has no such column, the date
        // default is left alone.
        CommonFilterColumn bizDateFilterCol = (CommonFilterColumn) filterColumnList.stream().filter(filterCol -> StringUtils.equals(filterCol.getFieldName(), "bizdate")).findFirst().orElse(null);
        if (bizDateFilterCol != null) {
            String isquerydefault= formShowParameter.getCustomParam("isquerydefault");
            // Only the exact value "no" clears the default date range, so the list opens with no
            // date restriction. Any other value, or no value, keeps the configured default.
            if(null!=isquerydefault&&isquerydefault.equals("no")){
                bizDateFilterCol.setDefaultValue("");
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The repay/interest plan button visibility is set by the helper on every bind, before the
        // buyback tab rule is applied.
        CfmBillCommonHelper.setRepayIntPlanBotnVisable(this.getView());
        setVisible();
    }

    /**非债券发行单隐藏回购页签*/
    public void setVisible(){
        String bfId=getBillFormId();
        // Only the bond issue list keeps the "tblbuyback" tab; every other bill form hides it each
        // time data is bound.
        if(!"cfm_loanbill_bond".equals(bfId)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblbuyback"});
        }
    }

    public void setFilter(SetFilterEvent e) {
        String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        // The "fl_receiptbill" list returns before adding any condition, so none of the rules
        // below apply to it.
        if("fl_receiptbill".equals(formId)){
            return;
        }
        QFilter qFilter = null;
        // The first call builds the filter and stores it as Base64; later calls deserialize it.
        // Custom parameters are therefore read only once per page.
        String customFilter = this.getPageCache().get("loanBillCustomFilter");
        if (EmptyUtil.isNoEmpty(customFilter)) {
            // 获取缓存的过滤条件
            qFilter = (QFilter)SerializationUtils.deSerializeFromBase64(customFilter);
        } else {
            // "1=1" gives a neutral root so the conditions below can be chained with and().
            qFilter = QFilter.of("1=1");
           FormShowParameter parameter= this.getView().getFormShowParameter();
            //按业务类型过滤贷款类型
            if (parameter.getCustomParams().containsKey("biztype")) {
                String bizType = parameter.getCustomParam("biztype");
                // For example, biztype "loan,bond" becomes loantype in [loan, bond].
                String[] bizTypes = bizType.split(",");
                if (EmptyUtil.isNoEmpty(bizTypes)) {
                    qFilter.and(new QFilter("loantype", "in", bizTypes));
                }
            }
            //ifm列表 已保存、已接受，且对手组织在结算中心结算的
            if (formId.startsWith("ifm_")) {
                QFilter settlestatusFilter = new QFilter("settlestatus", "in", Arrays.asList("addnew", "accept"));
                settlestatusFilter.and(new QFilter("creditortype", "=", CreditorTypeEnum.SETTLECENTER.getValue()));
                qFilter.and(settlestatusFilter);
                //cfm/cim列表：排除已保存的，未关联应用时排除结算中心放款的
            } else if (formId.startsWith("cfm_") || formId.startsWith("cim_")) {
                QFilter settlestatusFilter = new QFilter("settlestatus", "!=", "addnew");
                if (!CfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue())) {
                    settlestatusFilter.and(new QFilter("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue()));
                }
                qFilter.and(settlestatusFilter);
            }
            //排除融资租赁
            qFilter.and("loantype", "!=", LoanTypeEnum.FINLEASE.getValue());
            // The cached filter already includes the finance-lease exclusion, which applies to
            // every prefix. Later cached reads therefore carry the full condition.
            this.getPageCache().put("loanBillCustomFilter", SerializationUtils.serializeToBase64(qFilter));
        }
        e.getQFilters().add(qFilter);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        FormShowParameter parameter= this.getView().getFormShowParameter();
        if(parameter.getCustomParams().containsKey("biztype")){
            String bizType=parameter.getCustomParam("biztype");
            // Passes the list's business type to the bill form opened from a row, so the form
            // works under the same type as the list.
            e.getParameter().getCustomParams().put("biztype",bizType);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The push-to-pay check runs for every operation before the key switch. It may cancel the
        // operation, and the switch below still runs afterwards.
        CfmPush2PayFormOrListHelper.listPush2PayForwardValid(args,getView());
        switch (operateKey) {
            case "pushtorepaymentbill":
                checkPush2repaymentBill(args);
                break;
            case "buyback":
                checkBuyback(args);
                break;
            case "repaymentsc":
            case "updateinstplan":
                // 校验是否可生成或更新还款计划
                Long loanBillId = getSelectedId();
                // Most cases cancel when there is no single selected bill id. Cancelling here also
                // stops afterDoOperation from opening a follow-up form.
                if (EmptyUtil.isEmpty(loanBillId)) {
                    args.setCancel(true);
                    return;
                }
                DynamicObject loanBill = LoanBillRepository.getLoanBillBySelectId(loanBillId);
                // volidRepayInstPlanOp returns true only after it has cancelled the operation and
                // shown a tip.
                if(volidRepayInstPlanOp(args,operateKey,loanBill)){
                    return;
                }
                break;
            case "pushbizdealbill":
                // Unlike the other cases, an empty selection here returns without cancelling; the
                // helper receives args and may cancel it.
                validatePush2SettleCenter(args);
                break;
            case "feeshare":
                Long selectedId = getSelectedId();
                if (EmptyUtil.isEmpty(selectedId)){
                    args.setCancel(true);
                    return;
                }
                break;
            case "change":
                // The operation is cancelled when the helper reports that the apply form can't be
                // opened for the selected bill. On success, afterDoOperation opens that form.
                if (!LoanBillApplyFormHelper.isOpenApplyForm(getView(), this.getSelectedId())) {
                    args.setCancel(true);
                    return;
                }
            default:
                break;
        }
    }


    /**
     * Buyback first requires investor entries on the bond bill, then applies the same checks as
     * pushing a repayment bill. checkPush2repaymentBill reads the operate key so it can show a
     * buyback-specific message.
     */
    private void checkBuyback(BeforeDoOperationEventArgs args) {
        if(!checkBuybackInvestors(args)) return;
        checkPush2repaymentBill(args);
    }

    private boolean checkBuybackInvestors(BeforeDoOperationEventArgs args) {
        Long selectedId = getSelectedId();
        if (EmptyUtil.isEmpty(selectedId)) {
            args.setCancel(true);
            return false;
        }
        // The selected id must exist in "cfm_loanbill_bond" with a non-null investor_entry;
        // otherwise an error is shown and the operation is cancelled.
        boolean exists = QueryServiceHelper.exists("cfm_loanbill_bond", new QFilter[]{new QFilter("id", "=", selectedId).and("investor_entry", "is not null", null)});
        if (!exists) {
            this.getView().showErrorNotification(new BizResourceFactory().getBizResource("").getInvestIsnullForbidBuyBack());
            args.setCancel(true);
            return false;
        }
        return true;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "repaymentsc":
            case "updateinstplan":
                // Follow-ups run only when the operation returned a result and it succeeded.
                if (operationResult != null&&operationResult.isSuccess()) {
                    Long loanBillId = getSelectedId();
                    if (EmptyUtil.isEmpty(loanBillId)) {
                        return;
                    }
                    // If validateCfmPlanParam returns true, the plan form is not opened.
                    if(LoanBillApplyFormHelper.validateCfmPlanParam(getView(),
                            LoanBillRepository.getLoanBillBySelectId(loanBillId))){
                        return;
                    }
                    // "repaymentsc" opens the repayment view; "updateinstplan" passes false and
                    // opens the other plan view chosen by the helper.
                    repayInstPlanShowForm("repaymentsc".equals(operateKey));
                }
                break;
            case "rateadjust":
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    Map<String, Object> param = new HashMap<>();
                    Long selectedId = getSelectedId();
                    if (selectedId == null) return;
                    String entityName = "cfm_loanbill";
                    // The bill is loaded as "ifm_loanbill" only when that is the list's data
                    // entity. Every other list loads it as "cfm_loanbill".
                    if ("ifm_loanbill".equals(this.getDataEntityName()))
                        entityName = "ifm_loanbill";
                    DynamicObject loanBillDo = TmcDataServiceHelper.loadSingle(selectedId, MetadataServiceHelper.getDataEntityType(entityName));
                    // An empty error list opens "cfm_rateadjust" as a modal, passing the bill id
                    // and the list's bill form id. Otherwise the errors are shown together.
                    List<String> errorList = CfmRateAdjustHelper.validCanRateAdjustOp(loanBillDo);
                    if (EmptyUtil.isEmpty(errorList)) {
                        param.put("formPrimId", selectedId);
                        param.put("formId", "cfm_rateadjust");
                        param.put("fromEntityBill", ((ListShowParameter) getView().getFormShowParameter()).getBillFormId());
                        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        this.getView().showForm(showParameter);
                    } else {
                        showErrorMsg(errorList);
                    }
                }
                break;
            case "pushtorepaymentbill":
            case "buyback":
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    Long loanId = this.getSelectedId();
                    // Records which operation, repayment or buyback, started the push by storing
                    // it under "operationKey" in the page cache before pushing.
                    if(EmptyUtil.isNoEmpty(getPageCache())){
                        getPageCache().put("operationKey",operateKey);
                    }
                    LoanBillFormHelper.pushRepaymentbill(this.getView(), loanId);
                }
                break;
            case "feeshare":
                if(args.getOperationResult().isSuccess()){
                   // Chains into "pushfeeshare". That operation passes through beforeDoOperation
                   // and afterDoOperation again and falls to their default branches.
                   getView().invokeOperation("pushfeeshare");
                }
                break;
            case "change":
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    String formId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
                    LoanBillApplyFormHelper.openApplyForm(getView(), formId, getSelectedId());
                }
                break;
            case "pushandsave2pay":
                if (operationResult != null && operationResult.isSuccess()) {
                    // Refreshes the list so rows changed by the push-and-save show their new
                    // state.
                    this.getView().invokeOperation("refresh");
                }
            default:
                break;
        }
    }

    private void showErrorMsg(List<String> errMsgList) {
        // For example, ["a", "b"] becomes "a,b" in a single notification.
        getView().showErrorNotification(String.join(",", errMsgList));
    }

    /**
     * Runs the checks in order and stops at the first that fails, showing its tip and cancelling;
     * it returns true in that case. First the repayment way is tested with isHbfx, then the
     * closeout draw type. For "updateinstplan" only, it then checks the product factory's
     * iscallint flag, and finally requires a loan rate unless the interest type is float.
     */
    private boolean volidRepayInstPlanOp(BeforeDoOperationEventArgs args,String operateKey,DynamicObject loanBill){
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanBill.getString("datasource"));
        if(RepaymentWayEnum.isHbfx(loanBill.getString("repaymentway"))){
            getView().showTipNotification(bizResource.getLbRepaymentplan_OpError());
            args.setCancel(true);
            return true;
        }
        if(DrawTypeEnum.CLOSEOUT.getValue().equals(loanBill.getString("drawtype"))){
            getView().showTipNotification(CfmFormResourceEnum.LoanBillList_01.loadKDString());
            args.setCancel(true);
            return true;
        }
        if("updateinstplan".equals(operateKey)){
            DynamicObject productDO=loanBill.getDynamicObject("productfactory");
            if(EmptyUtil.isNoEmpty(productDO)&&!productDO.getBoolean("iscallint") ){
                getView().showTipNotification(CfmFormResourceEnum.RepaymentPlanTabPlugin_04.loadKDString());
                args.setCancel(true);
                return true;
            }
            if(!InterestTypeEnum.FLOAT.getValue().equals(loanBill.getString("interesttype"))
                    && EmptyUtil.isEmpty(loanBill.get("loanrate"))){
                String tips=CfmFormResourceEnum.RepaymentPlanTabPlugin_03.loadKDString();
                // Bond loans missing a rate get a bond-specific tip instead of the general one.
                if(LoanTypeEnum.BOND.getValue().equals(loanBill.getString("loantype"))){
                    tips=CfmFormResourceEnum.RepaymentPlanTabPlugin_05.loadKDString();
                }
                getView().showTipNotification(tips);
                args.setCancel(true);
                return true;
            }
        }
        return false;
    }

    private void checkPush2repaymentBill(BeforeDoOperationEventArgs args) {
        Long loanBillId = getSelectedId();
        if (EmptyUtil.isEmpty(loanBillId)) {
            args.setCancel(true);
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The bill is always loaded as "cfm_loanbill", whatever list form the page shows.
        DynamicObject loanBillDO = TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill");
        String billstatus = loanBillDO.getString("billstatus");
        String drawtype = loanBillDO.getString("drawtype");
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanBillDO.getString("datasource"));
        // The checks run in order and stop at the first failure. The bill must be audited, pass
        // the confirm-status check and have a non-empty notrepayamount. Its drawtype must be
        // neither closeout nor drawing, and it must have no change application in progress.
        if ((!StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue()))) {
            this.getView().showErrorNotification(bizResource.getLbLoanbillPushRepaymentbillError());
            args.setCancel(true);
        } else if(!CfmBillCommonHelper.pushOpConfirmStatusValid(loanBillDO)){
            // 确认状态不为已确认，提示不能推送还款单
            getView().showTipNotification(bizResource.getConfirmStatusError());
            args.setCancel(true);
        } else if (EmptyUtil.isEmpty(loanBillDO.getBigDecimal("notrepayamount"))){
            this.getView().showTipNotification(bizResource.getUnRepayAmtIsNotNull());
            args.setCancel(true);
        } else if(!(StringUtils.equals(drawtype, DrawTypeEnum.CLOSEOUT.getValue())||StringUtils.equals(drawtype,DrawTypeEnum.DRAWING.getValue()))){
            // For a draw type other than closeout or drawing, the bill is cancelled only if a
            // change application is still in progress; its bill number is shown in the tip.
            DynamicObject onWayApply = LoanBillApplyHelper.queryOnWayApply(loanBillId);
            if(EmptyUtil.isNoEmpty(onWayApply)){
                this.getView().showTipNotification(ResManager.loadKDString("单据存在未审核或非已办理的变更单据%s，请先处理。",
                        "LoanBillList_2",
                        "tmc-cfm-formplugin",
                        onWayApply.getString("billno")));
                args.setCancel(true);
            }
        }  else {
            // Closeout or drawing bills always end here and are cancelled. Buyback shows a tip
            // naming the issuing and settled states; repayment pushes show an error.
            if ("buyback".equals(operateKey))
                this.getView().showTipNotification(ResManager.loadKDString("发行业务状态为发行中/已结清的债券发行单不能进行回售。","LoanBillList_15","tmc-cfm-formplugin"));
            else
                this.getView().showErrorNotification(bizResource.getLbPushrepaymentbillError());
            args.setCancel(true);
        }
    }


    private void repayInstPlanShowForm(boolean isRepay) {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        BillShowParameter param = new BillShowParameter();
        // Uses the first selected row as the bill to open.
        param.setPkId(selectedRows.get(0).getPrimaryKeyValue());
        param.setFormId(CfmBillCommonHelper.getRePayInstPlanView(this.getView(), isRepay));
        // Opens in a new main tab in view bill status, with the operation status set to edit.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setBillStatus(BillOperationStatus.VIEW);
        param.setStatus(OperationStatus.EDIT);
        this.getView().showForm(param);
    }

    private void validatePush2SettleCenter(BeforeDoOperationEventArgs args) {
        Long loanId = getSelectedId();
        if (EmptyUtil.isEmpty(loanId)) {
            return;
        }
        // The selected bill is passed to the helper as a one-element list.
        IfmBizDealHelper.validatePush2SettleCenter(this.getView(), "cfm_loanbill", Collections.singletonList(loanId), args);
    }

    private void rateAdjust() {
        Long loanBillId = getSelectedId();
        // Reads the bond bill's loan contract; returns quietly if the bill isn't found.
        DynamicObject loancontractBill = QueryServiceHelper.queryOne("cfm_loanbill_bond", "loancontractbill", new QFilter[]{new QFilter("id", "=", loanBillId)});
        if (Objects.isNull(loancontractBill))return;
        Long loancontractId = loancontractBill.getLong("loancontractbill");
        // Looks for rate adjustment bills on the same contract that are not yet audited.
        QFilter adjustFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()).and(new QFilter("loancontractbill", "=", loancontractId));
        DynamicObject[] rateAdjustBills = TmcDataServiceHelper.load("cfm_rateadjustbill", "id,loancontractbill", new QFilter[]{adjustFilter});
        if (EmptyUtil.isNoEmpty(rateAdjustBills)) {
            // Only the first unaudited adjustment found is used. Its id is passed as
            // "rateAdjustId", while "selectedId" carries the contract id, not the loan bill id.
            Long rateAdjustId = rateAdjustBills[0].getLong("id");
            Map<String,Long> paramMap = new HashMap<>();
            paramMap.put("selectedId",loancontractId);
            paramMap.put("rateAdjustId",rateAdjustId);
            // Asks the user to confirm. The answer comes back under the callback id
            // "CONFIRM_RATEADJUST_CALLBACK", with the JSON ids as custom data.
            this.getView().showConfirm(CfmFormResourceEnum.ContractBaseList_01.loadKDString(), "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener("CONFIRM_RATEADJUST_CALLBACK"),
                    new HashMap<>(),JSON.toJSONString(paramMap)
                    );
        } else {
            // With no pending adjustment, a new rate adjustment form is opened for the contract.
            CfmRateAdjustHelper.showRateAdjustForm(null, loancontractId, this.getView());
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            // Clicking the pay bill number opens the related pay bill list; links in other fields
            // are ignored.
            case "paybill_number":
                CfmFormHelper.showPayBillList(args, getView());
                break;
            default:
                break;
        }
    }

}

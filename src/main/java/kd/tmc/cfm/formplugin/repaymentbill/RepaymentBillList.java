/*
 * Drives the repayment bill list. setFilter builds a base filter from the caller's biztype
 * parameter, the list's form id and the related-app setting, and keeps it in the page cache.
 * filterContainerInit turns a serialized "filter" parameter into default values for the filter
 * columns. Operation hooks validate some operations before they run, refresh the list after a
 * successful audit or push, and follow repayment bills to their interest bills. The custom
 * parameter isshowtoolbarap is read here to hide the toolbar and filters, and the same flag is set
 * on the interest forms this list opens.
 */
package kd.tmc.cfm.formplugin.repaymentbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.IfmBizDealHelper;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.formplugin.common.CfmPush2PayFormOrListHelper;
import kd.tmc.cfm.formplugin.common.CommonBillFormHelper;
import kd.tmc.cfm.formplugin.helper.CfmFormHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class RepaymentBillList extends AbstractTmcListPlugin {
    private static final Log logger = LogFactory.getLog(RepaymentBillList.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //控制列表上过滤器、搜索栏的显示与隐藏
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The toolbar and the filter container are hidden only for the exact value "no"; null or
        // any other value keeps them visible.
        String isshowtoolbarap = formShowParameter.getCustomParam("isshowtoolbarap");
        if (null != isshowtoolbarap && isshowtoolbarap.equals("no")){
            this.getView().setVisible(false,new String[]{"filtercontainerap"});
            this.getView().setVisible(false,new String[]{"toolbarap"});
        }
    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        CfmBillCommonHelper.PreOpenPageDeal(e, true);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 过滤条件缓存在页面缓存中，已有时直接复用
        QFilter qFilter = null;
        // The first call builds and caches the filter, and later calls reuse it. Custom parameters
        // therefore affect the filter only once per page.
        String customFilter = this.getPageCache().get("repayBillCustomFilter");
        if (EmptyUtil.isNoEmpty(customFilter)) {
            qFilter = (QFilter) SerializationUtils.deSerializeFromBase64(customFilter);
        } else {
            // Starting from 1=1 gives a filter that the conditions below can be added to with
            // and().
            qFilter = QFilter.of("1=1");
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String bizType = parameter.getCustomParam("biztype");
            String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            if (EmptyUtil.isNoEmpty(bizType)) {
                // The parameter is split on commas, so "x,y" becomes loantype in [x, y], and the
                // finance-lease rule below is skipped.
                qFilter.and("loantype", "in", bizType.split(","));
            } else {
                // Without biztype, the fl_rentpaybill list shows only finance leases, and every
                // other list excludes them.
                String compareStr = "fl_rentpaybill".equals(formId) ? "=" : "!=";
                qFilter.and("loantype", compareStr, LoanTypeEnum.FINLEASE.getValue());
            }
            // The form id prefix picks the rule. ifm_ lists keep settlement-center creditor bills
            // in the addnew or accept state. cfm_ and cim_ lists drop addnew bills, and also drop
            // settlement-center creditors when the CFM app is not related. Any other prefix gets
            // only the loan-type condition.
            if(formId.startsWith("ifm_")){
                // 只查结算中心为债权人、结算状态为新增或已受理的单据
                qFilter.and(new QFilter("settlestatus", "in", Arrays.asList("addnew", "accept"))
                        .and("creditortype", "=", CreditorTypeEnum.SETTLECENTER.getValue()));
            } else if (formId.startsWith("cfm_") || formId.startsWith("cim_")) {
                // 排除结算状态为新增的单据
                qFilter.and("settlestatus", "!=", "addnew");
                if (!CfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue())) {
                    // 未关联融资应用时，排除结算中心为债权人的单据
                    qFilter.and("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue());
                }
            }
            // The filter is serialized to Base64 because the page cache stores strings.
            this.getPageCache().put("repayBillCustomFilter", SerializationUtils.serializeToBase64(qFilter));
        }
        // Added to the platform's own filters, not in place of them.
        e.getQFilters().add(qFilter);
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> filterColumnList = filterContainerInitEvent.getCommonFilterColumns();
        // The columns are cast to CommonFilterColumn. If there is no bizdate column, the method
        // returns here and the "filter" parameter below is never applied either.
        CommonFilterColumn bizDateFilterCol = (CommonFilterColumn) filterColumnList.stream().filter(filterCol ->
                "bizdate".equals(filterCol.getFieldName())).findFirst().orElse(null);
        if (bizDateFilterCol == null) {
            return;
        }

        //判断是否隐藏工具栏的页面
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String isshowtoolbarap = formShowParameter.getCustomParam("isshowtoolbarap");
        // When the toolbar is hidden, the bizdate column gets no default date range.
        if(null != isshowtoolbarap && isshowtoolbarap.equals("no")){
            //不设置默认起日起至时间
            bizDateFilterCol.setDefaultValue(null);
        }
        // The parameter is read as a serialized QFilter, and only its top-level property, operator
        // and value are used.
        Object param=formShowParameter.getCustomParam("filter");
        if(null != param){
            QFilter qfilter = QFilter.fromSerializedString(param.toString());
            String property = qfilter.getProperty();
            Object value = qfilter.getValue();
            String cp = qfilter.getCP();
            // The column whose field matches the property receives the default, and every other
            // common column, bizdate included, has its default cleared.
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilter=(CommonFilterColumn)filterColumn;
                if (commonFilter.getFieldName().equals(property)) {
                    // For "in", the value is cast to String[] and copied into a mutable list. Any
                    // other operator sets a single value, and a null value becomes an empty
                    // string.
                    if ("in".equals(cp) && value != null){
                        List<Object> values =new ArrayList<>(Arrays.asList((String[])value));
                        commonFilter.setDefaultValues(values);
                    }else{
                        commonFilter.setDefaultValue(value == null ? "" : value.toString());
                    }
                }else {
                    commonFilter.setDefaultValue(null);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // This check runs for every operation, before the operation-specific checks in the switch.
        CfmPush2PayFormOrListHelper.listPush2PayForwardValid(args, this.getView());
        switch (operateKey) {
            case "pushbizdealbill":
                validatePush2SettleCenter(args);
                break;
            case "pushandsave2pay":
            // Pushing to payment and generating vouchers share one check on the interest bills
            // linked to the selected rows.
            case "generatevoucher":
                // 校验所选行关联的未审核利息单
                CfmBillCommonHelper.checkUnAuditIntBill(args, this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (opKey) {
            case "trackinterest":
                traceInterestBill(args);
                break;
            case "audit":
            case "pushandsave2pay":
                // The list refreshes only when a result exists and reports success; failed or
                // result-less operations leave the list as it is.
                if (operationResult != null && operationResult.isSuccess()) {
                    // 操作成功后刷新列表
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    private void traceInterestBill(AfterDoOperationEventArgs args) {
        // Only ids that the trackinterest operation reported as successful are traced; an empty
        // list shows a tip and stops.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (EmptyUtil.isEmpty(successPkIds)) {
            getView().showTipNotification(new BizResourceFactory().getBizResource("").getRbTrackNotselectrow());
            return;
        }
        List<Long> billIds = new ArrayList<>(successPkIds.size());
        for (Object row: successPkIds) {
            // Each success pk is cast to Long, which the id filters below are given.
            billIds.add((Long) row);
        }
        DynamicObjectCollection repaymentbills = QueryServiceHelper.query("cfm_repaymentbill",
            "id,datasource", new QFilter[]{
                new QFilter("id", "in", billIds)
            });
        // Distinct datasource values are collected. Rows from "A" and "A" give one value and the
        // trace continues, while "A" and "B" give two and stop with a tip.
        Set<String> datasources = new HashSet<>();
        if (!repaymentbills.isEmpty()) {
            for (DynamicObject repaymentbill : repaymentbills) {
                String datasource = repaymentbill.getString("datasource");
                datasources.add(datasource);
            }
        }
        // 存在数据来源不一致的数据行 进行提示
        if (datasources.size() > 1) {
            getView().showTipNotification(new BizResourceFactory().getBizResource("").getIbDatasourcediff());
            return;
        }

        // Interest bills are found through their repaymentid field, which holds the repayment bill
        // ids.
        DynamicObjectCollection targetBills = QueryServiceHelper.query("cfm_interestbill",
            "id", new QFilter[]{
                new QFilter("repaymentid", "in", billIds)
            });
        if (EmptyUtil.isEmpty(targetBills)) {
            getView().showTipNotification(new BizResourceFactory().getBizResource("").getRbNotTrackdata());
            return;
        }

        // 只有一张利息单时，打开详情页；多张时，打开列表页
        if (targetBills.size() == 1) {
            // A single interest bill opens its detail form in a new main tab, with the form id
            // taken from the current view.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(targetBills.get(0).get("id"));
            showParameter.setFormId(CommonBillFormHelper.getInterestFormId(getView()));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Passes the same hide-toolbar flag that this list honors in afterBindData.
            showParameter.setCustomParam("isshowtoolbarap", "no");
            getView().showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            // Org isolation is turned off, so the id filter alone selects the interest bills
            // shown.
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId(CommonBillFormHelper.getInterestFormId(getView()));
            List<QFilter> qFilters = new ArrayList<>(16);
            Set<Object> pks = new HashSet<>(targetBills.size());
            for (DynamicObject targetBill: targetBills) {
                pks.add(targetBill.get("id"));
            }
            // The list is restricted to exactly the traced interest bill ids, and the filter and
            // quick-filter panels are hidden so the user cannot widen it.
            qFilters.add(new QFilter("id", "in", pks));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("isshowtoolbarap", "no");
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // biztype is forwarded to an opened bill only when the caller supplied the key, so bills
        // opened from an unfiltered list receive nothing.
        if (parameter.getCustomParams().containsKey("biztype")) {
            String bizType = parameter.getCustomParam("biztype");
            e.getParameter().getCustomParams().put("biztype", bizType);
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            // Only the payment-bill number link is handled here; clicks on other fields do nothing
            // in this method.
            case "paybill_number":
                CfmFormHelper.showPayBillList(args, this.getView());
                break;
            default:
                break;
        }
    }

    private void validatePush2SettleCenter(BeforeDoOperationEventArgs args) {
        // With no rows selected, the settlement-center validation is skipped and the operation
        // continues.
        List<Long> repayIds = getSelectedIdList();
        if (EmptyUtil.isEmpty(repayIds)) {
            return;
        }
        // The helper receives the view, the entity name, the selected ids and the event args.
        IfmBizDealHelper.validatePush2SettleCenter(this.getView(), "cfm_repaymentbill", repayIds, args);
    }
}

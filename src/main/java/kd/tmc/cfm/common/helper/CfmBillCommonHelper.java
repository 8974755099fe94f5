/*
 * Static helpers shared by the financing bill forms and lists. They normalise open parameters, map
 * list forms to entities and plan forms, check confirmation and audit states, and show downstream
 * bills. Most methods read the form through IFormView or its model and query data through
 * QueryServiceHelper. The class has no fields, so no state is carried between calls.
 */
package kd.tmc.cfm.common.helper;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;

/**
 * 单据通用方法
 */
public class CfmBillCommonHelper {

    /**
     * 打开页面前处理表单参数：菜单或列表传入的业务类型集合统一为 "a,b" 形式的 biztype 参数，列表与单据均按此读取
     */
    public static void PreOpenPageDeal(PreOpenFormEventArgs e, boolean isList) {
        FormShowParameter parameter = e.getFormShowParameter();
        Object bizType = parameter.getCustomParam("biztype");
        // A String value is left as it is, so a caller that already sends "loan,sl" is unaffected.
        // For example, a list ["loan", "sl"] becomes "loan,sl". Each element goes through
        // String.valueOf, so a null element becomes "null".
        if (bizType instanceof Collection) {
            parameter.setCustomParam("biztype", String.join(",", ((Collection<?>) bizType).stream().map(String::valueOf).toArray(String[]::new)));
        }
    }

    /**
     * 字段的显示名称
     */
    public static String getPropLocalDisplayName(IFormView view, String prop) {
        // Returns the display name of the field in the current language.
        return view.getModel().getProperty(prop).getDisplayName().getLocaleValue();
    }

    /**
     * 委托类合同须已确认才能下推
     */
    public static boolean pushOpConfirmStatusValid(DynamicObject contract) {
        // True only when confirmstatus is yetconfirm; a null or registrying status blocks the
        // push.
        return ConfirmStatusEnum.isYetconfirm(contract.getString("confirmstatus"));
    }

    /**
     * 当前页面的单据表单：列表取其单据表单，否则取页面本身的表单
     */
    public static String getFormIdByShowParameter(IFormView view) {
        // A list's show parameter names the bill form the list shows, so a list and its bill
        // resolve to the same id.
        return view.getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) view.getFormShowParameter()).getBillFormId() : view.getFormId();
    }

    /**
     * 关联应用设置：启用中的结算中心设置关联了该应用（多选值以逗号分隔）
     */
    public static boolean isRelateAppSet(String appValue) {
        // The like pattern wraps the app value in commas, so relateapp must be stored with
        // surrounding commas. Disabled settings never count, and a single enabled match is enough.
        return QueryServiceHelper.exists("ifm_settcentersetting", new QFilter("usestatus", "=", Boolean.TRUE)
                .and("relateapp", "like", "%," + appValue + ",%").toArray());
    }

    /**
     * 表单的实体：借款单、合同的列表视图取其实体，其余表单与实体同名
     */
    public static String getEntityNameByFormId(String formId) {
        // A null formId throws NullPointerException, because a switch on a String calls hashCode.
        // For example, "cfm_loanbill_e_l" gives "cfm_loanbill", while "ifm_loanbill" is returned
        // unchanged.
        switch (formId) {
            case "cfm_loanbill_b_l":
            case "cfm_loanbill_e_l":
                return "cfm_loanbill";
            case "cfm_loancontract_bl_l":
            case "cfm_loancontract_ic_l":
                return "cfm_loancontractbill";
            default:
                return formId;
        }
    }

    /**
     * 单据的资金组织字段：来源为投资、内部投资的单据是出借方，取债权人组织 creditorg，其余取借款人组织 org
     */
    public static String getFundOrgFieldName(String dataSource, boolean isIntBill, String creditorType) {
        // Only the data source decides the result: invest and cim give creditorg, and cfm, ifm,
        // bond, fl or null give org.
        return DataSourceEnum.isInvest(dataSource) || DataSourceEnum.isCim(dataSource) ? "creditorg" : "org";
    }

    /**
     * 申请单联查下游单据：还款申请（repay）查还款单，展期申请查展期单。只有一张时打开该单据，多张时打开过滤后的列表
     */
    public static void trace2RepayExtendBill(DynamicObject bill, IFormView view, String kind) {
        // Any kind other than "repay" is treated as an extension. The filter field changes with
        // it: repayapplybill on repayment bills, extendapplyf7 on extension bills.
        boolean isRepay = "repay".equals(kind);
        String entity = isRepay ? "cfm_repaymentbill" : "cfm_contractextendbill";
        QFilter filter = new QFilter(isRepay ? "repayapplybill" : "extendapplyf7", "=", bill.getPkValue());
        // All matching primary keys are passed on, and the localized text is the message for the
        // case where none is found.
        TmcBotpHelper.showBills(view, entity, QueryServiceHelper.queryPrimaryKeys(entity, filter.toArray(), null, -1),
                ResManager.loadKDString("没有找到下游单据。", "CfmBillCommonHelper_0", "tmc-cfm-common"));
    }

    public static LocaleString getDisPlayPropName(IDataModel model, String prop) {
        return model.getProperty(prop).getDisplayName();
    }

    /**
     * 当前组织通过变更申请修改计划时，隐藏直接修改还款计划、付息计划的按钮
     */
    public static void setRepayIntPlanBotnVisable(IFormView view) {
        // The setting is read for the organisation of the current request, not the bill's
        // organisation.
        boolean byApply = CfmContractBillHelper.isChangePlanByApply(RequestContext.get().getOrgId());
        // Both controls are hidden when plans change through applications and shown otherwise, so
        // each call sets their visibility explicitly.
        view.setVisible(!byApply, "repaymentsc", "updateinstplan");
    }

    /**
     * 设置字段必录
     */
    public static void setSignMustInput(IFormView view, Boolean mustInput, String[] props) {
        TmcViewInputHelper.registerMustInput(view, mustInput, props);
    }

    /**
     * 可修改付息计划的借款单：已审核
     */
    public static QFilter getIntPlanFilter() {
        // Only billstatus is checked; any other condition is left to the caller.
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
    }

    /**
     * 列表打开的还款计划（isRepay）或付息计划表单：按列表的单据表单（债券、投资、结算中心、其余为融资借款单）
     */
    public static String getRePayInstPlanView(IFormView view, boolean isRepay) {
        String formId = getFormIdByShowParameter(view);
        // For example, a list of ifm_loanbill with isRepay gives ifm_loanbill_repayplan_l. A cfm
        // loan bill list, or any form not matched here, gets the cfm plan forms.
        if ("cfm_loanbill_bond".equals(formId)) {
            return isRepay ? "cfm_loanbill_bond_repayplan" : "cfm_loanbill_bond_intplan";
        } else if ("cim_invest_loanbill".equals(formId)) {
            return isRepay ? "cim_invest_loanb_repayplan" : "cim_invest_loanb_intplan";
        } else if ("ifm_loanbill".equals(formId)) {
            return isRepay ? "ifm_loanbill_repayplan_l" : "ifm_loanbill_intplan";
        }
        return isRepay ? "cfm_loanbill_repayplan" : "cfm_loanbill_intplan";
    }

    /**
     * 所选还款单关联的利息单须已审核，否则提示其编号并取消操作
     */
    public static void checkUnAuditIntBill(BeforeDoOperationEventArgs args, IFormView view) {
        // The view must be a list view, or the cast fails. The primary keys of the selected rows
        // are matched against repaymentid on interest bills that are not yet audited.
        List<String> billNos = QueryServiceHelper.query("cfm_interestbill", "billno", new QFilter[]{
                new QFilter("repaymentid", "in", ((IListView) view).getSelectedRows().getPrimaryKeyValues()),
                new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())}).stream()
                .map(o -> o.getString("billno")).collect(Collectors.toList());
        if (!billNos.isEmpty()) {
            // All bill numbers are joined with commas into one message, and cancelling stops the
            // operation for the whole selection, not only for the rows with pending interest
            // bills.
            view.showTipNotification(ResManager.loadKDString("还款单关联的利息单%s未审核，请先审核。", "CfmBillCommonHelper_1",
                    "tmc-cfm-common", String.join(",", billNos)));
            args.setCancel(true);
        }
    }
}

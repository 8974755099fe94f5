/*
 * Pushes a financing contract to drawdown or repayment bills through conversion rules, and answers
 * yes/no questions about contracts and loan bills. pushLoanBill and contractRepay load only the
 * fields they need, pick a target form and hand it to showPushedBill. showPushedBill resolves the
 * form's entity, pushes without saving through pushBill and opens the unsaved result with
 * showBill. The checks of organisation financing parameters all go through isParamOn, which
 * queries cfm_param. isCanNotRepay compares, for each loan bill, the earliest repayment-plan date
 * that is still pending.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 融资合同的授信、下推（提款、还款）及贸易融资关联单据
 */
public class CfmContractBillHelper {

    /**
     * 合同是否占用表头授信额度：银团合同按银团分录占用；有融资模型时按模型的“占用授信”
     */
    public static boolean mayUseCreditLimit(IDataModel model) {
        // Loan types accepted by isBanksLoan return false before the product factory is read.
        if (LoanTypeEnum.isBanksLoan((String) model.getValue("loantype"))) {
            return false;
        }
        DynamicObject pf = (DynamicObject) model.getValue("productfactory");
        // A contract with no product factory uses the header credit limit by default; otherwise
        // the model's iscreditlimit flag decides.
        return pf == null || pf.getBoolean("iscreditlimit");
    }

    /**
     * 合同提款：按合同来源与借款类型下推并打开新的提款（放款）单
     */
    public static void pushLoanBill(IFormView view, Long contractId) {
        DynamicObject contract = TmcDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill", "datasource,loantype");
        String dataSource = contract.getString("datasource");
        String loanType = contract.getString("loantype");
        // The default target is the bank-loan drawdown form. Data source is tested before loan
        // type, so a contract with data source FL and a bond loan type still opens fl_receiptbill.
        String formId = "cfm_loanbill_b_l";
        if (DataSourceEnum.IFM.getValue().equals(dataSource)) {
            formId = "ifm_loanbill";
        } else if (DataSourceEnum.CIM.getValue().equals(dataSource)) {
            formId = "cim_invest_loanbill";
        } else if (DataSourceEnum.FL.getValue().equals(dataSource)) {
            formId = "fl_receiptbill";
        } else if (LoanTypeEnum.isBond(loanType)) {
            formId = "cfm_loanbill_bond";
        } else if (BizTypeEnum.EC.getValue().equals(loanType) || BizTypeEnum.ENTRUST.getValue().equals(loanType)) {
            formId = "cfm_loanbill_e_l";
        }
        showPushedBill(view, formId, contractId);
    }

    /**
     * 合同还款：下推并打开新的还款单（租赁合同为租金支付申请）
     */
    public static void contractRepay(Long contractId, IFormView view) {
        DynamicObject contract = TmcDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill", "datasource");
        // A lease contract is recognised by its data source alone, not by its loan type.
        boolean isLease = DataSourceEnum.FL.getValue().equals(contract.getString("datasource"));
        showPushedBill(view, isLease ? "fl_rentpay_apply" : "cfm_repaymentbill", contractId);
    }

    /**
     * 合同按转换规则下推到表单的实体，在新页签中以新增状态打开生成的（未保存）单据
     */
    static void showPushedBill(IFormView view, String formId, Long contractId) {
        // The conversion rule is addressed by the form's entity name, while the generated bill is
        // then opened by the form id itself.
        String entity = EntityMetadataCache.getDataEntityType(formId).getName();
        // save is false, so nothing is persisted here; the user reviews the bill in add-new status
        // and saves it from the form.
        Object billId = pushBill(view, "cfm_loancontractbill", entity, contractId, false);
        // A null id means the push failed and pushBill has already shown the error.
        if (billId != null) {
            showBill(view, formId, billId, OperationStatus.ADDNEW);
        }
    }

    /**
     * 按转换规则下推一张源单（save 时同时保存），返回生成的单据 id；下推失败时提示错误并返回 null
     */
    public static Object pushBill(IFormView view, String srcEntity, String tgtEntity, Long srcId, boolean save) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tgtEntity);
        // Exactly one source row is pushed, with entry index 0.
        pushArgs.setSelectedRows(Collections.singletonList(new ListSelectedRow(srcId, 0)));
        // pushAndSave persists the target bills, while push only builds them.
        ConvertOperationResult result = save ? ConvertServiceHelper.pushAndSave(pushArgs) : ConvertServiceHelper.push(pushArgs);
        if (!result.isSuccess()) {
            view.showErrorNotification(result.getMessage());
            return null;
        }
        // Only the first target id is returned, even if the rule produced several bills.
        return result.getTargetBillIds().iterator().next();
    }

    /**
     * 在新页签中打开单据
     */
    public static void showBill(IFormView view, String formId, Object billId, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(billId);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 可关联的信用证到证单：本组织已审核的到证
     */
    public static QFilter getLcArrivalQfilter(DynamicObject org) {
        // Arrival and present bills share one filter, so both lists are restricted in the same
        // way.
        return orgAuditedFilter(org);
    }

    /**
     * 可关联的开证单：本组织已审核的开证
     */
    public static QFilter getLcPresentQfilter(DynamicObject org) {
        return orgAuditedFilter(org);
    }

    private static QFilter orgAuditedFilter(DynamicObject org) {
        // A null org is replaced by id 0 rather than compared with null, so a filter can still be
        // built.
        return new QFilter("org", "=", org == null ? 0L : org.getPkValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
    }

    /**
     * 组织的融资参数“通过变更申请修改计划”：开启后借款单的还款、付息计划只能经变更单修改
     */
    public static boolean isChangePlanByApply(DynamicObject loanBill) {
        return isChangePlanByApply(loanBill.getLong("org"));
    }

    static boolean isChangePlanByApply(long orgId) {
        return isParamOn(orgId, "changeplanbyapply");
    }

    /**
     * 资金组织的融资参数“按付息计划付息”
     */
    public static boolean isPayIntByPlan(DynamicObject loanBill) {
        // The field name depends on data source and creditor type, so the parameter is read for
        // whichever fund organisation that helper names, not necessarily the bill's org field.
        String orgField = CfmBillCommonHelper.getFundOrgFieldName(loanBill.getString("datasource"), false, loanBill.getString("creditortype"));
        return isParamOn(loanBill.getLong(orgField), "payintbyplan");
    }

    /**
     * 组织的融资参数（cfm_param 的布尔字段）是否开启
     */
    static boolean isParamOn(long orgId, String param) {
        // The parameter is on only if some row for the org has the flag set to true; no parameter
        // row at all counts as off.
        return QueryServiceHelper.query("cfm_param", param,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter(param, "=", Boolean.TRUE)}).size() > 0;
    }

    /**
     * 合同是否按还款计划还款：债权人为结算中心，且合同的融资模型要求按计划还款
     */
    public static boolean isRepayByPlan(DynamicObject contract) {
        DynamicObject productFactory = contract.getDynamicObject("productfactory");
        // Both conditions must hold; a contract with no product factory is never repaid by plan.
        return CreditorTypeEnum.SETTLECENTER.getValue().equals(contract.getString("creditortype"))
                && productFactory != null && productFactory.getBoolean("isrepaybyplan");
    }

    /**
     * 按计划还款时多笔借据能否一起还款：各借据最早的待还计划日期不一致（或有借据无待还计划）则不能
     */
    public static boolean isCanNotRepay(DynamicObject[] loanBills) {
        // Bills are grouped by their next pending date, and null counts as a value of its own. Two
        // bills due on the same day A give one distinct value, so false. Days A and B, or day A
        // and no pending plan, give two, so true. An empty array gives zero, so false.
        return Arrays.stream(loanBills).map(CfmContractBillHelper::nextPlanDate).distinct().count() > 1;
    }

    private static Date nextPlanDate(DynamicObject loanBill) {
        // A plan row is pending when its unpaid amount is above zero and repaystate is 0. The
        // earliest exrepaymentdate among those rows is returned, or null if there are none.
        return loanBill.getDynamicObjectCollection("repayplan_entry").stream()
                .filter(o -> o.getBigDecimal("enotrepayamount").compareTo(BigDecimal.ZERO) > 0)
                .filter(o -> o.getInt("repaystate") == 0)
                .map(o -> o.getDate("exrepaymentdate")).min(Comparator.naturalOrder()).orElse(null);
    }
}

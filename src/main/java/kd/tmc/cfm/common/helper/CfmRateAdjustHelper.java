/*
 * Supports adjusting a contract's interest rate. It resolves the current page's bill form, reads
 * business types from the page parameters, counts audited bond issues that carry a rate spread,
 * opens the adjustment bill and validates loan bills. showRateAdjustForm derives the adjustment
 * form from the contract form that getFormIdFromView returns, so it only works from pages whose
 * form BatchRateAdjustViewInfoEnum knows.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.cfm.common.enums.BatchRateAdjustViewInfoEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 合同利率调整
 */
public class CfmRateAdjustHelper {

    /**
     * 当前页面的单据表单：列表取其单据表单，否则取页面本身的表单
     */
    public static String getFormIdFromView(IFormView view) {
        return CfmBillCommonHelper.getFormIdByShowParameter(view);
    }

    /**
     * 页面参数中的业务类型
     */
    public static List<String> getBizTypes(IFormView view) {
        // The set from FormParameterHelper has no duplicates and keeps first-seen order; copying
        // it into a list keeps that order.
        return new ArrayList<>(FormParameterHelper.getBizTypes(view));
    }

    /**
     * 合同下已设置利率加点数的已审核债券发行数
     */
    public static long getLoanBondBillNum(Long contractId) {
        // Bonds with a zero rate spread are excluded, so the count can be lower than the number of
        // audited issues.
        return QueryServiceHelper.query("cfm_loanbill_bond", "id", new QFilter("sourcebillid", "=", contractId)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("ratefloatpoint", "!=", 0).toArray()).size();
    }

    /**
     * 打开合同的利率调整单：有未完成的调整单时编辑该单，否则新建（合同由参数 loancontractbill 传入）
     */
    public static void showRateAdjustForm(Long rateAdjustId, Long contractId, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        // The adjustment form is the parent form registered for the contract form of the current
        // page.
        parameter.setFormId(BatchRateAdjustViewInfoEnum.getInfoEnumByContractFormId(getFormIdFromView(view)).getParentFormId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A null id means there is no unfinished adjustment, so a new bill opens and reads its
        // contract from the custom parameter loancontractbill.
        if (rateAdjustId == null) {
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCustomParam("loancontractbill", contractId);
        } else {
            parameter.setPkId(rateAdjustId);
            parameter.setStatus(OperationStatus.EDIT);
        }
        view.showForm(parameter);
    }

    /**
     * 借款单能否调整利率：须已审核、未结清，且合同没有未审核的利率调整单；返回不通过的原因，可调整时为空
     */
    public static List<String> validCanRateAdjustOp(DynamicObject loanBill) {
        // All three checks run and each failure adds its own message, so the caller can show every
        // reason at once; an empty list means the adjustment is allowed.
        List<String> errors = new ArrayList<>();
        if (!BillStatusEnum.AUDIT.getValue().equals(loanBill.getString("billstatus"))) {
            errors.add(ResManager.loadKDString("只有已审核的单据才能调整利率。", "CfmRateAdjustHelper_0", "tmc-cfm-common"));
        }
        if (DrawTypeEnum.CLOSEOUT.getValue().equals(loanBill.getString("drawtype"))) {
            errors.add(ResManager.loadKDString("已结清的单据不能调整利率。", "CfmRateAdjustHelper_1", "tmc-cfm-common"));
        }
        // The pending adjustment is looked up by the loan bill's own id, and its bill number is
        // put into the message.
        DynamicObject onWay = LoanBillApplyHelper.queryOnWayAdjust(loanBill.getLong("id"));
        if (onWay != null) {
            errors.add(ResManager.loadKDString("存在未审核的利率调整单%s，请先处理。", "CfmRateAdjustHelper_3", "tmc-cfm-common", onWay.getString("billno")));
        }
        return errors;
    }
}

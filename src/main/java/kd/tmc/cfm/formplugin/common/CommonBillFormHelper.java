/*
 * Static helpers that pick which bill form to open, either from a repayment bill's stored loan
 * type or from the business types passed as page parameters.
 */
package kd.tmc.cfm.formplugin.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 单据表单：页面的业务类型及其对应的单据表单
 */
public class CommonBillFormHelper {

    /**
     * 还款单的表单：债券兑付单另有表单
     */
    public static String getRepaymentFormId(IFormView view, Long repaymentId) {
        // Loads only the loantype field of the repayment bill; bond loan types use the bond
        // repayment form.
        String loanType = TmcDataServiceHelper.loadSingle(repaymentId, "cfm_repaymentbill", "loantype").getString("loantype");
        return LoanTypeEnum.isBond(loanType) ? "cfm_repaymentbill_bond" : "cfm_repaymentbill";
    }

    /**
     * 页面参数 biztype 中的业务类型
     */
    public static List<String> getBizTypes(IFormView view) {
        // Returns a new list, so a caller may modify it.
        return new ArrayList<>(FormParameterHelper.getBizTypes(view));
    }

    /**
     * 当前业务类型的利息单表单：债券、委托贷款与企业往来各有表单，其余为银行借款
     */
    public static String getInterestFormId(IFormView view) {
        // The checks run in order, bond first, so a page carrying both bond and entrust types
        // opens the bond form. When no type matches, the bank form is used.
        List<String> bizTypes = getBizTypes(view);
        if (bizTypes.contains(BizTypeEnum.BOND.getValue())) {
            return "cfm_interestbill_bond";
        } else if (bizTypes.contains(BizTypeEnum.EC.getValue()) || bizTypes.contains(BizTypeEnum.ENTRUST.getValue())) {
            return "cfm_interestbill_e";
        }
        return "cfm_interestbill_b";
    }
}

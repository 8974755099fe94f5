package kd.tmc.cfm.formplugin.common;

import kd.bos.form.IFormView;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 单据表单
 */
public class CommonBillFormHelper {

    /**
     * 还款单的表单：债券兑付单另有表单
     */
    public static String getRepaymentFormId(IFormView view, Long repaymentId) {
        String loanType = TmcDataServiceHelper.loadSingle(repaymentId, "cfm_repaymentbill", "loantype").getString("loantype");
        return LoanTypeEnum.isBond(loanType) ? "cfm_repaymentbill_bond" : "cfm_repaymentbill";
    }
}

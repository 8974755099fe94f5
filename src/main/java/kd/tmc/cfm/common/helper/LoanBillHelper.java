package kd.tmc.cfm.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 借据的结息方式与还款日校验
 */
public class LoanBillHelper {

    /**
     * 是否预扣息：借据（或引用借据的单据）的结息方式为预扣息
     */
    public static boolean isYkx(DynamicObject bill) {
        return SettleIntModeEnum.isYkx(bill.getString("settleintmode"));
    }

    /**
     * 还款日不能早于借据已结息至的日期（结息日）；通过时返回空串
     */
    public static String verifyLastEntIntDate(DynamicObject loanBill, Date repayDate) {
        Date endIntDate = loanBill.getDate("endinstdate");
        if (endIntDate != null && repayDate.before(endIntDate)) {
            return ResManager.loadKDString("借据%1$s已结息至%2$s，还款日不能早于该日期。", "LoanBillHelper_0", "tmc-cfm-common",
                    loanBill.getString("billno"), DateUtils.formatString(endIntDate, "yyyy-MM-dd"));
        }
        return "";
    }
}

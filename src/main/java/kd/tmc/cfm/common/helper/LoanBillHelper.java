package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;

/**
 * 借款单的还款方式与结息方式
 */
public class LoanBillHelper {

    /**
     * 是否等额还款（等额本息、等额本金、等本等息），其还款与付息计划由系统按期排定
     */
    public static boolean isHbfx(DynamicObject loanBill) {
        return RepaymentWayEnum.isHbfx(loanBill.getString("repaymentway"));
    }

    /**
     * 是否预扣息：放款时即扣收至到期日的利息
     */
    public static boolean isYkx(DynamicObject bill) {
        return SettleIntModeEnum.isYkx(bill.getString("settleintmode"));
    }

    /**
     * 付息计划行是否预扣息
     */
    public static boolean isPrePayint(String intWay) {
        return InterestbillctgEnum.isPrePayint(intWay);
    }
}

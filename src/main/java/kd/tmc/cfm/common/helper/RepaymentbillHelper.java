package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.InterTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;

/**
 * 还款利息计算
 */
public class RepaymentbillHelper {

    /**
     * 按还款日与还款本金计算借据的应付利息：本金 × 年利率% × 计息天数 / 年基准天数（计息基准、利率与金额精度同付息计划）。
     * 计息自上次付息日起，无上次付息日时自未付息部分的起算日起，至还款日止（截止日不计息）。
     * 利率为 0 的非浮动利率借据免息，返回 null。
     */
    public static IntBillExtInfo getIntBillInfo(DynamicObject contract, DynamicObject loanBill, Date repayDate, BigDecimal amount) {
        BigDecimal rate = InterestCalcHelper.getRate(loanBill);
        if ((rate == null || rate.signum() == 0) && !InterestTypeEnum.isFloat(loanBill.getString("interesttype"))) {
            return null;
        }
        Date startDate = loanBill.getDate("lastpayinstdate") != null ? loanBill.getDate("lastpayinstdate")
                : loanBill.getDate("startintdate") == null ? null : InterestCalcHelper.getCalStartDate(loanBill);
        if (startDate == null) {
            throw new TmcBizException(ResManager.loadKDString("合同%1$s的借据%2$s没有起息日，无法计算利息。", "RepaymentbillHelper_0",
                    "tmc-cfm-common", contract.getString("billno"), loanBill.getString("billno")));
        }
        rate = rate == null ? BigDecimal.ZERO : rate;
        BasisEnum basis = InterestCalcHelper.getBasis(loanBill);
        int days = TermHelper.getBasis_BetweenDay(startDate, repayDate, basis, null);
        int yearDays = TermHelper.getBasis_YearDay(startDate, repayDate, basis);
        BigDecimal intAmt = amount.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(100L * yearDays), InterestCalcHelper.getScale(loanBill), RoundingMode.HALF_UP);

        IntBillDetailInfo detail = InterestCalcHelper.detail(startDate, repayDate, amount, rate, days, intAmt);
        detail.setBasisDay(yearDays);
        detail.setIntType(InterTypeEnum.normal);
        IntBillExtInfo info = new IntBillExtInfo(startDate, repayDate, intAmt);
        info.setBizDate(repayDate);
        info.getDetails().add(detail);
        return info;
    }
}

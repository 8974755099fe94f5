package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.enums.InterTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 还款利息计算
 */
public class RepaymentbillHelper {

    /**
     * 按还款日与还款本金计算借据的应付利息：本金 × 年利率% × 计息天数 / 计息基准天数，按币种金额精度四舍五入。
     * 计息自上次付息日（无则起息日）起，至还款日止（算头不算尾）；基准 Actual_360 为 360 天，Actual_Actual 为起算年的天数，其余 365 天。
     * 利率为 0 的非浮动利率借据免息，返回 null。
     */
    public static IntBillExtInfo getIntBillInfo(DynamicObject contract, DynamicObject loanBill, Date repayDate, BigDecimal amount) {
        BigDecimal rate = loanBill.getBigDecimal("loanrate");
        if ((rate == null || rate.signum() == 0) && !InterestTypeEnum.isFloat(loanBill.getString("interesttype"))) {
            return null;
        }
        Date startDate = loanBill.getDate("lastpayinstdate") != null ? loanBill.getDate("lastpayinstdate") : loanBill.getDate("startintdate");
        if (startDate == null) {
            throw new TmcBizException(ResManager.loadKDString("合同%1$s的借据%2$s没有起息日，无法计算利息。", "RepaymentbillHelper_0",
                    "tmc-cfm-common", contract.getString("billno"), loanBill.getString("billno")));
        }
        rate = rate == null ? BigDecimal.ZERO : rate;
        String basis = loanBill.getString("basis");
        int basisDay = "Actual_360".equals(basis) ? 360 : "Actual_Actual".equals(basis) ? DateUtils.toLocal(startDate).lengthOfYear() : 365;
        int days = (int) ChronoUnit.DAYS.between(DateUtils.toLocal(startDate), DateUtils.toLocal(repayDate));
        DynamicObject currency = loanBill.getDynamicObject("currency");
        int scale = currency == null ? 2 : currency.getInt("amtprecision");
        BigDecimal intAmt = amount.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(100L * basisDay), scale, RoundingMode.HALF_UP);

        IntBillDetailInfo detail = new IntBillDetailInfo();
        detail.setSeq(0);
        detail.setBeginDate(startDate);
        detail.setEndDate(repayDate);
        detail.setDays(days);
        detail.setPrinciple(amount);
        detail.setRate(rate);
        detail.setBasisDay(basisDay);
        detail.setAmount(intAmt);
        detail.setIntType(InterTypeEnum.normal);
        IntBillExtInfo info = new IntBillExtInfo();
        info.setAmount(intAmt);
        info.setBizDate(repayDate);
        info.setDetails(Collections.singletonList(detail));
        return info;
    }
}

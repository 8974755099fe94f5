package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.bean.CalcInterestSegmRequest;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 贷款利息计算
 */
public class InterestCalcHelper {

    /**
     * 分段计息：每段利息 = 提款金额 × 年利率 × 计息天数 / 年基准天数，按币种金额精度四舍五入。
     * 浮动利率取利率调整分录首行的年利率。
     */
    public static List<IntBillExtInfo> calcLoanBillSegmInt(CalcInterestSegmRequest request) {
        DynamicObject loanBill = TmcDataServiceHelper.loadSingle(request.getLoanBillId(), "cfm_loanbill",
                "drawamount,loanrate,basis,interesttype,currency,rateadjust_entry.ra_yearrate");
        BigDecimal rate = loanBill.getBigDecimal("loanrate");
        DynamicObjectCollection rateAdjusts = loanBill.getDynamicObjectCollection("rateadjust_entry");
        if (InterestTypeEnum.FLOAT.getValue().equals(loanBill.getString("interesttype")) && !rateAdjusts.isEmpty()) {
            rate = rateAdjusts.get(0).getBigDecimal("ra_yearrate");
        }
        BasisEnum basis = BasisEnum.getEnum(loanBill.getString("basis"));
        DynamicObject currency = loanBill.getDynamicObject("currency");
        int scale = currency == null ? 2 : currency.getInt("amtprecision");
        List<IntBillExtInfo> infos = new ArrayList<>();
        for (Pair<Date, Date> segm : request.getDateParams()) {
            BigDecimal days = BigDecimal.valueOf(TermHelper.getBasis_BetweenDay(segm.getLeft(), segm.getRight(), basis, null));
            BigDecimal yearDays = BigDecimal.valueOf(TermHelper.getBasis_YearDay(segm.getLeft(), segm.getRight(), basis));
            BigDecimal amount = loanBill.getBigDecimal("drawamount").multiply(rate).multiply(days)
                    .divide(Constants.ONE_HUNDRED.multiply(yearDays), scale, RoundingMode.HALF_UP);
            infos.add(new IntBillExtInfo(segm.getLeft(), segm.getRight(), amount));
        }
        return infos;
    }
}

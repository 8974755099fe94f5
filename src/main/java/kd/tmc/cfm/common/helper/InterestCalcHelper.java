/*
 * Computes interest for a loan bill, either as a full payment plan or for a single date range.
 * callIntPlan collects settlement dates according to the settlement mode, and callIntPlanByHand
 * takes them from the caller; both hand the dates to calc. calc walks the sorted dates and
 * computes each period with calcPeriod. calcPeriod either charges a whole installment period or
 * splits the period at repayment dates and prices each piece with stretch. callInt uses the same
 * pieces for one range and adds an optional overdue part. Every path reads rate, scale and basis
 * through the shared getters, and reads repayplan_entry and interest_entry from the loan bill.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.bean.CalcInterestSegmRequest;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 借款单付息计划计算。
 * <p>结息日：利随本清（lsbq）在各还款日结息，定期结息（gdpljx）在结息计划的结息日（每 cycle 个月的末月 settleday 日，
 * 0 为月末）结息，都在到期日结清；预扣息（ykx）首期从起息日到到期日、于起息日支付，此后只有到期日以后的结息日。
 * 已付息的计划期不再计算：从最后一期已付息计划截止日的次日起算。
 * <p>利息：每期按还款计划分段，未还本金 × 年利率 × 计息天数 / 年基准天数（按计息基准，截止日不计息），
 * 等额还款（等额本息、等额本金、等本等息）按期计息：期初未还本金（等本等息为提款金额）× 年利率 × 期月数 / 12。
 * 浮动利率取利率调整分录首行的年利率。金额按币种精度四舍五入。
 */
public class InterestCalcHelper {

    /**
     * Rates are stored as percentages, so every formula divides by 100.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 按系统规则计算付息计划
     *
     * @return 利息合计与各期利息
     */
    public static Pair<BigDecimal, List<IntBillExtInfo>> callIntPlan(DynamicObject loanBill) {
        // The TreeSet sorts the dates and drops duplicates, so a settlement date that equals a
        // repayment date or the expiry date yields a single period.
        TreeSet<Date> settleDates = new TreeSet<>();
        String settleMode = loanBill.getString("settleintmode");
        // Fixed-schedule settlement takes the plan dates between the calculation start and expiry.
        // Prepaid interest adds nothing here, because calc adds expiry itself. Every other mode
        // settles on the repayment dates.
        if (SettleIntModeEnum.isGdpljx(settleMode)) {
            settleDates.addAll(getSettleDates(loanBill.getDynamicObject("interestsettledplan"),
                    getCalStartDate(loanBill), loanBill.getDate("expiredate")));
        } else if (!SettleIntModeEnum.isYkx(settleMode)) {
            settleDates.addAll(getRepayDates(loanBill));
        }
        return calc(loanBill, settleDates);
    }

    /**
     * 按给定的结息日计算付息计划（到期日总要结息）
     */
    public static Pair<BigDecimal, List<IntBillExtInfo>> callIntPlanByHand(DynamicObject loanBill, List<PlanCallResult> plans) {
        TreeSet<Date> settleDates = new TreeSet<>();
        // Null business dates are dropped; dates on or before the calculation start are skipped
        // later in calc.
        plans.stream().map(PlanCallResult::getBizDate).filter(Objects::nonNull).forEach(settleDates::add);
        return calc(loanBill, settleDates);
    }

    /**
     * 分段计息：每段利息 = 提款金额 × 年利率 × 计息天数 / 年基准天数
     */
    public static List<IntBillExtInfo> calcLoanBillSegmInt(CalcInterestSegmRequest request) {
        // Only these fields are loaded, and every segment is priced on the full drawdown amount,
        // whatever repayments fall inside it.
        DynamicObject loanBill = TmcDataServiceHelper.loadSingle(request.getLoanBillId(), "cfm_loanbill",
                "drawamount,loanrate,basis,interesttype,currency,rateadjust_entry.ra_yearrate");
        List<IntBillExtInfo> infos = new ArrayList<>();
        for (Pair<Date, Date> segm : request.getDateParams()) {
            // Each requested segment is computed on its own and is not checked against the other
            // segments for overlap.
            BigDecimal amount = stretch(loanBill, segm.getLeft(), segm.getRight(), loanBill.getBigDecimal("drawamount")).getAmount();
            infos.add(new IntBillExtInfo(segm.getLeft(), segm.getRight(), amount));
        }
        return infos;
    }

    private static Pair<BigDecimal, List<IntBillExtInfo>> calc(DynamicObject loanBill, TreeSet<Date> settleDates) {
        Date startIntDate = loanBill.getDate("startintdate");
        Date expireDate = loanBill.getDate("expiredate");
        boolean isYkx = LoanBillHelper.isYkx(loanBill);
        // Expiry is always a settlement date, so the last period ends there even if the caller's
        // dates stop earlier.
        settleDates.add(expireDate);
        if (isYkx) {
            // 预扣息已含到期日前的利息
            settleDates.removeIf(d -> d.before(expireDate));
        }
        // Starting after the last paid plan keeps periods that are already paid out of the result.
        Date begin = getCalStartDate(loanBill);
        List<IntBillExtInfo> infos = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Date end : settleDates) {
            // Dates on or before the current start are skipped, so no period of zero or negative
            // length is produced.
            if (!end.after(begin)) {
                continue;
            }
            IntBillExtInfo info = calcPeriod(loanBill, begin, end);
            // Only the period that begins at the interest start date of a prepaid-interest loan
            // counts as prepaid; it is dated on the start date instead of its end.
            boolean isPrePay = isYkx && !begin.after(startIntDate);
            info.setBizDate(isPrePay ? startIntDate : end);
            // Repayment dates are rebuilt on each pass; a period ending on a repayment date is
            // marked as principal plus interest, and any other period as interest only.
            info.setIntWay(isPrePay ? InterestbillctgEnum.PREPAYINT.getValue() : getRepayDates(loanBill).contains(end)
                    ? InterestbillctgEnum.PAYPRINANDINTE.getValue() : InterestbillctgEnum.PAYINTERST.getValue());
            infos.add(info);
            total = total.add(info.getAmount());
            // Periods are half-open, so each end date becomes the next start without charging that
            // day twice.
            begin = end;
        }
        return Pair.of(total, infos);
    }

    /**
     * 一期 [begin, end) 的利息，按期内的还款日分段
     */
    private static IntBillExtInfo calcPeriod(DynamicObject loanBill, Date begin, Date end) {
        BigDecimal rate = getRate(loanBill);
        int scale = getScale(loanBill);
        List<IntBillDetailInfo> details = new ArrayList<>();
        // An equal-installment loan gets one detail for the whole period, priced by months rather
        // than days. With base 120000, rate 6 and a cycle of 1, the period rate is 6×1/1200 =
        // 0.005, so the interest is 600.00; the day count is only recorded.
        if (LoanBillHelper.isHbfx(loanBill)) {
            BigDecimal base = RepaymentWayEnum.dbdx.getValue().equals(loanBill.getString("repaymentway"))
                    ? loanBill.getBigDecimal("drawamount") : getBalance(loanBill, begin);
            details.add(detail(begin, end, base, rate, TermHelper.getBasis_BetweenDay(begin, end, getBasis(loanBill), null),
                    base.multiply(getPeriodRate(loanBill)).setScale(scale, RoundingMode.HALF_UP)));
        } else {
            // Repayment dates strictly inside the period, plus the end, become cut points. A
            // period from day 10 to day 90 with a repayment on day 40 splits into [10,40) and
            // [40,90), and each piece uses the balance as of its own start.
            TreeSet<Date> cuts = getRepayDates(loanBill);
            cuts.removeIf(d -> !d.after(begin) || !d.before(end));
            cuts.add(end);
            Date from = begin;
            for (Date to : cuts) {
                details.add(stretch(loanBill, from, to, getBalance(loanBill, from)));
                from = to;
            }
        }
        return info(begin, end, details);
    }

    private static IntBillExtInfo info(Date begin, Date end, List<IntBillDetailInfo> details) {
        // The total is the sum of amounts already rounded per detail, so it can differ slightly
        // from rounding the whole period once.
        BigDecimal amount = details.stream().map(IntBillDetailInfo::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        IntBillExtInfo info = new IntBillExtInfo(begin, end, amount);
        info.getDetails().addAll(details);
        return info;
    }

    /**
     * 本金在 [from, to) 的利息：本金 × 年利率 × 计息天数 / 年基准天数
     */
    static IntBillDetailInfo stretch(DynamicObject loanBill, Date from, Date to, BigDecimal principal) {
        BigDecimal rate = getRate(loanBill);
        BasisEnum basis = getBasis(loanBill);
        // With principal 1000000, rate 3.65, 30 days and a 365-day year: 1000000×3.65×30/(100×365)
        // = 3000.00.
        int days = TermHelper.getBasis_BetweenDay(from, to, basis, null);
        int yearDays = TermHelper.getBasis_YearDay(from, to, basis);
        // Rounding is done once, in the division, to the currency scale with HALF_UP.
        BigDecimal amount = principal.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(HUNDRED.multiply(BigDecimal.valueOf(yearDays)), getScale(loanBill), RoundingMode.HALF_UP);
        return detail(from, to, principal, rate, days, amount);
    }

    /**
     * 计息截止日：未给截止日时（按付息计划付息）取最早的未付息计划的付息日，没有时取到期日；已还清的借款计息至最后还款日
     */
    public static Date getEndIntDate(DynamicObject loanBill, Date endIntDate) {
        // An explicit date wins. Otherwise the earliest interest date of an unpaid plan (intstate
        // 0) is used, and if there is none, expiry.
        Date end = endIntDate != null ? endIntDate : loanBill.getDynamicObjectCollection("interest_entry").stream()
                .filter(p -> p.getInt("intstate") == 0).map(p -> p.getDate("interesdate")).filter(Objects::nonNull)
                .min(Comparator.naturalOrder()).orElse(loanBill.getDate("expiredate"));
        Date lastRepayDate = loanBill.getDate("lastrepaydate");
        // A fully repaid loan stops accruing at its last repayment when that day comes before the
        // chosen end.
        if (DrawTypeEnum.isAllpayment(loanBill.getString("drawtype")) && lastRepayDate != null && lastRepayDate.before(end)) {
            end = lastRepayDate;
        }
        return DateUtils.getDataFormat(end, true);
    }

    /**
     * 借款在 [起算日, 截止日) 的利息，无利息时为 null。起算日为空时取未付息部分的起算日。
     * 到期日前按还款计划分段计息；到期日后只在计算逾期利息时按未还本金计息。
     * 预扣息借款到期日前的利息已在放款时扣收，付息时不再计算，预提时照常计提。
     */
    public static IntBillExtInfo callInt(InterestCalcRequest request) {
        DynamicObject loanBill = request.getLoanBill();
        // Without a given start, calculation resumes after the last paid interest plan.
        Date begin = request.getBeginDate() != null ? request.getBeginDate() : getCalStartDate(loanBill);
        Date end = request.getEndDate();
        Date expire = loanBill.getDate("expiredate");
        // The normal part ends at the earlier of expiry and the requested end; with no expiry the
        // requested end is used.
        Date normalEnd = expire != null && expire.before(end) ? expire : end;
        // Outside accrual, a prepaid-interest loan starts its normal part at normalEnd, which
        // leaves that part empty, because interest up to expiry was already deducted. A start
        // already at or after normalEnd is kept.
        Date normalBegin = !request.isPreInt() && LoanBillHelper.isYkx(loanBill) && begin.before(normalEnd) ? normalEnd : begin;
        List<IntBillDetailInfo> details = new ArrayList<>();
        // The normal part is computed only when it has positive length.
        if (normalEnd.after(normalBegin)) {
            details.addAll(calcPeriod(loanBill, normalBegin, normalEnd).getDetails());
        }
        // The overdue part starts at the later of the start and normalEnd, and one stretch over
        // the unpaid principal covers it. With expiry on day 100, start on day 80 and end on day
        // 110, the normal part is [80,100) and the overdue part [100,110).
        Date overBegin = begin.after(normalEnd) ? begin : normalEnd;
        if (request.isCalcOverInt() && end.after(overBegin)) {
            details.add(stretch(loanBill, overBegin, end, loanBill.getBigDecimal("notrepayamount")));
        }
        // Null tells the caller there was nothing to charge, for example an empty range or a
        // prepaid range with no overdue part requested.
        if (details.isEmpty()) {
            return null;
        }
        // The result always spans the requested range, is dated on its end and is classed as
        // interest only.
        IntBillExtInfo info = info(begin, end, details);
        info.setBizDate(end);
        info.setIntWay(InterestbillctgEnum.PAYINTERST.getValue());
        return info;
    }

    private static IntBillDetailInfo detail(Date begin, Date end, BigDecimal principal, BigDecimal rate, int days, BigDecimal amount) {
        IntBillDetailInfo detail = new IntBillDetailInfo();
        detail.setBeginDate(begin);
        detail.setEndDate(end);
        detail.setPrinciple(principal);
        detail.setRate(rate);
        detail.setDays(days);
        detail.setAmount(amount);
        return detail;
    }

    /**
     * 未付息部分的起算日：最后一期已付息计划截止日的次日，没有已付息计划时为起息日
     */
    static Date getCalStartDate(DynamicObject loanBill) {
        // Paid plans (intstate 1) are visited in entry order, and each one that ends on or after
        // the current start moves the start to the next day. Paid plans ending on day 30 and day
        // 60 give day 61. A paid plan listed after a later one no longer moves the start.
        Date start = loanBill.getDate("startintdate");
        for (DynamicObject plan : loanBill.getDynamicObjectCollection("interest_entry")) {
            Date paidEnd = plan.getDate("intenddate");
            if (plan.getInt("intstate") == 1 && paidEnd != null && !paidEnd.before(start)) {
                start = DateUtils.getNextDay(paidEnd, 1);
            }
        }
        return start;
    }

    /**
     * 日期当天（含）以后尚未归还的本金：提款金额减去计划在该日及以前归还的本金
     */
    private static BigDecimal getBalance(DynamicObject loanBill, Date date) {
        // The comparison is inclusive, so a repayment falling on the given date already lowers
        // that day's balance.
        BigDecimal balance = loanBill.getBigDecimal("drawamount");
        for (DynamicObject plan : loanBill.getDynamicObjectCollection("repayplan_entry")) {
            Date repayDate = plan.getDate("exrepaymentdate");
            if (repayDate != null && !repayDate.after(date)) {
                balance = balance.subtract(plan.getBigDecimal("exdrawamount"));
            }
        }
        return balance;
    }

    /**
     * A new set is built on every call, so calcPeriod can remove dates from its copy without
     * affecting other callers.
     */
    private static TreeSet<Date> getRepayDates(DynamicObject loanBill) {
        TreeSet<Date> dates = new TreeSet<>();
        loanBill.getDynamicObjectCollection("repayplan_entry").stream().map(r -> r.getDate("exrepaymentdate"))
                .filter(Objects::nonNull).forEach(dates::add);
        return dates;
    }

    /**
     * 结息计划在 (start, expire) 内的结息日
     */
    private static List<Date> getSettleDates(DynamicObject settlePlan, Date start, Date expire) {
        List<Date> dates = new ArrayList<>();
        if (settlePlan == null) {
            return dates;
        }
        int cycle = getCycleMonths(settlePlan);
        int day = settlePlan.getInt("settleday");
        LocalDate from = DateUtils.toLocal(start);
        LocalDate to = DateUtils.toLocal(expire);
        // Every month from the start month to the expiry month is visited, and a month qualifies
        // when its number is divisible by the cycle; a cycle of 3 gives March, June, September and
        // December. A settle day of 0, or one past the month's length such as 31 in February,
        // falls on the month's last day. Only dates strictly between start and expiry are kept.
        for (YearMonth m = YearMonth.from(from); !m.isAfter(YearMonth.from(to)); m = m.plusMonths(1)) {
            LocalDate d = day <= 0 || day > m.lengthOfMonth() ? m.atEndOfMonth() : m.atDay(day);
            if (m.getMonthValue() % cycle == 0 && d.isAfter(from) && d.isBefore(to)) {
                dates.add(DateUtils.toDate(d));
            }
        }
        return dates;
    }

    /**
     * 计划（结息计划、阶梯计划）的周期月数，未设为 1
     */
    static int getCycleMonths(DynamicObject plan) {
        // A missing plan, or a cycle of zero or less, counts as monthly.
        return plan == null || plan.getInt("cycle") <= 0 ? 1 : plan.getInt("cycle");
    }

    /**
     * 等额还款的期利率：年利率 × 阶梯计划周期月数 / 12
     */
    static BigDecimal getPeriodRate(DynamicObject loanBill) {
        // The division keeps 16 significant digits and leaves the currency rounding to calcPeriod.
        return getRate(loanBill).multiply(BigDecimal.valueOf(getCycleMonths(loanBill.getDynamicObject("stageplan"))))
                .divide(HUNDRED.multiply(BigDecimal.valueOf(12)), MathContext.DECIMAL64);
    }

    /**
     * 年利率（%），未录入时为 0
     */
    static BigDecimal getRate(DynamicObject loanBill) {
        DynamicObjectCollection rateAdjusts = loanBill.getDynamicObjectCollection("rateadjust_entry");
        // A floating rate with at least one adjustment row uses the first row's yearly rate; in
        // every other case loanrate is used.
        BigDecimal rate = InterestTypeEnum.FLOAT.getValue().equals(loanBill.getString("interesttype")) && !rateAdjusts.isEmpty()
                ? rateAdjusts.get(0).getBigDecimal("ra_yearrate") : loanBill.getBigDecimal("loanrate");
        return rate == null ? BigDecimal.ZERO : rate;
    }

    /**
     * Amounts are rounded to the currency's amount precision, or to 2 places when the bill has no
     * currency.
     */
    static int getScale(DynamicObject loanBill) {
        DynamicObject currency = loanBill.getDynamicObject("currency");
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /**
     * An empty or unrecognised basis code falls back to Actual_365.
     */
    static BasisEnum getBasis(DynamicObject loanBill) {
        BasisEnum basis = BasisEnum.getEnum(loanBill.getString("basis"));
        return basis == null ? BasisEnum.Actual_365 : basis;
    }
}

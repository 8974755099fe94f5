/*
 * Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: sharing a loan's fees over
 * its periods. Fees are the rows of the fee bills (FEE_BILL: org, currency, sharetype, entry srcbillid/producttype/
 * feeamount) recorded against a business bill. A schedule shares the fee either straight line by days, or at the
 * effective yearly rate that carries the opening amount (principal less fee) up to the principal over the periods,
 * net of the loan's interest of each period.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.bean.CostShareInfo;
import kd.tmc.fbp.common.bean.CostShareParamBean;
import kd.tmc.fbp.common.enums.ShareTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

public class CostShareServiceHelper {

    public static final String FEE_BILL = "tmc_feebill";

    /** Where a new schedule starts: the day after the last locked row, or the loan's start. */
    public static Date getStartDate(DynamicObjectCollection entrys, Date startDate, DynamicObject factory) {
        Date lastLocked = null;
        for (DynamicObject row : entrys) {
            if (row.getBoolean("e_islock") && (lastLocked == null || row.getDate("e_enddate").after(lastLocked))) {
                lastLocked = row.getDate("e_enddate");
            }
        }
        return lastLocked == null ? startDate : DateUtils.getNextDay(lastLocked, 1);
    }

    /**
     * The periods from start to the day before end, each closing at the end of its calendar month, quarter, half
     * year or year (frequency M, Q, H, Y); any other frequency gives one period.
     */
    public static List<Pair<Date, Date>> getDateList(DynamicObject factory, Date start, Date end, String frequency) {
        int months = "M".equals(frequency) ? 1 : "Q".equals(frequency) ? 3 : "H".equals(frequency) ? 6 : "Y".equals(frequency) ? 12 : 0;
        LocalDate last = DateUtils.toLocal(end).minusDays(1);
        List<Pair<Date, Date>> periods = new ArrayList<>();
        for (LocalDate s = DateUtils.toLocal(start); !s.isAfter(last); ) {
            LocalDate e = last;
            if (months > 0) {
                int m = s.getMonthValue() - 1;
                LocalDate close = s.withDayOfMonth(1).withMonth(m - m % months + months);
                close = close.withDayOfMonth(close.lengthOfMonth());
                e = close.isBefore(last) ? close : last;
            }
            periods.add(Pair.of(DateUtils.toDate(s), DateUtils.toDate(e)));
            s = e.plusDays(1);
        }
        return periods;
    }

    /** The fees recorded against a bill in an org and currency. */
    public static BigDecimal getFeeAmount(Long srcId, long orgId, long currencyId, String appId) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(FEE_BILL, "entry.feeamount", new QFilter[]{
                new QFilter("entry.srcbillid", "=", srcId), new QFilter("org", "=", orgId), new QFilter("currency", "=", currencyId)})) {
            total = total.add(row.getBigDecimal("entry.feeamount"));
        }
        return total;
    }

    /** The fee bills with a row recorded against one of the bills (id, billno, sharetype). */
    public static DynamicObjectCollection getFeeBills(Set<Long> srcIds) {
        return QueryServiceHelper.query(FEE_BILL, "id, billno, sharetype", new QFilter[]{new QFilter("entry.srcbillid", "in", srcIds)});
    }

    public static List<CostShareInfo> getCostShareList(CostShareParamBean bean) {
        List<Pair<Date, Date>> periods = bean.getDateList();
        int n = periods.size();
        int[] days = new int[n];
        int[] yearDays = new int[n];
        BigDecimal[] interest = new BigDecimal[n];
        int totalDays = 0;
        for (int i = 0; i < n; i++) {
            Date s = periods.get(i).getLeft();
            Date e = DateUtils.getNextDay(periods.get(i).getRight(), 1);
            days[i] = TermHelper.getBasis_BetweenDay(s, e, bean.getBasisEnum(), null);
            yearDays[i] = TermHelper.getBasis_YearDay(s, e, bean.getBasisEnum());
            interest[i] = bean.getInterestAmtMap().getOrDefault(s, BigDecimal.ZERO);
            totalDays += days[i];
        }
        int scale = bean.getAmtPrecision();
        List<CostShareInfo> list = new ArrayList<>();
        boolean straight = ShareTypeEnum.isStraight(bean.getShareType());
        BigDecimal ytm = straight ? null : BigDecimal.valueOf(effectiveRate(bean, days, yearDays, interest)).setScale(10, RoundingMode.HALF_UP);
        BigDecimal balance = bean.getInitCcbAmt();
        for (int i = 0; i < n; i++) {
            BigDecimal share;
            if (straight) {
                share = bean.getAmount().multiply(BigDecimal.valueOf(days[i])).divide(BigDecimal.valueOf(totalDays), scale, RoundingMode.HALF_UP);
            } else {
                BigDecimal accrued = balance.multiply(ytm).multiply(BigDecimal.valueOf(days[i]))
                        .divide(BigDecimal.valueOf(yearDays[i]), scale, RoundingMode.HALF_UP);
                share = accrued.subtract(interest[i]);
                balance = balance.add(share);
            }
            list.add(new CostShareInfo(ytm, periods.get(i).getLeft(), periods.get(i).getRight(), days[i], interest[i], share));
        }
        return list;
    }

    /** The yearly rate at which the opening amount, accruing per period less the period's interest, ends at the principal. */
    private static double effectiveRate(CostShareParamBean bean, int[] days, int[] yearDays, BigDecimal[] interest) {
        double lo = -0.99;
        double hi = Math.max(bean.getRate() == null ? 0 : bean.getRate().doubleValue(), 0) + 1;
        while (endBalance(bean, hi, days, yearDays, interest) < bean.getAmount().doubleValue() && hi < 1e6) {
            hi *= 2;
        }
        for (int k = 0; k < 200; k++) {
            double mid = (lo + hi) / 2;
            if (endBalance(bean, mid, days, yearDays, interest) < bean.getAmount().doubleValue()) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (lo + hi) / 2;
    }

    private static double endBalance(CostShareParamBean bean, double rate, int[] days, int[] yearDays, BigDecimal[] interest) {
        double balance = bean.getInitCcbAmt().doubleValue();
        for (int i = 0; i < days.length; i++) {
            balance = balance * (1 + rate * days[i] / yearDays[i]) - interest[i].doubleValue();
        }
        return balance;
    }

    /** Puts the rounding difference between the shares and the amount to share into the last period. */
    public static void dealCurrencyTailDiff(List<CostShareInfo> list, BigDecimal amount, int precision) {
        if (list.isEmpty()) {
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (CostShareInfo info : list) {
            sum = sum.add(info.getAmAmt());
        }
        CostShareInfo last = list.get(list.size() - 1);
        last.setAmAmt(last.getAmAmt().add(amount.setScale(precision, RoundingMode.HALF_UP).subtract(sum)));
    }
}

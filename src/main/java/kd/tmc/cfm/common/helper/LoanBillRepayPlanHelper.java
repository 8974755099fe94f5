/*
 * Rebuilds a loan bill's in-memory repayment plan rows so that their principals add up to the
 * remaining drawn amount. updateLoanBillRepayPlan first splits the rows into repaid rows it keeps
 * and unpaid rows keyed by their clamped date. It then builds a date-to-principal schedule by
 * repayment way: getHbfxSchedule for equal-installment ways, the existing unpaid rows for other
 * ways, or a single expiry-date period for the two maturity ways. The last period is forced onto
 * the expiry date and absorbs any rounding. Finally the collection is replaced and seq is
 * renumbered. Nothing is saved here.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 借款单还款计划的排定
 */
public class LoanBillRepayPlanHelper {

    /**
     * 按还款方式重排借款单（内存中）的还款计划，各期本金之和等于未还本金（差额计入末期）：
     * 等额还款按阶梯计划的周期从最后一期已还计划（或起息日）起逐期排到到期日，等额本金、等本等息各期本金均分，
     * 等额本息取每期本息合计相等时的本金；到期还本为到期日一期；其他方式保留计划，末期及到期日以后的计划并入到期日一期。
     *
     * @param isKeepRepaid 保留已还款的计划只排未还本金；否则按提款金额整体重排
     */
    public static void updateLoanBillRepayPlan(DynamicObject loanBill, boolean isKeepRepaid) {
        DynamicObjectCollection plans = loanBill.getDynamicObjectCollection("repayplan_entry");
        Date expireDate = loanBill.getDate("expiredate");
        Date from = loanBill.getDate("startintdate");
        BigDecimal remain = loanBill.getBigDecimal("drawamount");
        List<DynamicObject> repaid = new ArrayList<>();
        Map<Date, DynamicObject> unpaid = new HashMap<>();
        for (DynamicObject plan : plans) {
            Date date = plan.getDate("exrepaymentdate");
            // Repaid rows are kept only when isKeepRepaid is set. Their principal comes out of
            // remain, and the schedule start moves to the latest repaid date, so new periods count
            // from there.
            if (isKeepRepaid && plan.getInt("repaystate") == 1) {
                repaid.add(plan);
                remain = remain.subtract(plan.getBigDecimal("exdrawamount"));
                from = date != null && date.after(from) ? date : from;
            } else {
                // Unpaid rows are indexed by date, with a null or post-expiry date mapped to
                // expireDate, so a new row on the same date can reuse their account and
                // description. A later row with the same key replaces an earlier one.
                unpaid.put(date == null || date.after(expireDate) ? expireDate : date, plan);
            }
        }
        String repayWay = loanBill.getString("repaymentway");
        TreeMap<Date, BigDecimal> schedule = new TreeMap<>();
        if (RepaymentWayEnum.isHbfx(repayWay)) {
            schedule = getHbfxSchedule(loanBill, from, remain);
        } else if (!RepaymentWayEnum.isDqhblsbq(repayWay) && !RepaymentWayEnum.isDqhbdqhx(repayWay)) {
            for (DynamicObject plan : plans) {
                if (!repaid.contains(plan)) {
                    Date date = plan.getDate("exrepaymentdate");
                    // Other ways keep the unpaid amounts as entered and merge rows that fall on
                    // the same clamped date. Example: 100 dated after expiry plus 50 on expiry
                    // become one expiry period of 150.
                    schedule.merge(date == null || date.after(expireDate) ? expireDate : date, plan.getBigDecimal("exdrawamount"), BigDecimal::add);
                }
            }
        }
        // An empty schedule (maturity ways, or no unpaid rows left) becomes one period on the
        // expiry date holding all remaining principal.
        if (schedule.isEmpty()) {
            schedule.put(expireDate, remain);
        } else if (schedule.lastKey().before(expireDate)) {
            // A last period that falls before expiry is moved onto the expiry date, together with
            // its source row for account and description.
            unpaid.put(expireDate, unpaid.get(schedule.lastKey()));
            schedule.put(expireDate, schedule.remove(schedule.lastKey()));
        }
        // The last period is reset to remain minus all earlier periods, so the rows always total
        // remain and any rounding lands there. Example: remain 1000 split into three periods of
        // 333.33 gives a last period of 333.34.
        BigDecimal others = schedule.headMap(schedule.lastKey()).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        schedule.put(schedule.lastKey(), remain.subtract(others));
        // Repaid rows go back first in their old order. New rows follow in ascending date order
        // from the TreeMap.
        plans.clear();
        plans.addAll(repaid);
        schedule.forEach((date, amount) -> {
            DynamicObject old = unpaid.get(date);
            DynamicObject plan = plans.addNew();
            plan.set("exrepaymentdate", date);
            plan.set("exdrawamount", amount);
            plan.set("enotrepayamount", amount);
            // Every rebuilt row starts unpaid, with its whole principal outstanding.
            plan.set("repaystate", "0");
            // The account and description come from the old unpaid row at the same date. Without
            // one, the account defaults to the bill's accountbank.
            plan.set("repayaccount", old == null ? loanBill.get("accountbank") : old.get("repayaccount"));
            plan.set("repaymentdesc", old == null ? null : old.get("repaymentdesc"));
        });
        // seq runs from 1 over repaid and new rows alike.
        for (int i = 0; i < plans.size(); i++) {
            plans.get(i).set("seq", i + 1);
        }
    }

    /**
     * 等额还款各期的还款日与本金
     */
    private static TreeMap<Date, BigDecimal> getHbfxSchedule(DynamicObject loanBill, Date from, BigDecimal remain) {
        // Period dates step from the start by multiples of the stage plan's cycle months, each
        // capped at expiry. The loop stops once a date reaches expiry, so the last date is the
        // expiry date. Example: start 15 Jan, cycle 3, expiry 30 Aug gives 15 Apr, 15 Jul and 30
        // Aug, so n is 3.
        int months = InterestCalcHelper.getCycleMonths(loanBill.getDynamicObject("stageplan"));
        Date expireDate = loanBill.getDate("expiredate");
        LocalDate start = DateUtils.toLocal(from);
        List<Date> dates = new ArrayList<>();
        for (int k = 1; dates.isEmpty() || dates.get(dates.size() - 1).before(expireDate); k++) {
            LocalDate d = start.plusMonths((long) k * months);
            dates.add(d.isBefore(DateUtils.toLocal(expireDate)) ? DateUtils.toDate(d) : expireDate);
        }
        int n = dates.size();
        int scale = InterestCalcHelper.getScale(loanBill);
        BigDecimal rate = InterestCalcHelper.getPeriodRate(loanBill);
        BigDecimal annuity = null;
        // Only debx with a positive period rate uses the payment remain × r × (1+r)^n / ((1+r)^n −
        // 1). Other ways, or a zero rate, split the principal evenly.
        if (RepaymentWayEnum.debx.getValue().equals(loanBill.getString("repaymentway")) && rate.signum() > 0) {
            BigDecimal q = BigDecimal.ONE.add(rate).pow(n, MathContext.DECIMAL64);
            annuity = remain.multiply(rate).multiply(q).divide(q.subtract(BigDecimal.ONE), MathContext.DECIMAL64);
        }
        TreeMap<Date, BigDecimal> schedule = new TreeMap<>();
        BigDecimal balance = remain;
        for (Date date : dates) {
            // An even split is remain/n rounded to the bill's scale. For an annuity, principal is
            // the payment minus interest on the running balance, so it grows each period. Example:
            // remain 1000, r 0.01 and n 2 give a payment of about 507.51, so principal is 497.51
            // and then 502.49.
            BigDecimal principal = annuity == null ? remain.divide(BigDecimal.valueOf(n), scale, RoundingMode.HALF_UP)
                    : annuity.subtract(balance.multiply(rate)).setScale(scale, RoundingMode.HALF_UP);
            schedule.put(date, principal);
            balance = balance.subtract(principal);
        }
        return schedule;
    }
}

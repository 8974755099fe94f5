/*
 * Checks interest plans from InterestCalcHelper, repayment plans from LoanBillRepayPlanHelper and
 * the interest-row write-back of LoanWriteBackHelper. All of them run on a 120000 loan at 12% set
 * up through LoanData. Each period or plan row is flattened to a short string, so one assertEquals
 * compares a whole plan. The period strings give the begin date, pay date, amount and interest
 * way.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.formplugin.loanbillapply.LoanData.d;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Store;
import kd.tmc.cfm.formplugin.loanbillapply.LoanData;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;

class InterestCalcHelperTest {

    /**
     * Loads loan 2 through LoanData.load, takes a copy of the LoanData.LOAN record and overrides
     * its settleintmode with the given mode.
     */
    private static DynamicObject loan(String settleMode) {
        LoanData.load("{\"cfm_loanbill\": [{\"id\": 2, \"drawamount\": 120000, \"startintdate\": \"2024-01-01\","
                + " \"expiredate\": \"2024-07-01\", \"loanrate\": 12, \"settleintmode\": \"lsbq\", \"stageplan\": 60}]}");
        DynamicObject loan = Store.loadCopy("cfm_loanbill", LoanData.LOAN);
        loan.set("settleintmode", settleMode);
        return loan;
    }

    /** Each period as "begin>payday amount intway". */
    private static List<String> periods(Pair<BigDecimal, List<IntBillExtInfo>> plan) {
        return plan.getRight().stream().map(i -> DateUtils.formatString(i.getBeginDate(), "MM-dd") + ">"
                + DateUtils.formatString(i.getBizDate(), "yy-MM-dd") + " " + i.getAmount() + " " + i.getIntWay()).collect(Collectors.toList());
    }

    /**
     * Each repayment row as "yy-MM-dd amount"; trailing zeros are stripped so 600000.00 prints as
     * 600000.
     */
    private static List<String> repayPlan(DynamicObject loan) {
        return loan.getDynamicObjectCollection("repayplan_entry").stream().map(r -> DateUtils.formatString(r.getDate("exrepaymentdate"),
                "yy-MM-dd") + " " + r.getBigDecimal("exdrawamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @Test
    void withThePrincipalSettlesOnEachRepaymentDay() {
        // In the lsbq mode each period ends on a repayment day and pays principal and interest
        // together.
        assertEquals(Arrays.asList("03-21>24-07-15 13920.00 payprinandinte", "07-15>24-10-15 5520.00 payprinandinte",
                "10-15>25-01-15 2760.00 payprinandinte"), periods(InterestCalcHelper.callIntPlan(loan("lsbq"))));
    }

    @Test
    void prepaidInterestCoversTheTermPaidOnTheStartDayAndHandDatesOnlyAfterTheExpiry() {
        DynamicObject loan = loan("ykx");
        // The loan's own interest rows are cleared, so only the two dates given by hand can shape
        // the plan.
        loan.getDynamicObjectCollection("interest_entry").clear();
        List<PlanCallResult> dates = Arrays.asList(new PlanCallResult(), new PlanCallResult());
        dates.get(0).setBizDate(d("2024-06-21"));
        dates.get(1).setBizDate(d("2025-03-01"));
        // The whole prepaid interest of 30120.00 falls in one prepayint period paid on the start
        // day. Of the two hand dates, 06-21 comes before expiry and yields no period, while
        // 2025-03-01 yields a 0.00 payinterst period.
        assertEquals(Arrays.asList("01-15>24-01-15 30120.00 prepayint", "01-15>25-03-01 0.00 payinterst"),
                periods(InterestCalcHelper.callIntPlanByHand(loan, dates)));
    }

    @Test
    void equalInstalmentPlansFollowTheRepaymentWay() {
        loan("lsbq");
        // A fresh copy of loan 2 is taken, so settleintmode keeps its loaded value of lsbq.
        DynamicObject loan = Store.loadCopy("cfm_loanbill", 2L);
        loan.set("repaymentway", "debx");
        LoanBillRepayPlanHelper.updateLoanBillRepayPlan(loan, true);
        List<IntBillExtInfo> interest = InterestCalcHelper.callIntPlan(loan).getRight();
        DynamicObjectCollection plan = loan.getDynamicObjectCollection("repayplan_entry");
        assertEquals(6, plan.size());
        // 1% a month: every instalment of principal and interest is 20705.80 (the last takes the rounding)
        assertEquals(new BigDecimal("20705.80"), plan.get(0).getBigDecimal("exdrawamount").add(interest.get(0).getAmount()));
        assertEquals(new BigDecimal("20705.80"), plan.get(3).getBigDecimal("exdrawamount").add(interest.get(3).getAmount()));
        // The principal rows add back to the whole 120000 draw.
        assertEquals(new BigDecimal("120000.00"), plan.stream().map(r -> r.getBigDecimal("exdrawamount")).reduce(BigDecimal.ZERO, BigDecimal::add));

        loan.set("repaymentway", "dbdx");
        LoanBillRepayPlanHelper.updateLoanBillRepayPlan(loan, true);
        // With dbdx the principal is split evenly, 120000 ÷ 6 = 20000, and the last row falls on
        // the 07-01 expiry.
        assertEquals("[24-07-01 20000]", repayPlan(loan).subList(5, 6).toString());
        assertEquals(new BigDecimal("7200.00"), InterestCalcHelper.callIntPlan(loan).getLeft());
    }

    @Test
    void repaymentPlanEndsOnTheExpiryAndKeepsWhatIsRepaid() {
        DynamicObject loan = loan("gdpljx");
        loan.set("expiredate", d("2024-12-01"));
        LoanBillRepayPlanHelper.updateLoanBillRepayPlan(loan, true);
        // Moving the expiry moves only the last row; the 07-15 and 10-15 rows keep their dates and
        // amounts.
        assertEquals(Arrays.asList("24-07-15 600000", "24-10-15 300000", "24-12-01 300000"), repayPlan(loan));
        loan.set("expiredate", d("2025-06-30"));
        LoanBillRepayPlanHelper.updateLoanBillRepayPlan(loan, true);
        assertEquals(Arrays.asList("24-07-15 600000", "24-10-15 300000", "25-06-30 300000"), repayPlan(loan));

        loan.set("repaymentway", "dqhbdqhx");
        LoanBillRepayPlanHelper.updateLoanBillRepayPlan(loan, true);
        // With dqhbdqhx the amount left after 07-15 falls wholly on the expiry. Passing false on
        // the next call keeps nothing, so all 1200000 lands on 2025-06-30.
        assertEquals(Arrays.asList("24-07-15 600000", "25-06-30 600000"), repayPlan(loan));
        LoanBillRepayPlanHelper.updateLoanBillRepayPlan(loan, false);
        assertEquals(Arrays.asList("25-06-30 1200000"), repayPlan(loan));
    }

    @Test
    void writeBackKeepsPaidRowsAndTheAccountAndRemarkOfAPayDay() {
        DynamicObject loan = loan("gdpljx");
        DynamicObjectCollection rows = loan.getDynamicObjectCollection("interest_entry");
        // A hand-added row on the 09-21 pay day, with its own account and remark, which the
        // write-back must keep.
        DynamicObject own = rows.addNew();
        own.set("interesdate", d("2024-09-21"));
        own.set("intaccount", 401L);
        own.set("instdescription", "按季");
        LoanWriteBackHelper.loanBillWriteBack(InterestCalcHelper.callIntPlan(loan), loan, false);
        assertEquals(5, rows.size());
        // The first row is marked paid (intstate 1) with a calculated interest of 7920.
        assertEquals("1 7920", rows.get(0).getString("intstate") + " " + rows.get(0).get("interestcalamount"));
        // The 09-21 row becomes sequence 3 and keeps account 401 and its remark; its interest
        // period ends the day before the pay date.
        assertEquals("3 401 按季 2024-09-20", rows.get(2).getInt("interestseq") + " " + rows.get(2).getLong("intaccount") + " "
                + rows.get(2).get("instdescription") + " " + DateUtils.formatString(rows.get(2).getDate("intenddate"), "yyyy-MM-dd"));
        // A row with no account of its own gets 400 and stays unpaid (intstate 0).
        assertEquals("400 0", rows.get(3).getLong("intaccount") + " " + rows.get(3).getString("intstate"));
        assertEquals(2, rows.get(2).getDynamicObjectCollection("interest_subentry").size());
    }
}

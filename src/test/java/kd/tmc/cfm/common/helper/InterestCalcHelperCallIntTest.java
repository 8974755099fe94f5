/*
 * Checks InterestCalcHelper.callInt on one loan whose principal falls from 1m to 600k at the 04-01
 * repayment, and getEndIntDate on the same loan. Each test reloads the store and the loan first,
 * so changes a test makes to the loan do not carry into the next.
 */
package kd.tmc.cfm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;

class InterestCalcHelperCallIntTest {

    private DynamicObject loan;

    @BeforeEach
    void load() {
        // The store is cleared before loading so that only this JSON's records exist.
        Store.clear();
        // 1m at 3.65% on 365 days: 100 a day, 60 a day once 400k are repaid on 04-01
        Store.loadJson("{\"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}], \"cfm_loanbill\": [{\"id\": 1, \"currency\": 1,"
                + " \"drawamount\": 1000000, \"notrepayamount\": 600000, \"loanrate\": 3.65, \"basis\": \"Actual_365\","
                + " \"startintdate\": \"2024-01-01\", \"expiredate\": \"2024-07-01\", \"lastrepaydate\": \"2024-04-01\","
                + " \"repayplan_entry\": [{\"exrepaymentdate\": \"2024-04-01\", \"exdrawamount\": 400000}],"
                + " \"interest_entry\": [{\"interesdate\": \"2024-03-21\", \"intstate\": \"1\"}, {\"interesdate\": \"2024-09-21\"},"
                + "  {\"interesdate\": \"2024-06-21\"}]}]}");
        loan = Store.loadCopy("cfm_loanbill", 1L);
    }

    private static Date d(String date) {
        return DateUtils.stringToDate(date, "yyyy-MM-dd");
    }

    /**
     * Runs callInt from begin to end and returns the amount as text, or "null" when no interest
     * bill is produced; a null begin is passed to the request unchanged.
     */
    private String amount(String begin, String end, boolean isPreInt, boolean calcOverInt) {
        IntBillExtInfo info = InterestCalcHelper.callInt(InterestCalcRequest.build(loan, begin == null ? null : d(begin), d(end), isPreInt)
                .setCalcOverInt(calcOverInt));
        return info == null ? "null" : info.getAmount().toString();
    }

    @Test
    void interestSplitsAtRepaymentsAndStopsAtExpiryUnlessOverdueInterestIsCalculated() {
        // 10900 is 91 days × 100 from 01-01 to the 04-01 repayment plus 30 days × 60 up to 05-01.
        assertEquals("10900.00", amount(null, "2024-05-01", false, false));
        assertEquals("1800.00", amount("2024-04-01", "2024-05-01", false, false));
        // Without overdue interest accrual stops at the 07-01 expiry: 9100 + 91 days × 60 = 14560.
        // With overdue interest (the next line) the 10 days to 07-11 add 600 at the same 60 a day.
        assertEquals("14560.00", amount(null, "2024-07-11", false, false));
        assertEquals("15160.00", amount(null, "2024-07-11", false, true));
        assertEquals("600.00", amount("2024-07-05", "2024-07-15", false, true));
        // A period that begins and ends on the same day produces no bill.
        assertEquals("null", amount("2024-05-01", "2024-05-01", false, true));
    }

    @Test
    void prepaidInterestIsPaidOnlyAfterExpiryButAccruedAsUsual() {
        loan.set("settleintmode", "ykx");
        // With prepaid-interest mode there is nothing to pay before expiry; after it only the 600
        // of overdue days is returned. Asking for prepaid interest with isPreInt gives the full
        // 10900, as in the other test.
        assertEquals("null", amount(null, "2024-05-01", false, false));
        assertEquals("600.00", amount(null, "2024-07-11", false, true));
        assertEquals("10900.00", amount(null, "2024-05-01", true, false));
    }

    @Test
    void endDateIsTheNextUnpaidPlanDayOrTheLastRepaymentOfARepaidLoan() {
        // The 03-21 row is marked paid and the other rows are out of date order, so 06-21 is found
        // by date rather than by position.
        assertEquals(d("2024-06-21"), InterestCalcHelper.getEndIntDate(loan, null));
        assertEquals(d("2024-06-30"), InterestCalcHelper.getEndIntDate(loan, d("2024-06-30")));
        loan.set("drawtype", "allpayment");
        // For the allpayment draw type the end date is the loan's last repayment date, 04-01, even
        // when 06-30 is given.
        assertEquals(d("2024-04-01"), InterestCalcHelper.getEndIntDate(loan, d("2024-06-30")));
    }
}

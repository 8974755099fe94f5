/*
 * Checks the fee-share bill form against an in-memory Store that is reseeded before each test with
 * one loan bill, two fee bills against that loan and one stored fee-share bill. Each test opens
 * the bill through Host, either by running the loan list's feeshare operation or by opening stored
 * bill 20, and then reads the schedule rows, totals and notifications that the form produces. The
 * first fee bill's share type decides how the fee is spread: with "effective" the spread follows
 * the effective rate, and one test switches it to "straight" before opening.
 */
package kd.tmc.cfm.formplugin.feeshare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FeeShareEditTest {

    @BeforeEach
    void load() {
        // Clearing first means each test sees only this seed, so a share type changed by one test
        // cannot reach the next.
        Store.clear();
        // The two fee bills against loan 10 add up to 12000 + 0.004 = 12000.004. The loan's own
        // loanrate of 9 is not the rate the bill uses; the tests expect the 4.35 from its
        // rate-adjust entry.
        Store.loadJson("{\"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}],"
                + "\"cfm_loanbill\": [{\"id\": 10, \"org\": 100, \"currency\": 1, \"drawamount\": 1000000, \"startintdate\": \"2024-01-15\","
                + " \"expiredate\": \"2024-07-15\", \"basis\": \"Actual_360\", \"interesttype\": \"float\", \"loanrate\": 9,"
                + " \"rateadjust_entry\": [{\"ra_yearrate\": 4.35}]}],"
                + "\"tmc_feebill\": [{\"org\": 100, \"currency\": 1, \"sharetype\": \"effective\", \"entry\": [{\"srcbillid\": 10, \"feeamount\": 12000}]},"
                + " {\"org\": 100, \"currency\": 1, \"entry\": [{\"srcbillid\": 10, \"feeamount\": 0.004}]}],"
                + "\"cfm_feesharebill\": [{\"id\": 20, \"org\": 100, \"currency\": 1, \"sourcebillid\": 10, \"sharefrequency\": \"Q\"}]}");
    }

    /** The bill pushed from the loan bill opens new, with the loan, org and currency filled. */
    private static FormView openPushed() {
        // Stored bill 20 already holds sourcebillid 10 and sharefrequency "Q", which is what
        // produces the three quarterly rows checked below.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cfm_feesharebill");
        p.setPkId(20L);
        return Host.open(p, null);
    }

    @Test
    void feeShareOnTheLoanListOpensTheNewBillWithItsSchedule() {
        // Host.openShown then returns the form that the feeshare operation showed for the selected
        // loan 10.
        ListView l = Host.openList("cfm_loanbill_b_l");
        l.selectRows(10L);
        l.invokeOperation("feeshare");
        FormView bill = Host.openShown(l);
        // ADDNEW status together with the Store still holding only the seeded bill shows that
        // pushing builds the bill without persisting it.
        assertEquals(OperationStatus.ADDNEW, bill.getFormShowParameter().getStatus());
        assertEquals(10L, bill.getModel().getValue("sourcebillid"));
        // Periods are written as start and end joined by "-", and with monthly sharing the first
        // row stops at the end of the loan's start month.
        assertEquals("2024-01-15-2024-01-31", bill.getModel().getValue("e_period", 0), "monthly from the loan's start");
        assertEquals(1, Store.all("cfm_feesharebill").size(), "the new bill is not saved");
    }

    private static BigDecimal share(IDataModel model, int row) {
        // The cast assumes the row already has a share amount; a null here would make the later
        // add calls fail.
        return (BigDecimal) model.getValue("e_shareamount", row);
    }

    @Test
    void pushedBillSharesTheFeeAtTheEffectiveRateOverCalendarQuarters() {
        FormView bill = openPushed();
        IDataModel model = bill.getModel();
        // The header fee is the unrounded sum of both fee bills' entry amounts.
        assertEquals(new BigDecimal("12000.004"), model.getValue("feeamount"));
        assertEquals(new BigDecimal("4.35"), model.getValue("loanrate"));
        // Quarterly sharing gives a partial first quarter from the loan start, one full quarter,
        // and a last row of 14 days that ends at expiry.
        assertEquals(3, model.getEntryRowCount("entryentity"));
        assertEquals("2024-01-15-2024-03-31", model.getValue("e_period", 0));
        assertEquals(14, model.getValue("e_day", 2));
        // interest on 1000000 at 4.35% for 77 days of 360
        assertEquals(new BigDecimal("9304.17"), model.getValue("e_payinterest", 0));
        // Each share is rounded to the currency's two-decimal amtprecision, so the rows add up to
        // 12000.00 and the 0.004 is lost to rounding.
        assertEquals(new BigDecimal("12000.00"), share(model, 0).add(share(model, 1)).add(share(model, 2)));
        // compareTo ignores scale, so any irr that rounds half-up to 6.78 passes.
        assertEquals(0, new BigDecimal("6.78").compareTo(((BigDecimal) model.getValue("irr")).setScale(2, BigDecimal.ROUND_HALF_UP)));
        assertEquals("[success: 分摊计算成功。]", bill.getNotifications().toString());
    }

    @Test
    void adjustmentsSetActualAmountsAndClearingThemAsksFirst() {
        FormView bill = openPushed();
        IDataModel model = bill.getModel();
        // With no adjustment entered yet, clearing only shows a tip and asks for no confirmation.
        bill.click("clearlab");
        assertEquals("[success: 分摊计算成功。, tip: 没有需要清除的调整金额。]", bill.getNotifications().toString());

        ((EntryGrid) bill.getControl("entryentity")).selectRows(1);
        // A row's actual amount is its share plus its adjustment, so -50 lowers row 1 by 50.
        model.setValue("e_adjustmentamount", -50, 1);
        assertEquals(share(model, 1).subtract(new BigDecimal(50)), model.getValue("e_actualamount", 1));
        // The header follows the same rule: 300 + (-20) = 280.
        model.setValue("shareamount", 300);
        model.setValue("adjustmentamount", -20);
        assertEquals(new BigDecimal(280), model.getValue("actualamount"));

        // Now that an adjustment exists, clearing asks first; answering Yes sets row 1's
        // adjustment to zero and its actual amount back to its share.
        bill.click("clearlab");
        bill.answer(MessageBoxResult.Yes);
        assertEquals(BigDecimal.ZERO, model.getValue("e_adjustmentamount", 1));
        assertEquals(share(model, 1), model.getValue("e_actualamount", 1));
    }

    @Test
    void recalculationKeepsLockedRowsAndSharesTheRestStraightLine() {
        // The share type is changed in the Store before the bill opens, so the schedule is built
        // straight-line from the start.
        Store.find("tmc_feebill", Store.all("tmc_feebill").get(0).getPkValue()).set("sharetype", "straight");
        FormView bill = Host.open("cfm_feesharebill", 20L);
        IDataModel model = bill.getModel();
        bill.invokeOperation("calculation");
        model.setValue("e_islock", true, 0);
        BigDecimal locked = share(model, 0);
        // Changing the frequency rebuilds the schedule: the locked first row is kept and the rest
        // becomes four monthly rows of 30, 31, 30 and 14 days, 105 days in all.
        model.setValue("sharefrequency", "M");
        assertEquals(5, model.getEntryRowCount("entryentity"));
        assertEquals(locked, share(model, 0));
        assertEquals("2024-04-01-2024-04-30", model.getValue("e_period", 1));
        BigDecimal rest = BigDecimal.ZERO;
        // Rows 1 to 4 are every row after the locked one.
        for (DynamicObject row : model.getEntryEntity("entryentity").subList(1, 5)) {
            rest = rest.add(row.getBigDecimal("e_shareamount"));
        }
        assertEquals(new BigDecimal("12000.00"), locked.add(rest));
        // 30 of the 105 days left share the fee not locked
        assertEquals(new BigDecimal("12000.004").subtract(locked).multiply(new BigDecimal(30))
                .divide(new BigDecimal(105), 2, BigDecimal.ROUND_HALF_UP), share(model, 1));
    }
}

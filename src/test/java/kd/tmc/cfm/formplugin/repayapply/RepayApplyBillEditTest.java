/*
 * Tests the repayment application edit form. It covers picking a contract or drawdown through the
 * repaydraw list, interest up to the repay date, and the locks on a contract repaid by plan. It
 * also covers the confirm when the repay way changes, amount limits and ratio spreading, the
 * pay-interest switch, refused or interest-free interest, tracing, hyperlinks and row deletion.
 * DATA loads contract 10 with drawdowns 20 and 21, and contract 11 with drawdown 22; several tests
 * add or overwrite records before opening the form. The helpers drive the view as a user would,
 * and contractBill builds the shared starting point.
 */
package kd.tmc.cfm.formplugin.repayapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

class RepayApplyBillEditTest {

    /**
     * Drawdown 20 owes 600 at 3.65 percent with one open plan line, and 21 owes 400 with no plan
     * lines; contract 10's 1000 unpaid is their sum. Drawdown 22 belongs to contract 11, and its
     * currency differs from its contract currency.
     */
    static final String DATA = "{\"bos_org\": [{\"id\": 100}], \"bd_currency\": [{\"id\": 1}, {\"id\": 2}],"
            + "\"cfm_loancontractbill\": ["
            + " {\"id\": 10, \"billno\": \"HT-1\", \"org\": 100, \"currency\": 1, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\","
            + "  \"contractstatus\": \"executing\", \"loantype\": \"loan\", \"drawamount\": 1000, \"notrepayamount\": 1000, \"accountbank\": 70},"
            + " {\"id\": 11, \"org\": 100, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\", \"contractstatus\": \"executing\","
            + "  \"loantype\": \"loan\", \"notrepayamount\": 50}],"
            + "\"cfm_loanbill\": ["
            + " {\"id\": 20, \"billno\": \"JJ-1\", \"loancontractbill\": 10, \"org\": 100, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\","
            + "  \"drawtype\": \"drawed\", \"loantype\": \"loan\", \"currency\": 1, \"contractcny\": 1, \"drawamount\": 600, \"notrepayamount\": 600,"
            + "  \"repaymentway\": \"dqhblsbq\", \"loanrate\": 3.65, \"interesttype\": \"fixed\", \"basis\": \"Actual_365\","
            + "  \"bizdate\": \"2024-01-01\", \"startintdate\": \"2024-01-01\", \"expiredate\": \"2025-01-01\","
            + "  \"repayplan_entry\": [{\"exrepaymentdate\": \"2025-01-01\", \"enotrepayamount\": 600}]},"
            + " {\"id\": 21, \"billno\": \"JJ-2\", \"loancontractbill\": 10, \"org\": 100, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\","
            + "  \"drawtype\": \"partpayment\", \"loantype\": \"loan\", \"currency\": 1, \"contractcny\": 1, \"drawamount\": 400, \"notrepayamount\": 400,"
            + "  \"repaymentway\": \"dqhbdqhx\", \"loanrate\": 3.65, \"interesttype\": \"fixed\", \"bizdate\": \"2024-01-01\", \"startintdate\": \"2024-01-01\"},"
            + " {\"id\": 22, \"loancontractbill\": 11, \"org\": 100, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\", \"drawtype\": \"drawed\","
            + "  \"loantype\": \"loan\", \"currency\": 2, \"contractcny\": 1, \"notrepayamount\": 50}]}";

    @BeforeEach
    void load() {
        Store.clear();
        Store.loadJson(DATA);
    }

    /** The user runs repaydraw and picks the record pk in the list it opens; returns the list's rows. */
    static List<Object> pick(FormView view, Object pk) {
        // The operation must run first, since it shows the list that openShown returns.
        view.invokeOperation("repaydraw");
        ListView list = (ListView) Host.openShown(view);
        // Rows are read before the selection so the caller sees what the list offered, even when
        // that is empty.
        List<Object> rows = list.getRows();
        list.selectRows(pk);
        // Closing with the selection hands it to the bill's close callback, which fills the bill.
        list.closeWith(list.getSelectedRows());
        return rows;
    }

    static String day(FormView v, String key) {
        // Renders a date field as yyyy-MM-dd so it can be compared with literal strings.
        return DateUtils.formatString((java.util.Date) v.getModel().getValue(key), "yyyy-MM-dd");
    }

    static String col(FormView v, String field) {
        // Joins one field of every loans row with commas, in row order; the field may be a path
        // such as e_loanbill.id, and String.valueOf turns null into the text null.
        return v.getModel().getEntryEntity("loans").stream().map(r -> String.valueOf(r.get(field))).collect(Collectors.joining(","));
    }

    static void assertAmt(String expected, Object actual) {
        // Compares with compareTo so scale is ignored: 600 equals 600.00, which BigDecimal.equals
        // would reject.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    /** A new bill whose contract 10 was picked, with the repay date 2024-06-01. */
    static FormView contractBill() {
        FormView v = Host.open("cfm_repayapplybill");
        pick(v, 10L);
        // Later tests read 152 days of interest on drawdown 20 from this date.
        v.getModel().setValue("bizdate", "2024-06-01");
        return v;
    }

    @Test
    void repaydrawListsOpenContractsAndThePickFillsTheBillAndItsLoans() {
        FormView v = Host.open("cfm_repayapplybill");
        // A fresh bill has no org until a contract is picked; the pick then copies the contract's
        // org, unpaid amount and account bank.
        assertNull(v.getModel().getValue("org"));
        assertEquals(List.of(10L), pick(v, 10L));
        // The first shown form is the single-select contract F7, and its close callback id routes
        // the pick back to the bill.
        ListShowParameter list = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("cfm_loancontractbill bos_listf7 false selectbillno_closeCallBack", list.getBillFormId() + " "
                + list.getFormId() + " " + list.isMultiSelect() + " " + list.getCloseCallBack().getActionId());
        assertEquals(100L, ((kd.bos.dataentity.entity.DynamicObject) v.getModel().getValue("org")).getPkValue());
        assertAmt("1000", v.getModel().getValue("notrepayamt"));
        assertEquals(70L, ((kd.bos.dataentity.entity.DynamicObject) v.getModel().getValue("accountbank")).getPkValue());
        assertEquals("20,21", col(v, "e_loanbill.id"));
        // Only drawdown 20 pays interest and gets a repay amount of 600, which is also the header
        // amount; drawdown 21 gets 0.
        assertEquals("true,false", col(v, "e_ispayinst"));
        assertEquals("600,0", col(v, "e_repayamount"));
        assertAmt("600", v.getModel().getValue("amount"));
        // Under contract repayment, the ratio switch and the repay date stay editable and the
        // advconbaritemap item is visible.
        assertTrue(v.getEnable("isratio") && v.getEnable("prerepaydate"));
        assertTrue(v.getVisible("advconbaritemap"));

        // a contract with an application in progress is no longer offered
        Store.loadJson("{\"cfm_repayapplybill\": [{\"org\": 100, \"loancontractbill\": 10, \"businessstatus\": \"apply\", \"loans\": [{\"e_loanbill\": 20}]}]}");
        // The list is empty because contract 10 now has an application in apply status.
        assertEquals(List.of(), pick(Host.open("cfm_repayapplybill"), 10L));
    }

    @Test
    void pickingALoanTakesItsOpenPlanLineAndComputesTheInterestToThatDate() {
        FormView v = Host.open("cfm_repayapplybill");
        // With loan repayment the picker lists drawdowns instead of contracts, and setting the
        // business date moves the minimum repay date to it.
        v.getModel().setValue("repayway", "loanrepay");
        assertFalse(v.getVisible("advconbaritemap"));
        v.getModel().setValue("bizdate", "2024-06-01");
        assertEquals("2024-06-01", DateUtils.formatString(((DateEdit) v.getControl("prerepaydate")).getMinDate(), "yyyy-MM-dd"));
        // All three drawdowns are offered, including 22 from another contract; picking 20 fills
        // its contract and takes its plan line's date as the repay date.
        assertEquals(List.of(20L, 21L, 22L), pick(v, 20L));
        assertEquals("cfm_loanbill", ((ListShowParameter) v.lastShownForm()).getBillFormId());
        assertEquals("20", col(v, "e_loanbill.id"));
        assertEquals(10L, ((kd.bos.dataentity.entity.DynamicObject) v.getModel().getValue("loancontractbill")).getPkValue());
        assertEquals("2025-01-01", day(v, "prerepaydate"));
        // 600 x 3.65% x 366 days / 365
        assertEquals("21.96", col(v, "e_calintamt"));
        assertAmt("21.96", v.getModel().getValue("instamt"));
        // The row's detail tag is JSON text that records the day count used.
        assertTrue(col(v, "intdetail_tag").contains("\"days\":366"));

        // a new repay date recalculates: 152 days
        v.getModel().setValue("prerepaydate", "2024-06-01");
        assertEquals("9.12", col(v, "e_calintamt"));
    }

    @Test
    void aContractRepaidByPlanNeedsItsLoansDueTogetherAndLocksTheDateAndAmounts() {
        // Contract 12 uses a product repaid by plan. Drawdown 24's first plan line is already
        // repaid, so its open line is the second, and drawdown 25's only line falls on another
        // date. The pick is therefore refused with a notification and no rows.
        Store.loadJson("{\"cfm_productfactory\": [{\"id\": 90, \"isrepaybyplan\": true}],"
                + "\"cfm_loancontractbill\": [{\"id\": 12, \"org\": 100, \"currency\": 1, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\","
                + " \"contractstatus\": \"executing\", \"loantype\": \"loan\", \"notrepayamount\": 700, \"creditortype\": \"settlecenter\", \"productfactory\": 90}],"
                + "\"cfm_loanbill\": [{\"id\": 24, \"loancontractbill\": 12, \"drawtype\": \"drawed\", \"notrepayamount\": 400, \"repaymentway\": \"dqhblsbq\","
                + "  \"repayplan_entry\": [{\"exrepaymentdate\": \"2024-03-01\", \"enotrepayamount\": 100, \"repaystate\": \"1\"},"
                + "   {\"exrepaymentdate\": \"2024-09-01\", \"enotrepayamount\": 200}]},"
                + " {\"id\": 25, \"loancontractbill\": 12, \"drawtype\": \"drawed\", \"notrepayamount\": 300, \"repaymentway\": \"dqhblsbq\","
                + "  \"settleintmode\": \"ykx\", \"expiredate\": \"2025-01-01\", \"repayplan_entry\": [{\"exrepaymentdate\": \"2024-10-01\", \"enotrepayamount\": 300}]}]}");
        FormView v = Host.open("cfm_repayapplybill");
        pick(v, 12L);
        assertTrue(v.getNotifications().get(0).contains("按计划还款"));
        assertEquals(0, v.getModel().getEntryRowCount("loans"));

        // Moving 25's line onto 24's open date makes both loans due together, so the next pick
        // succeeds with amounts 200 and 300.
        Store.find("cfm_loanbill", 25L).getDynamicObjectCollection("repayplan_entry").get(0).set("exrepaymentdate", "2024-09-01");
        v = Host.open("cfm_repayapplybill");
        pick(v, 12L);
        assertEquals("2024-09-01", day(v, "prerepaydate"));
        assertEquals("200,300", col(v, "e_repayamount"));
        assertAmt("500", v.getModel().getValue("amount"));
        // For a plan repayment, the date, the ratio switch and the row amounts are all locked.
        assertFalse(v.getEnable("prerepaydate") || v.getEnable("isratio") || v.getEnable("e_repayamount#1"));

        // on opening the saved bill: the same locks, and the prepaid-interest loan's flags until its expiry
        v.invokeOperation("save");
        v = Host.open("cfm_repayapplybill", v.getModel().getDataEntity().getPkValue());
        // Row 1's pay-interest flag stays locked while row 0's is free, and the minimum repay date
        // becomes the current date rather than the business date.
        assertFalse(v.getEnable("prerepaydate") || v.getEnable("e_repayamount#0") || v.getEnable("e_ispayinst#1"));
        assertTrue(v.getEnable("e_ispayinst#0"));
        assertEquals(DateUtils.getCurrentDate(), ((DateEdit) v.getControl("prerepaydate")).getMinDate());
    }

    @Test
    void switchingTheRepayWayWithLoansAsksThenClearsTheBillOrSwitchesBack() {
        FormView v = contractBill();
        v.getModel().setValue("repayway", "loanrepay");
        // Changing repayway while rows exist raises a confirm with this callback id instead of
        // applying the change at once.
        assertEquals("change_repayway_callBackId", v.getConfirms().get(0).listener.getCallBackId());
        // No restores contract repayment and keeps both rows.
        v.answer(MessageBoxResult.No);
        assertEquals("contractrepay", v.getModel().getValue("repayway"));
        assertEquals(2, v.getModel().getEntryRowCount("loans"));

        v.getModel().setValue("repayway", "loanrepay");
        // Yes clears the rows, the contract and the amount, and keeps the new repay way.
        v.answer(MessageBoxResult.Yes);
        assertEquals(0, v.getModel().getEntryRowCount("loans"));
        assertNull(v.getModel().getValue("loancontractbill"));
        assertAmt("0", v.getModel().getValue("amount"));
        assertEquals("loanrepay", v.getModel().getValue("repayway"));
        assertFalse(v.getVisible("advconbaritemap"));
    }

    @Test
    void amountsAreHeldToTheUnpaidPrincipalAndSpreadByDrawnShare() {
        FormView v = contractBill();
        // postBack goes through the field's editor as a user would, so limits apply: 700 on row 0
        // exceeds its 600 unpaid and is held at 600 with a notification. A header amount above the
        // contract's 1000 unpaid leaves the amount at its earlier 600.
        v.postBack("e_repayamount", "700");
        assertEquals("600,0", col(v, "e_repayamount"));
        assertTrue(v.getNotifications().get(0).contains("未还本金"));
        v.postBack("amount", "1001");
        assertAmt("600", v.getModel().getValue("amount"));

        v.getModel().setValue("isratio", true);
        // With isratio on, 500 is spread by drawn share: 600 of 1000 gives 300 and 400 of 1000
        // gives 200, with the division leaving scale 20. Row 0's interest becomes 300 x 3.65% x
        // 152 / 365 = 4.56.
        v.postBack("amount", "500");
        assertEquals("300.00000000000000000000,200.00000000000000000000", col(v, "e_repayamount"));
        assertEquals("4.56", col(v, "e_calintamt").split(",")[0]);
        // An amount of zero spreads as zero to every row.
        v.getModel().setValue("amount", 0);
        assertEquals("0,0", col(v, "e_repayamount"));

        v.getModel().setValue("isratio", false);
        // Without the ratio, the header amount is the sum of the rows: 0 + 250.
        v.getModel().setValue("e_repayamount", 250, 1);
        assertAmt("250", v.getModel().getValue("amount"));
    }

    @Test
    void payInterestOffClearsAndLocksTheRowOnRecalculatesAndBothResumTheTotals() {
        FormView v = contractBill();
        // Row 0 starts with 152 days of interest on 600.
        assertEquals("9.12", col(v, "e_calintamt").split(",")[0]);
        // Turning pay-interest off clears the row's interest and detail tag and locks its interest
        // field, so the total is the principal alone.
        v.getModel().setValue("e_ispayinst", false, 0);
        assertEquals("0", col(v, "e_preintamt").split(",")[0]);
        assertNull(v.getModel().getValue("intdetail_tag", 0));
        assertFalse(v.getEnable("e_preintamt#0"));
        assertAmt("600", v.getModel().getValue("totalamt"));

        // Row 1 gets its principal before pay-interest is turned on, so its interest is computed
        // on 100.
        v.getModel().setValue("e_repayamount", 100, 1);
        v.getModel().setValue("e_ispayinst", true, 1);
        // 100 x 3.65% x 152 / 365 on row 2, while row 1 stays off
        assertEquals("0,1.52", col(v, "e_preintamt"));
        assertTrue(v.getEnable("e_calintamt#1"));
        // The total is 600 + 100 principal plus 1.52 interest, while instamt holds only the
        // interest.
        assertAmt("701.52", v.getModel().getValue("totalamt"));
        assertAmt("1.52", v.getModel().getValue("instamt"));
    }

    @Test
    void interestIsRefusedBeforeTheLoansSettledDatesAndNotChargedOnAFreeLoan() {
        // Drawdown 20 is overwritten with interest settled up to a date after bill 5's repay date,
        // and drawdown 23 has a zero rate with a preset interest of 5.
        Store.loadJson("{\"cfm_loanbill\": [{\"id\": 20, \"billno\": \"JJ-1\", \"loancontractbill\": 10, \"repaymentway\": \"dqhblsbq\","
                + " \"loanrate\": 3.65, \"bizdate\": \"2024-01-01\", \"endinstdate\": \"2024-03-01\"},"
                + " {\"id\": 23, \"loancontractbill\": 10, \"repaymentway\": \"dqhblsbq\", \"loanrate\": 0, \"interesttype\": \"fixed\"}],"
                + "\"cfm_repayapplybill\": [{\"id\": 5, \"org\": 100, \"loancontractbill\": 10, \"bizdate\": \"2024-01-01\", \"prerepaydate\": \"2024-01-15\","
                + " \"loans\": [{\"e_loanbill\": 20, \"e_ispayinst\": true, \"e_repayamount\": 100}, {\"e_loanbill\": 23, \"e_repayamount\": 50,"
                + " \"e_ispayinst\": true, \"e_preintamt\": 5}]}]}");
        // Opening the bill checks each row's repay date against its loan's settled date and raises
        // a warning.
        FormView v = Host.open("cfm_repayapplybill", 5L);
        assertTrue(v.getNotifications().get(0).contains("已结息至2024-03-01"));
        // the zero-rate row is switched off, cleared and locked on its own row
        assertEquals("true,false", col(v, "e_ispayinst"));
        assertEquals("0,0", col(v, "e_preintamt"));
        assertFalse(v.getEnable("e_preintamt#1"));

        // A last payment date later than the new repay date gives zero interest and a second
        // notification.
        Store.find("cfm_loanbill", 20L).set("lastpayinstdate", "2024-04-01");
        v.getModel().setValue("prerepaydate", "2024-03-15");
        assertEquals("0,0", col(v, "e_calintamt"));
        assertTrue(v.getNotifications().get(1).contains("最近付息日2024-04-01"));

        // lastpayinstdate 2024-04-01 to 2024-05-01: 30 days on 100
        v.getModel().setValue("prerepaydate", "2024-05-01");
        assertEquals("0.30,0", col(v, "e_calintamt"));
        v.getModel().setValue("e_ispayinst", true, 1);
        // Running calint with pay-interest on for the zero-rate row turns the flag off again and
        // adds a notification.
        v.invokeOperation("calint");
        assertEquals("false", col(v, "e_ispayinst").split(",")[1]);
        assertTrue(v.getNotifications().get(v.getNotifications().size() - 1).contains("免息"));
    }

    @Test
    void traceAndHyperlinksOpenTheRepaymentTheLoanAndTheRowsInterestDetail() {
        Store.loadJson("{\"cfm_repayapplybill\": [{\"id\": 5, \"org\": 100, \"billstatus\": \"C\", \"loancurrency\": 1, \"loantype\": \"ec\","
                + " \"loans\": [{\"e_loanbill\": 21, \"e_ispayinst\": true, \"e_calintamt\": 3}, {\"e_loanbill\": 20, \"e_ispayinst\": true,"
                + " \"e_calintamt\": 4}]}],"
                + "\"cfm_interestbill\": [{\"sourcebillid\": 20, \"repaymentid\": 5, \"amount\": 4, \"bizdate\": \"2024-07-01\","
                + " \"entrys\": [{\"instdays\": 182, \"instprincipalamt\": 100, \"rate\": 3.65, \"instamt\": 4, \"instctg\": \"normal\"}]}],"
                + "\"cfm_repaymentbill\": [{\"id\": 7, \"repayapplybill\": 5}]}");
        FormView v = Host.open("cfm_repayapplybill", 5L);
        // Tracing finds repayment bill 7 through its repayapplybill link to application 5.
        v.invokeOperation("trace2repay");
        assertEquals("cfm_repaymentbill 7", v.lastShownForm().getFormId() + " " + ((kd.bos.bill.BillShowParameter) v.lastShownForm()).getPkId());

        EntryGrid grid = v.getControl("loans");
        // Row 1 holds drawdown 20, which opens in the cfm_loanbill_e_l form.
        grid.clickHyperlink("e_loanbill", 1);
        assertEquals("cfm_loanbill_e_l 20", v.lastShownForm().getFormId() + " " + ((kd.bos.bill.BillShowParameter) v.lastShownForm()).getPkId());
        // A new row has no loan, so no form is shown (still two) and a notification is raised
        // instead.
        grid.clickHyperlink("e_loanbill", v.getModel().createNewEntryRow("loans"));
        assertEquals(2, v.getShownForms().size());
        assertTrue(v.getNotifications().get(0).contains("不存在"));

        // the second row's detail is rebuilt from its interest bill, kept on that row and stored
        grid.clickHyperlink("e_calintamt", 1);
        FormShowParameter detail = v.lastShownForm();
        // The detail form gets the loan id and the bill's currency; its 182-day count comes from
        // the interest bill with sourcebillid 20 and repaymentid 5.
        assertEquals("ifm_intbill_detail 20 1", detail.getFormId() + " " + detail.getCustomParam("loanbillid") + " " + detail.getCustomParam("currency"));
        assertTrue(detail.getCustomParam("intdetail").toString().contains("\"days\":182"));
        // Row 0's tag stays empty, while the rebuilt detail is written to row 1 of the stored
        // bill.
        assertEquals("", v.getModel().getValue("intdetail_tag", 0));
        assertTrue(Store.find("cfm_repayapplybill", 5L).getDynamicObjectCollection("loans").get(1).getString("intdetail_tag").contains("182"));
    }

    @Test
    void theLastLoanRowStaysAndDeletingRowsResumsTheHeader() {
        // Row 1 takes 100 so that deleting row 0 leaves a nonzero total to check.
        FormView v = contractBill();
        v.getModel().setValue("e_repayamount", 100, 1);
        v.getModel().deleteEntryRow("loans", 0);
        assertAmt("100", v.getModel().getValue("amount"));
        assertAmt("100", v.getModel().getValue("totalamt"));
        // Deleting the last row is refused: one row remains and a notification is raised.
        v.getModel().deleteEntryRow("loans", 0);
        assertEquals(1, v.getModel().getEntryRowCount("loans"));
        assertTrue(v.getNotifications().get(v.getNotifications().size() - 1).contains("至少保留一行"));
    }
}

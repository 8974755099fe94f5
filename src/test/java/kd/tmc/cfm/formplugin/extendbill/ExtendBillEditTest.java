/*
 * Tests the contract extension bill through Host on one data set: contract 10 with two open loans
 * and a closeout, plus saved extension 5, which holds a row for loan 21 only. Opening an unaudited
 * bill rebuilds its loan rows from the contract's loans while keeping the values already stored
 * for each loan. The tests then cover posted date limits, the renewal and repricing flags, lookups
 * and links, and the list's business-type and settlement filter. col flattens one column of
 * loanbilllist into a comma-joined string for compact asserts.
 */
package kd.tmc.cfm.formplugin.extendbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

class ExtendBillEditTest {

    static final String DATA = "{\"bos_org\": [{\"id\": 100}], \"bd_currency\": [{\"id\": 1}, {\"id\": 2}],"
            + "\"md_referrate\": [{\"id\": 50, \"currency\": 1}, {\"id\": 51, \"currency\": 2}],"
            + "\"cfm_loancontractbill\": [{\"id\": 10, \"org\": 100, \"currency\": 1, \"interestrate\": 4.2}],"
            + "\"cfm_loanbill\": ["
            + " {\"id\": 20, \"billno\": \"JJ-1\", \"sourcebillid\": 10, \"loancontractbill\": 10, \"billstatus\": \"C\", \"drawtype\": \"drawed\","
            + "  \"currency\": 1, \"drawamount\": 600, \"notrepayamount\": 500, \"loanrate\": 3.5, \"bizdate\": \"2024-01-01\","
            + "  \"expiredate\": \"2025-01-01\", \"loantype\": \"loan\", \"rateadjuststyle\": \"cycle\"},"
            + " {\"id\": 21, \"billno\": \"JJ-2\", \"sourcebillid\": 10, \"loancontractbill\": 10, \"billstatus\": \"C\", \"drawtype\": \"partpayment\","
            + "  \"currency\": 1, \"drawamount\": 400, \"notrepayamount\": 300, \"loanrate\": 3.6, \"bizdate\": \"2024-02-01\","
            + "  \"expiredate\": \"2025-02-01\", \"renewalexpiredate\": \"2025-03-01\", \"loantype\": \"loan\"},"
            + " {\"id\": 22, \"sourcebillid\": 10, \"loancontractbill\": 10, \"billstatus\": \"C\", \"drawtype\": \"closeout\", \"currency\": 1}],"
            + "\"cfm_contractextendbill\": [{\"id\": 5, \"org\": 100, \"sourcebillid\": 10, \"loancontractbill\": 10, \"currency\": 1,"
            + " \"startdate\": \"2024-01-01\", \"prevrenewalexpiredate\": \"2025-01-01\", \"renewalexpiredate\": \"2025-06-30\","
            + " \"loanbilllist\": [{\"drawbillid\": 21, \"isrenewal\": false, \"extendamount\": 100, \"lrenewalexpiredate\": \"2025-04-01\"}]}]}";

    @BeforeEach
    void load() {
        Store.clear();
        Store.loadJson(DATA);
    }

    /**
     * Dates are formatted as yyyy-MM-dd and every other value goes through String.valueOf, so an
     * empty cell reads "null".
     */
    static String col(FormView v, String field) {
        return v.getModel().getEntryEntity("loanbilllist").stream().map(r -> {
            Object o = r.get(field);
            return o instanceof Date ? DateUtils.formatString((Date) o, "yyyy-MM-dd") : String.valueOf(o);
        }).collect(Collectors.joining(","));
    }

    @Test
    void aSavedBillRebuildsItsLoansFromTheContractKeepingTheUsersValues() {
        // Loan 22 is a closeout and is left out. Loan 20 is new and is renewed by default, taking
        // its not-repaid 500 and the bill's 2025-06-30. Loan 21 keeps its stored false, 100 and
        // 2025-04-01.
        FormView v = Host.open("cfm_contractextendbill", 5L);
        assertEquals("20,21", col(v, "drawbillid"));
        assertEquals("true,false", col(v, "isrenewal"));
        assertEquals("2025-06-30,2025-04-01", col(v, "lrenewalexpiredate"));
        assertEquals("500,100", col(v, "extendamount"));
        // The previous expiry is the loan's renewal date when it has one (2025-03-01 for loan 21),
        // and its expiry date otherwise.
        assertEquals("2025-01-01,2025-03-01", col(v, "e_prevrenewalexpiredate"));
        assertFalse(v.getModel().getDataChanged());
        assertEquals("collapsed=true", v.getControl("fs_baseinfo").describe());

        // an audited bill shows its rows as stored; a new one starts without org, its base info open
        Store.find("cfm_contractextendbill", 5L).set("billstatus", "C");
        assertEquals("21", col(Host.open("cfm_contractextendbill", 5L), "drawbillid"));
        FormView fresh = Host.open("cfm_contractextendbill");
        assertNull(fresh.getModel().getValue("org"));
        assertEquals("collapsed=false", fresh.getControl("fs_baseinfo").describe());
    }

    @Test
    void aBondBillCarriesTheLoansRateTermsAndLocksItsContractNumberUnlessOpenedForABizType() {
        Store.loadJson("{\"cfm_loanbill\": [{\"id\": 23, \"sourcebillid\": 11, \"billstatus\": \"C\", \"drawtype\": \"drawed\", \"loantype\": \"bond\","
                + " \"currency\": 1, \"loanrate\": 5, \"referencerate\": 50, \"ratesign\": \"+\", \"ratefloatpoint\": 10, \"interesttype\": \"float\"},"
                + " {\"id\": 24, \"sourcebillid\": 11, \"billstatus\": \"C\", \"drawtype\": \"drawed\", \"loantype\": \"bond\","
                + " \"currency\": 1, \"loanrate\": 5, \"referencerate\": 50, \"ratesign\": \"+\", \"ratefloatpoint\": 10, \"interesttype\": \"float\"}],"
                + "\"cfm_contractextend_bo\": [{\"id\": 6, \"sourcebillid\": 11, \"currency\": 1,"
                + " \"loanbilllist\": [{\"drawbillid\": 23, \"loanrate\": 5.5, \"lratesign\": \"-\", \"lreferencerate\": 51}]}]}");
        FormView v = Host.open("cfm_contractextend_bo", 6L);
        // the user's rate terms stay on loan 23; loan 24 takes its own
        assertEquals("5.5,5 -,+ 0,10 float,float 51,50", col(v, "loanrate") + " " + col(v, "lratesign") + " "
                + col(v, "lratefloatpoint") + " " + col(v, "interesttype") + " " + col(v, "lreferencerate.id"));
        assertFalse(v.getEnable("contractbillno"));

        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("cfm_contractextend_bo");
        p.setCustomParam("biztype", List.of("bond"));
        // A list opened with a biztype parameter opens the bill without locking contractbillno, so
        // getEnable finds no setting and returns null.
        ListView list = (ListView) Host.open(p, null);
        list.showBill(6L);
        assertNull(Host.openShown(list).getEnable("contractbillno"));
    }

    @Test
    void postedDatesNeedTheContractAndStayWithinTheirBounds() {
        FormView fresh = Host.open("cfm_contractextendbill");
        // Without a contract, the posted renewal expiry is dropped and a tip appears.
        fresh.postBack("renewalexpiredate", "2025-06-30");
        assertNull(fresh.getModel().getValue("renewalexpiredate"));
        assertEquals("tip: 请先选择借款合同。", fresh.getNotifications().get(0));
        // only the two dates wait for the contract: other fields, the contract's own among them, are taken
        fresh.postBack("contractbillno", "HT-1");
        fresh.postBack("description", "x");
        assertEquals("HT-1 x", fresh.getModel().getValue("contractbillno") + " " + fresh.getModel().getValue("description"));
        assertEquals(1, fresh.getNotifications().size());

        FormView v = Host.open("cfm_contractextendbill", 5L);
        // The renewal expiry may not precede the previous one, 2025-01-01, and the extension date
        // must stay within 2024-01-01..2025-01-01. Each of these three posts is refused with a
        // tip.
        v.postBack("renewalexpiredate", "2024-12-31");
        v.postBack("bizdate", "2023-12-31");
        v.postBack("bizdate", "2025-01-02");
        assertEquals(List.of("tip: 展期到期日不能早于上次展期到期日2025-01-01。", "tip: 展期日期须在2024-01-01至2025-01-01之间。",
                "tip: 展期日期须在2024-01-01至2025-01-01之间。"), v.getNotifications());
        // Both bounds are inclusive, so dates equal to them are accepted.
        v.postBack("renewalexpiredate", "2025-01-01");
        v.postBack("bizdate", "2025-01-01");
        assertEquals("2025-01-01 2025-01-01", DateUtils.formatString((Date) v.getModel().getValue("renewalexpiredate"), "yyyy-MM-dd")
                + " " + DateUtils.formatString((Date) v.getModel().getValue("bizdate"), "yyyy-MM-dd"));
        // the new expiry date reaches the renewed rows only
        assertEquals("2025-01-01,2025-04-01", col(v, "lrenewalexpiredate"));
    }

    @Test
    void renewalAndRepricingFlagsSetAndLockTheRepricingDates() {
        FormView v = Host.open("cfm_contractextendbill", 5L);
        assertTrue(v.getEnable("isadjustinterestrate"));
        // Turning on repricing fills the renewal rate from the contract's 4.2.
        v.getModel().setValue("isadjustinterestrate", true);
        assertEquals("4.2", v.getModel().getValue("renewalinterestrate").toString());
        // loan 20 reprices by cycle: its date starts at its previous expiry
        assertEquals("2025-01-01,null", col(v, "exrateadjustdate"));
        assertEquals("true false", v.getEnable("exrateadjustdate#0") + " " + v.getEnable("exrateadjustdate#1"));
        // Un-renewing the row disables its date. Renewing it again restores the previous expiry
        // even after the date was cleared.
        v.getModel().setValue("isrenewal", false, 0);
        assertFalse(v.getEnable("exrateadjustdate#0"));
        v.getModel().setValue("exrateadjustdate", null, 0);
        v.getModel().setValue("isrenewal", true, 0);
        assertEquals("2025-01-01,null", col(v, "exrateadjustdate"));
        assertTrue(v.getEnable("exrateadjustdate#0"));

        // a loan of the contract in another currency locks the repricing flag
        Store.loadJson("{\"cfm_loanbill\": [{\"loancontractbill\": 10, \"billstatus\": \"C\", \"currency\": 2}]}");
        assertFalse(Host.open("cfm_contractextendbill", 5L).getEnable("isadjustinterestrate"));
    }

    @Test
    void lookupsScheduleAndLoanLinksWorkOnTheBillsCurrencyAndFocusedLoan() {
        FormView v = Host.open("cfm_contractextendbill", 5L);
        ListShowParameter rates = ((BasedataEdit) v.getControl("referencerate")).openLookup(0, "click");
        // The reference-rate lookup is filtered to the bill's currency 1, so rate 51 in currency 2
        // is excluded.
        assertEquals("[(currency = 1)]", rates.getListFilterParameter().getQFilters().toString());

        ((EntryGrid) v.getControl("loanbilllist")).selectRows(1);
        // The schedule follows the selected row, here loan 21.
        v.invokeOperation("repaymentsc");
        BillShowParameter plan = (BillShowParameter) v.lastShownForm();
        assertEquals("cfm_loadbill_view 21 EDIT", plan.getFormId() + " " + plan.getPkId() + " " + plan.getBillStatus());
        assertEquals(21L, Host.openShown(v).getModel().getValue("id"));
        ((EntryGrid) v.getControl("loanbilllist")).clickHyperlink("drawbillno", 0);
        BillShowParameter loan = (BillShowParameter) v.lastShownForm();
        assertEquals("cfm_loanbill_b_l 20 EDIT", loan.getFormId() + " " + loan.getPkId() + " " + loan.getStatus());

        // a bill without loan rows has no loan to show the schedule of
        FormView fresh = Host.open("cfm_contractextendbill");
        // A new bill has no loan rows, so the operation fails with a tip and opens nothing.
        assertFalse(fresh.invokeOperation("repaymentsc").isSuccess());
        assertEquals(List.of("tip: 请先选择借据。"), fresh.getNotifications());
        assertTrue(fresh.getShownForms().isEmpty());

        // A submitted bill keeps its stored single row. After unsubmit it is rebuilt to both
        // loans.
        Store.find("cfm_contractextendbill", 5L).set("billstatus", "B");
        FormView submitted = Host.open("cim_invest_extendbill", 5L);
        submitted.invokeOperation("repaymentsc");
        assertEquals("cim_invest_loanbil_plan", Host.openShown(submitted).getFormId());
        assertEquals(1, submitted.getModel().getEntryRowCount("loanbilllist"));
        submitted.invokeOperation("unsubmit");
        assertEquals(2, submitted.getModel().getEntryRowCount("loanbilllist"));
    }

    @Test
    void theListFiltersByBusinessTypeAndSettlementOnceAndPushesOnlyAuditedCentreBills() {
        // Only the plain loan matches at first. The bond is outside the biztypes, the "addnew"
        // settlement bill stays out in both lists, and the audited settlement-centre bill waits
        // for a centre setting.
        List<Object> ids = Store.loadJson("{\"cfm_contractextendbill\": [{\"org\": 100, \"loantype\": \"loan\"},"
                + " {\"org\": 100, \"loantype\": \"bond\"}, {\"org\": 100, \"loantype\": \"sl\", \"settlestatus\": \"addnew\"},"
                + " {\"org\": 100, \"loantype\": \"sl\", \"creditortype\": \"settlecenter\", \"billstatus\": \"C\"}]}");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("cfm_contractextendbill");
        p.setCustomParam("biztype", List.of("loan", "sl"));
        ListView list = (ListView) Host.open(p, null);
        assertEquals(List.of(ids.get(0)), list.getRows());
        // The filter is kept in the page cache, so refresh reuses it and sees no new setting.
        assertTrue(list.getPageCache().get("extendBillCustomFilter") != null);

        // the filter is built once: a centre set up for cfm later shows its bills in a new list only
        Store.loadJson("{\"ifm_settcentersetting\": [{\"usestatus\": true, \"relateapp\": \",cfm,ifm,\"}]}");
        list.refresh();
        assertEquals(1, list.getRows().size());
        list = (ListView) Host.open(p, null);
        // A new list builds the filter afresh, now with the centre for cfm, and adds the audited
        // centre bill.
        assertEquals(List.of(ids.get(0), ids.get(3)), list.getRows());

        list.selectRows(ids.get(0), ids.get(3));
        // A selection that includes an unaudited bill fails with a notice. The audited centre bill
        // on its own pushes.
        assertFalse(list.invokeOperation("pushbizdealbill").isSuccess());
        assertTrue(list.getNotifications().get(0).contains("单据未审核"));
        list.selectRows(ids.get(3));
        assertTrue(list.invokeOperation("pushbizdealbill").isSuccess());
    }
}

/*
 * Drives the loan-contract forms through Host against data loaded into Store. It covers the party
 * fields and their lookups, the drawdown list with overdue days, and the interest lists with their
 * linked detail rows. Helpers read a list's bill numbers, add link rows that tie a bill to its
 * source, and check that a hyperlink opened the expected bill with the expected primary key.
 */
package kd.tmc.cfm.formplugin.contractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/** The contract form's parties (ContractCreditorDebtorEdit), drawdown tab and interest tabs, as the start opens it. */
class ContractTabsEditTest {

    /**
     * C1 is the audited bank-loan contract whose draws LB1 and LB2 the tabs show. C2 is the
     * unaudited settlement-centre contract used by the party tests. LB3 belongs to another source
     * bill.
     */
    static final long C1 = 3000000101L, C2 = 3000000102L, LB1 = 3000000201L, LB2 = 3000000202L, LB3 = 3000000203L;

    @BeforeEach
    void load() {
        Store.clear();
        // LB-3's sourcebillid matches no contract here, so neither the draw list nor the interest
        // lists of C1 include it or its interest bill.
        Store.loadJson("""
            {"bd_currency": [{"id": 11, "number": "CNY"}],
             "bos_org": [{"id": 1, "name": "总部"}, {"id": 2, "name": "子公司"}, {"id": 3, "name": "结算中心"}],
             "bd_accountbanks": [{"id": 41, "acctclassify": "A", "openorg": 2}, {"id": 42, "acctclassify": "I", "openorg": 2},
               {"id": 43, "acctclassify": "A", "openorg": 1}, {"id": 44, "acctstatus": "closed", "acctclassify": "A", "openorg": 2}],
             "cfm_financingvarieties": [{"id": 51, "biztype": "ifm"}],
             "cfm_productfactory": [{"id": 61, "finproduct": 51, "biztype": "ec", "creditortype": "custom"}],
             "cfm_loancontractbill": [{"id": 3000000101, "billno": "HT-1", "billstatus": "C", "loantype": "loan", "org": 1,
               "currency": 11, "amount": 1000, "startdate": "2024-01-10", "enddate": "2099-01-10", "creditortype": "bank"},
              {"id": 3000000102, "billno": "HT-2", "billstatus": "A", "loantype": "ec", "org": 1, "currency": 11, "amount": 500,
               "startdate": "2024-01-10", "enddate": "2099-01-10", "creditortype": "settlecenter", "creditor": 3, "creditorg": 3,
               "finproduct": 51, "accountbank": 43, "loaneracctbank": 41}],
             "cfm_loanbill": [{"id": 3000000201, "billno": "LB-1", "billstatus": "C", "sourcebillid": 3000000101, "drawtype": "drawed",
               "currency": 11, "expiredate": "2099-01-01", "interest_entry": [
                 {"id": 3000000301, "interestseq": 1, "intstartdate": "2024-01-10", "intenddate": "2024-07-10", "interestcalamount": 5},
                 {"id": 3000000302, "interestseq": 2, "intstartdate": "2024-07-10", "intenddate": "2025-01-10", "interestcalamount": 6}]},
              {"id": 3000000202, "billno": "LB-2", "billstatus": "A", "sourcebillid": 3000000101, "drawtype": "drawing", "currency": 11,
               "expiredate": "2024-03-01", "renewalexpiredate": "2098-01-01", "issofrrate": true,
               "interest_entry": [{"id": 3000000303, "interestseq": 1, "intstartdate": "2024-01-10", "intenddate": "2024-03-01"}]},
              {"id": 3000000203, "billno": "LB-3", "billstatus": "C", "sourcebillid": 3000000109, "drawtype": "drawed",
               "expiredate": "2024-03-01"}],
             "cfm_interestbill": [{"id": 3000000401, "billno": "IB-1", "sourcebillid": 3000000201},
              {"id": 3000000402, "billno": "IB-2", "sourcebillid": 3000000202}, {"id": 3000000403, "sourcebillid": 3000000203}]}
            """);
    }

    /**
     * Reads the current page data, so the order is the list's own row order.
     */
    static List<String> billnos(BillList list) {
        return list.getPageData().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    /** A bill of the target entity drawn down from the source bill (its link row names it). */
    static void link(String target, long id, String source, long sourceId) {
        // The source entity key is turned into its table id, which is the form the link row
        // stores, and the source bill's id goes beside it. Draw and interest hyperlinks find their
        // receipt or payment through these rows.
        Store.loadJson(String.format("{\"%s\": [{\"id\": %d, \"billhead_lk\": [{\"billhead_lk_stableid\": %d, \"billhead_lk_sbillid\": %d}]}]}",
                target, id, TmcBotpHelper.getTableIdByEntityKey(source), sourceId));
    }

    /**
     * Checks the last shown form's parameters, then opens that form and checks that its model
     * actually loaded the same id.
     */
    static void assertBill(FormView v, String formId, Object pk) {
        BillShowParameter p = (BillShowParameter) v.lastShownForm();
        assertEquals(formId, p.getFormId());
        assertEquals(pk, p.getPkId());
        assertEquals(pk, Host.openShown(v).getModel().getValue("id"));
    }

    // ---- parties ----

    @Test
    void innerUnitCounterpartyLookupLeavesOutTheBillsOwnOrg() {
        // C2 belongs to org 1. The inner-unit lookup lists orgs 2 and 3 only, and picking 2 writes
        // its name into the text field and its reference into creditorg.
        FormView v = Host.open("cfm_loancontract_ic_l", C2);
        v.getModel().setValue("creditortype", "innerunit");
        v.click("textcreditor");
        ListView lookup = (ListView) Host.openShown(v);
        assertEquals("bos_org", lookup.getBillFormId());
        assertEquals(List.of(2L, 3L), lookup.getRows());
        lookup.selectRows(2L);
        lookup.closeWith(lookup.getSelectedRows());
        assertEquals("子公司", v.getModel().getValue("textcreditor"));
        assertEquals(2L, ((DynamicObject) v.getModel().getValue("creditorg")).getPkValue());
    }

    @Test
    void financingModelSetsTheCreditorTypeUnlessTheContractHasALenderApplication() {
        FormView v = Host.open("cfm_loancontract_ic_l", C2);
        // Product factory 61 carries creditortype "custom", which replaces C2's settlecenter.
        v.getModel().setValue("productfactory", 61L);
        assertEquals("custom", v.getModel().getValue("creditortype"));

        FormView applied = Host.open("cfm_loancontract_ic_l", C2);
        // Once a lender application number is set, the factory leaves the stored settlecenter in
        // place.
        applied.getModel().setValue("lenderapplyno", "SQ-1");
        applied.getModel().setValue("productfactory", 61L);
        assertEquals("settlecenter", applied.getModel().getValue("creditortype"));
    }

    @Test
    void leavingTheSettlementCentreClearsTheAccountsAndAnInnerFinanceProduct() {
        FormView v = Host.open("cfm_loancontract_ic_l", C2);
        // Leaving the settlement centre clears the creditor org, both accounts, and finance
        // product 51, whose biztype is ifm.
        v.getModel().setValue("creditortype", "custom");
        assertNull(v.getModel().getValue("creditorg"));
        assertNull(v.getModel().getValue("accountbank"));
        assertNull(v.getModel().getValue("loaneracctbank"));
        assertNull(v.getModel().getValue("finproduct"));

        // Switching to settlecenter from innerunit keeps a product that was set meanwhile.
        v.getModel().setValue("creditortype", "innerunit");
        v.getModel().setValue("finproduct", 51L);
        v.getModel().setValue("creditortype", "settlecenter");
        assertEquals(51L, ((DynamicObject) v.getModel().getValue("finproduct")).getPkValue());
    }

    @Test
    void lenderAccountLookupListsNormalAccountsOfTheCreditorOrgAndWantsCurrencyAndOrgFirst() {
        FormView v = Host.open("cfm_loancontract_ic_l", C2);
        // Choosing creditor 2 also sets creditorg to 2. That org then scopes the account lookup.
        v.getModel().setValue("creditor", 2L);
        assertEquals(2L, ((DynamicObject) v.getModel().getValue("creditorg")).getPkValue());
        ListShowParameter lookup = ((BasedataEdit) v.getControl("loaneracctbank")).openLookup(0, "click");
        // Of org 2's accounts, 42 has another classification and 44 is closed, and 43 opens in org
        // 1, so only 41 is listed.
        assertTrue(lookup.toString().contains("useOrgId=2 isolated"));
        assertEquals(List.of(41L), ((ListView) Host.openShown(v)).getRows());

        // Each of these two cases opens no lookup. A missing currency also adds a notice that
        // names the currency.
        v.getModel().setValue("creditortype", "custom");
        assertNull(((BasedataEdit) v.getControl("loaneracctbank")).openLookup(0, "click"));
        v.getModel().setValue("currency", null);
        assertNull(((BasedataEdit) v.getControl("loaneracctbank")).openLookup(0, "click"));
        assertTrue(v.getNotifications().get(v.getNotifications().size() - 1).contains("currency"));
    }

    @Test
    void investmentDebtorBecomesTheOrgWhoseAccountsTheLookupLists() {
        Store.loadJson("""
            {"cim_invest_contract": [{"id": 3000000103, "billno": "TZ-1", "creditorg": 1, "currency": 11, "debtortype": "innerunit",
              "accountbank": 43}]}
            """);
        // On the investment contract, the debtor chosen plays the role of org. Setting it clears
        // account 43 from org 1, and the account lookup then lists org 2's account 41.
        FormView v = Host.open("cim_invest_contract", 3000000103L);
        v.getModel().setValue("debtor", 2L);
        assertEquals(2L, ((DynamicObject) v.getModel().getValue("org")).getPkValue());
        assertNull(v.getModel().getValue("accountbank"));
        ((BasedataEdit) v.getControl("accountbank")).openLookup(0, "click");
        assertEquals(List.of(41L), ((ListView) Host.openShown(v)).getRows());
    }

    // ---- drawdown tab ----

    @Test
    void drawListShowsTheContractsDrawsWithTheirOverdueDays() {
        // LB-4 expired yesterday and LB-6 expires today, so only LB-4 shows one overdue day in
        // description.
        Store.loadJson(String.format("""
            {"cfm_loanbill": [{"billno": "LB-4", "billstatus": "B", "sourcebillid": 3000000101, "drawtype": "drawed", "expiredate": "%s"},
              {"billno": "LB-5", "billstatus": "C", "sourcebillid": 3000000101, "drawtype": "closeout", "expiredate": "2024-03-01"},
              {"billno": "LB-6", "billstatus": "B", "sourcebillid": 3000000101, "drawtype": "drawed", "expiredate": "%s"}]}
            """, LocalDate.now().minusDays(1), LocalDate.now()));
        FormView v = Host.open("cfm_loancontract_bl_l", C1);
        BillList draws = v.getControl("drawbilllistap");
        // LB-3 is absent because its source is another contract.
        assertEquals(List.of("LB-1", "LB-2", "LB-4", "LB-5", "LB-6"), billnos(draws));
        assertEquals(List.of("0", "0", "1", "0", "0"), draws.getPageData().stream().map(r -> r.getString("description")).collect(Collectors.toList()));
        // Of the draws already past expiry, LB-2 is unaudited, LB-4 only submitted and LB-5 a
        // closeout, so the contract is not overdue.
        assertFalse((Boolean) v.getModel().getValue("isoverdue"));

        // An unsaved contract has no id to list draws by, and its interest tab then has no first
        // loan to select.
        FormView unsaved = Host.open("cfm_loancontract_bl_l");
        assertEquals(List.of(), billnos(unsaved.getControl("drawbilllistap")));
        ((Tab) unsaved.getControl("tab_contractinfo")).select("interestcaltab");
        assertTrue(((BillList) unsaved.getControl("ic_loanbilllistap")).getSelectedRows().isEmpty());
    }

    @Test
    void contractIsOverdueWhenAnAuditedDrawIsPastItsExpiry() {
        Store.loadJson("{\"cfm_loanbill\": [{\"billstatus\": \"C\", \"sourcebillid\": 3000000101, \"drawtype\": \"drawed\", \"expiredate\": \"2024-03-01\"}]}");
        // One audited "drawed" loan that is past its 2024-03-01 expiry is enough to mark the
        // contract overdue.
        assertTrue((Boolean) Host.open("cfm_loancontract_bl_l", C1).getModel().getValue("isoverdue"));
    }

    @Test
    void drawLinksOpenTheLoanBillAndItsReceipt() {
        // Only LB-2 gets a receipt. Row 0 (LB-1) has none, so its payee link only posts one
        // notice.
        link("cas_recbill", 3000000501L, "cfm_loanbill", LB2);
        FormView v = Host.open("cfm_loancontract_bl_l", C1);
        BillList draws = v.getControl("drawbilllistap");
        draws.clickHyperlink("billno", 1);
        assertBill(v, "cfm_loanbill_b_l", LB2);
        draws.clickHyperlink("payeebillno", 1);
        assertBill(v, "cas_recbill", 3000000501L);
        draws.clickHyperlink("payeebillno", 0);
        assertEquals(1, v.getNotifications().size());
    }

    @Test
    void ifmDrawListShowsTheContractsAddedOrAcceptedDrawsAndLinksTheirBill() {
        Store.loadJson("""
            {"ifm_loancontractbill": [{"id": 3000000106, "billno": "HT-6", "org": 1, "currency": 11}],
             "ifm_loanbill": [{"id": 3000000206, "billno": "LB-8", "sourcebillid": 3000000106, "settlestatus": "accept", "expiredate": "2099-01-01"},
              {"billno": "LB-9", "sourcebillid": 3000000106, "settlestatus": "submit"}]}
            """);
        FormView v = Host.open("ifm_loancontractbill", 3000000106L);
        BillList draws = v.getControl("drawbilllistap");
        // LB-9 is still at "submit", so only the accepted LB-8 is listed.
        assertEquals(List.of("LB-8"), billnos(draws));
        draws.clickHyperlink("billno", 0);
        assertBill(v, "ifm_loanbill", 3000000206L);
    }

    // ---- interest tabs ----

    @Test
    void interestListsShowTheInterestOfAuditedDrawsAndTheDrawsWithTheirRenewedExpiry() {
        FormView v = Host.open("cfm_loancontract_bl_l", C1);
        // IB-2 belongs to the unaudited LB-2 and IB-3 to another contract's loan, so only IB-1
        // shows.
        assertEquals(List.of("IB-1"), billnos(v.getControl("interestbilllistap")));
        BillList loans = v.getControl("ic_loanbilllistap");
        assertEquals(List.of("LB-1", "LB-2"), billnos(loans));
        // LB-2's stored expiry is 2024-03-01, but the list shows its renewed expiry instead.
        assertEquals(LocalDate.of(2098, 1, 1), kd.tmc.fbp.common.util.DateUtils.toLocal(loans.getPageData().get(1).getDate("expiredate")));
    }

    @Test
    void interestTabSelectsTheFirstLoanAndAClickedLoanFillsItsInterestRows() {
        FormView v = Host.open("cfm_loancontract_bl_l", C1);
        BillList loans = v.getControl("ic_loanbilllistap");
        Tab tab = v.getControl("tab_contractinfo");
        // Selecting the drawdown tab leaves the loan list unselected. Only the interest tab picks
        // its first loan.
        tab.select("drawtab");
        assertTrue(loans.getSelectedRows().isEmpty());
        tab.select("interestcaltab");
        assertEquals(LB1, loans.getSelectedRows().get(0).getPrimaryKeyValue());

        // Clicking a loan copies its interest entries into ic_interestcal, with the loan's
        // currency on each row. This is not counted as a data change.
        loans.clickRow(0);
        List<DynamicObject> rows = v.getModel().getEntryEntity("ic_interestcal");
        assertEquals(List.of(3000000301L, 3000000302L), rows.stream().map(r -> r.getLong("icl_entryid")).collect(Collectors.toList()));
        assertEquals(11L, rows.get(1).getDynamicObject("icl_loancurrency").getPkValue());
        assertFalse(v.getModel().getDataChanged());
        // Clicking another loan replaces the rows rather than adding to them.
        loans.clickRow(1);
        assertEquals(3000000303L, v.getModel().getEntryEntity("ic_interestcal").get(0).getLong("icl_entryid"));
        assertEquals(1, v.getModel().getEntryEntity("ic_interestcal").size());
    }

    @Test
    void viewInterestOpensTheDetailCardOrTheSofrCardOrRefusesAHandMadePlan() {
        Store.loadJson("""
            {"cfm_loanbill": [{"billno": "LB-7", "sourcebillid": 3000000101, "currency": 11, "handinstplan": true,
              "interest_entry": [{"interestseq": 1}]}]}
            """);
        FormView v = Host.open("cfm_loancontract_bl_l", C1);
        BillList loans = v.getControl("ic_loanbilllistap");
        loans.clickRow(0);
        // The second entry of LB-1 is current, so the card receives that entry's id along with the
        // loan id.
        v.getModel().setEntryCurrentRowIndex("ic_interestcal", 1);
        v.invokeOperation("viewinterestcal");
        FormShowParameter card = v.lastShownForm();
        assertEquals("cfm_intcaldetailcard", card.getFormId());
        assertEquals(LB1, (Object) card.getCustomParam("loanBillId"));
        assertEquals(3000000302L, (Object) card.getCustomParam("interestEntryId"));
        assertTrue(Host.openShown(v).screen().contains("interestEntryId=3000000302"));

        // LB-2 has issofrrate set, so the SOFR card opens in place of the detail card.
        loans.clickRow(1);
        v.invokeOperation("viewinterestcal");
        assertEquals("cfm_intcaldetailsofrcard", Host.openShown(v).getFormId());
        // LB-7 has a hand-made plan, so no third form opens and an error notice appears instead.
        loans.clickRow(2);
        v.invokeOperation("viewinterestcal");
        assertEquals(2, v.getShownForms().size());
        assertTrue(v.getNotifications().get(0).startsWith("error"));
    }

    @Test
    void interestLinksOpenTheInterestBillItsLoanAndItsPayment() {
        // Links a payment to IB-1, so the interest list's payee link can open it.
        link("cas_paybill", 3000000601L, "cfm_interestbill", 3000000401L);
        FormView v = Host.open("cfm_loancontract_bl_l", C1);
        BillList interests = v.getControl("interestbilllistap");
        interests.clickHyperlink("billno", 0);
        assertBill(v, "cfm_interestbill_b", 3000000401L);
        interests.clickHyperlink("loanbillno", 0);
        assertBill(v, "cfm_loanbill_b_l", LB1);
        interests.clickHyperlink("payeebillno", 0);
        assertBill(v, "cas_paybill", 3000000601L);
        ((BillList) v.getControl("ic_loanbilllistap")).clickHyperlink("ic_billno", 1);
        assertBill(v, "cfm_loanbill_b_l", LB2);
    }
}

/*
 * Checks the init bill edit form in its bank, ec, investment and bond variants, which are opened
 * new or as stored bill 5 from an in-memory Store. Per form the tests cover default values and
 * combo items, required fields, lookup filters, and how terms and dates, floating rates, parties
 * and accounts, and loan-row values follow one another. They also cover guarantee rows brought by
 * a credit limit, repayment-plan generation and row locking, loan-row captions, and imported data.
 * Stored bill 5 has one loan row with two repayment plan rows, the first marked by its
 * repaymentdesc text, plus an empty second loan row.
 */
package kd.tmc.cfm.formplugin.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

class InitBillEditTest {

    @BeforeEach
    void load() {
        Store.clear();
        // Contract 93 belongs to org 200, contract 92 is priced in currency 2 with a 0.14 rate
        // against currency 1, and reference rate 7 quotes 3.45; the guarantee, rate and import
        // tests depend on these values.
        Store.loadJson("{\"bos_org\": [{\"id\": 100, \"basecurrency\": 1}, {\"id\": 200}], \"bd_currency\": [{\"id\": 1}, {\"id\": 2}],"
                + "\"bd_finorginfo\": [{\"id\": 300, \"name\": \"Bank A\"}],"
                + "\"md_referrate\": [{\"id\": 7, \"number\": \"LPR1Y\", \"currency\": 1, \"quotes\": [{\"quotedate\": \"2026-01-01\", \"rate\": 3.45}]}],"
                + "\"bd_accountbanks\": [{\"id\": 50, \"company\": 100, \"openorg\": 100, \"bank\": 300}, {\"id\": 51, \"company\": 200, \"openorg\": 200}],"
                + "\"gm_guaranteevarieties\": [{\"id\": 81, \"creditguarantee\": true}],"
                + "\"gm_guaranteecontract\": [{\"id\": 91, \"amount\": 5000, \"currency\": 1, \"guaranteevarieties\": 81, \"org\": 100},"
                + " {\"id\": 92, \"amount\": 800, \"currency\": 2, \"org\": 100}, {\"id\": 93, \"org\": 200}],"
                + "\"bd_exrate\": [{\"orgcur\": 1, \"cur\": 2, \"excval\": 0.14, \"effdate\": \"2026-01-01\"}],"
                + "\"cdm_creditlimit\": [{\"id\": 70}],"
                + "\"gm_guaranteeuse\": [{\"gsrcbillid\": 70, \"gcontract\": 91, \"gratio\": 60, \"gcomment\": \"c1\"},"
                + " {\"gsrcbillid\": 70, \"gcontract\": 92, \"gratio\": 40}, {\"gsrcbillid\": 70, \"gcontract\": 93, \"gratio\": 10}],"
                + "\"cfm_initbill\": [{\"id\": 5, \"org\": 100, \"currency\": 1, \"loantype\": \"loan\", \"interesttype\": \"agree\", \"loanentry\": [{\"loaddate\": \"2026-02-01\","
                + " \"repaydate\": \"2026-06-01\", \"repaysubentry\": [{\"exrepaymentdate\": \"2026-06-01\", \"repaymentdesc\": \"已还款\"}, {\"exrepaymentdate\": \"2026-12-01\"}]}, {}]}]}");
    }

    private static Date date(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    private static Object id(Object value) {
        // Base-data fields hold DynamicObjects while plain values pass through unchanged, so ids
        // and nulls can be compared the same way.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean mustInput(FormView v, String key) {
        return ((FieldEdit) v.getControl(key)).isMustInput();
    }

    private static ListShowParameter lookup(FormView v, String key) {
        // Always opens the lookup for row 0 by click; null means it was refused.
        return ((BasedataEdit) v.getControl(key)).openLookup(0, "click");
    }

    @Test
    void newBillsTakeTheDefaultsOfTheirFormAndBusinessType() {
        FormView bank = Host.open("cfm_initbill_b");
        // A new bank bill defaults to datasource cfm, loantype loan, creditortype bank and
        // currency 1.
        assertEquals("cfm/loan/bank/1", bank.getModel().getValue("datasource") + "/" + bank.getModel().getValue("loantype") + "/"
                + bank.getModel().getValue("creditortype") + "/" + id(bank.getModel().getValue("currency")));
        assertEquals("[loan, sl]", ((ComboEdit) bank.getControl("loantype")).getComboItems().toString());
        assertEquals("[bank, finorg, settlecenter]", ((ComboEdit) bank.getControl("creditortype")).getComboItems().toString());
        assertTrue(mustInput(bank, "repaymentway") && !mustInput(bank, "loaneracctbank"));

        FormView ec = Host.open("cfm_initbill_e");
        assertEquals("ec/innerunit", ec.getModel().getValue("loantype") + "/" + ec.getModel().getValue("creditortype"));
        assertTrue(mustInput(ec, "loaneracctbank"));
        // The ec form shows loantype "ec" even for stored bill 5, whose loantype is "loan".
        assertEquals("ec", Host.open("cfm_initbill_e", 5L).getModel().getValue("loantype"));

        FormView invest = Host.open("cim_invest_initbill");
        assertEquals("invest/ec/custom", invest.getModel().getValue("datasource") + "/" + invest.getModel().getValue("loantype") + "/"
                + invest.getModel().getValue("debtortype"));
        FormView bond = Host.open("cfm_initbill_bond");
        assertEquals("bond/bond/fixedratebond/fixed", bond.getModel().getValue("datasource") + "/" + bond.getModel().getValue("loantype")
                + "/" + bond.getModel().getValue("bondtype") + "/" + bond.getModel().getValue("interesttype"));
        assertTrue(!mustInput(bond, "repaymentway"));
        // Copying bill 5, whose interesttype is "agree", gives "fixed" on the copy.
        assertEquals("fixed", Host.openCopy("cfm_initbill_b", 5L).getModel().getValue("interesttype"));
    }

    @Test
    void aFormOfBankAndEcTypesKeepsTheStoredBankLoanTypeOfItsBankOnlyCombo() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cfm_initbill_b");
        p.setPkId(5L);
        p.setStatus(OperationStatus.EDIT);
        // The biztype parameter lists ec types as well, but the bank form still offers only loan
        // and sl and keeps the stored "loan".
        p.setCustomParam("biztype", "loan,sl,ec,entrust");
        FormView v = Host.open(p, null);
        assertEquals("[loan, sl]", ((ComboEdit) v.getControl("loantype")).getComboItems().toString());
        assertEquals("loan", v.getModel().getValue("loantype"));
    }

    @Test
    void lookupsNeedTheirKeyFieldsAndShowTheAccountsRatesAndProductsThatFit() {
        FormView v = Host.open("cfm_initbill_b");
        v.getModel().setValue("currency", null);
        // Without a currency the account lookup is refused with a tip asking for the currency
        // first.
        assertNull(lookup(v, "accountbank"));
        assertEquals("tip: 请先选择币别。", v.getNotifications().get(0));
        v.getModel().setValue("currency", 1L);
        // The borrower's accounts are limited to org 100, normal status and any classify other
        // than I; for a settlement-centre creditor the lender accounts are limited to the credit
        // org and classify I.
        assertEquals("[(openorg = 100 and (acctstatus = normal) and (acctclassify != I))]", lookup(v, "accountbank").getListFilterParameter().getQFilters().toString());
        v.getModel().setValue("creditortype", "settlecenter");
        v.getModel().setValue("creditorg", 200L);
        assertEquals("[(openorg = 200 and (acctstatus = normal) and (acctclassify = I))]", lookup(v, "loaneracctbank").getListFilterParameter().getQFilters().toString());
        assertEquals("[(currency = 1)]", lookup(v, "referencerate").getListFilterParameter().getQFilters().toString());
        assertEquals("[(finsource != bond)]", lookup(v, "finproduct").getListFilterParameter().getQFilters().toString());
        v.getModel().setValue("loantype", null);
        // A null loantype makes the product lookup refuse to open.
        assertNull(lookup(v, "finproduct"));
    }

    @Test
    void termsAndDatesOfTheHeaderAndLoanRowsFollowEachOther() {
        FormView v = Host.open("cfm_initbill_b");
        IDataModel m = v.getModel();
        m.setValue("startdate", date("2026-03-01"));
        m.setValue("term", "1y2m");
        // The end date is the start plus the term: 1y2m is 14 months later.
        assertEquals(date("2027-05-01"), m.getValue("enddate"));
        m.setValue("enddate", date("2026-09-16"));
        // Setting the end date works the term out backwards as months plus leftover days.
        assertEquals("6m15d", m.getValue("term"));
        // A malformed term and an end date before the start are both rejected: the previous values
        // stay and one notification is added for each.
        v.postBack("term", "1x");
        v.postBack("enddate", "2026-01-01");
        assertEquals("6m15d/" + date("2026-09-16"), m.getValue("term") + "/" + m.getValue("enddate"));
        assertEquals(2, v.getNotifications().size());

        m.setValue("settleintmode", "ykx");
        v.invokeOperation("newentry");
        m.setValue("startinstdate", date("2026-04-01"), 0);
        // The row's term runs from its start date to the header end date, and its receive date
        // defaults to the header start.
        assertEquals("5m15d/" + date("2026-03-01"), m.getValue("loanterm", 0) + "/" + m.getValue("receivedate", 0));
        m.setValue("loanterm", "1y", 0);
        // A term of 1y puts expiredate one year after the row start and endinstdate one day
        // earlier.
        assertEquals(date("2027-04-01") + "/" + date("2027-03-31"), m.getValue("expiredate", 0) + "/" + m.getValue("endinstdate", 0));
    }

    @Test
    void floatingRateComesFromTheQuoteAndTheRepaymentWayDecidesSettlementAndPlans() {
        FormView v = Host.open("cfm_initbill_b");
        IDataModel m = v.getModel();
        m.setValue("startdate", date("2026-03-01"));
        m.setValue("interesttype", "float");
        m.setValue("referencerate", 7L);
        m.setValue("ratefloatpoint", new BigDecimal(50));
        m.setValue("ratesign", "-");
        // Quote 3.45 minus 50 points of 0.01% each: 3.45 - 0.50 = 2.95, kept at six decimals.
        assertEquals(new BigDecimal("2.950000"), m.getValue("interestrate"));
        assertTrue(mustInput(v, "referencerate") && !mustInput(v, "interestrate"));

        m.setValue("repaymentway", "bqhbdqhx");
        // Each repayment way sets the interest settle mode and decides whether the interest plan
        // or the stage plan is required.
        assertEquals("gdpljx", m.getValue("settleintmode"));
        assertTrue(mustInput(v, "interestsettledplan") && !mustInput(v, "stageplan"));
        m.setValue("repaymentway", "debx");
        assertEquals("lsbq", m.getValue("settleintmode"));
        assertTrue(!mustInput(v, "interestsettledplan") && mustInput(v, "stageplan"));

        m.setValue("repaymentway", "dqhbdqhx");
        m.setValue("interesttype", "fixed");
        m.setValue("interestrate", BigDecimal.ZERO);
        // With a fixed rate of zero the way list narrows to three items, and the chosen way, now
        // missing from it, becomes the first of them.
        assertEquals("[bqhblsbq, dqhblsbq, zdyhk]", ((ComboEdit) v.getControl("repaymentway")).getComboItems().toString());
        assertEquals("bqhblsbq", m.getValue("repaymentway"));
    }

    @Test
    void loanTypePartiesAndAccountsKeepTheirLinkedFields() {
        FormView v = Host.open("cfm_initbill_e");
        IDataModel m = v.getModel();
        m.setValue("loantype", "entrust");
        // In the ec form, entrust marks the bill as a client loan, makes clientorg required and
        // makes the lender account optional.
        assertEquals("1", m.getValue("isclientloan"));
        assertTrue(mustInput(v, "clientorg") && !mustInput(v, "loaneracctbank"));
        m.setValue("creditor", 200L);
        // While the creditor type is still the default innerunit, the creditor is copied into
        // creditorg; after switching to custom, a new creditor clears it.
        assertEquals(200L, id(m.getValue("creditorg")));
        m.setValue("creditortype", "custom");
        m.setValue("creditor", 300L);
        assertNull(m.getValue("creditorg"));

        FormView b = Host.open("cfm_initbill_b");
        b.getModel().setValue("accountbank", 50L);
        // Account 50 belongs to bank 300, so choosing it fills the creditor and the creditor's
        // name text.
        assertEquals("300/Bank A", b.getModel().getValue("creditor") + "/" + b.getModel().getValue("textcreditor"));
        b.invokeOperation("newentry");
        b.getModel().setValue("loadacctbank", 51L, 0);
        b.getModel().setValue("referencerate", 7L);
        // Switching to currency 2 clears the header reference rate, which is tied to currency 1,
        // and row 0's account 51.
        b.getModel().setValue("currency", 2L);
        assertNull(b.getModel().getValue("referencerate"));
        assertNull(b.getModel().getValue("loadacctbank", 0));

        FormView invest = Host.open("cim_invest_initbill");
        invest.getModel().setValue("accountbank", 50L);
        invest.getModel().setValue("debtor", 200L);
        // In the investment form the debtor becomes the org, and account 50 of company 100 is
        // cleared.
        assertEquals(200L, id(invest.getModel().getValue("org")));
        assertNull(invest.getModel().getValue("accountbank"));
    }

    @Test
    void newLoanRowsTakeTheHeaderAndExtensionFlagsReachEveryRow() {
        FormView v = Host.open("cfm_initbill_b");
        IDataModel m = v.getModel();
        m.setValue("startdate", date("2026-03-01"));
        m.setValue("enddate", date("2027-03-01"));
        m.setValue("amount", new BigDecimal(1000));
        m.setValue("drawway", "once");
        m.setValue("interestrate", new BigDecimal("3.1"));
        m.setValue("accountbank", 50L);
        v.invokeOperation("newentry");
        DynamicObject row = m.getEntryRowEntity("loanentry", 0);
        // A new loan row copies the header start, amount (draw way "once"), end date, rate and
        // account.
        assertEquals(date("2026-03-01") + "/1000/" + date("2027-03-01") + "/3.1/50", row.get("loaddate") + "/" + row.get("drawamount") + "/"
                + row.get("expiredate") + "/" + row.get("loanrate") + "/" + id(row.get("loadacctbank")));
        v.invokeOperation("newsentry");
        // A new plan row repays the whole drawn amount on the row's expiry date.
        assertEquals(date("2027-03-01") + "/1000", m.getValue("exrepaymentdate", 0) + "/" + m.getValue("exdrawamount", 0));

        m.setValue("renewalexpiredate", date("2028-03-01"));
        m.setValue("isextend", true);
        assertEquals(date("2028-03-01"), m.getValue("loanexpiredate", 0));
        m.setValue("isloanextend", false, 0);
        // Unticking a row's own extension flag clears that row's extended expiry, even though the
        // header flag is still set.
        assertNull(m.getValue("loanexpiredate", 0));
        m.setValue("islimitclause", true);
        m.setValue("limitclauseexplain", "no dividends");
        m.setValue("islimitclause", false);
        // Unticking the clause flag empties its explanation to "", not null.
        assertEquals("", m.getValue("limitclauseexplain"));
    }

    @Test
    void loanRowCreditLimitBringsTheGuaranteesOfTheOrgAndAnAmountChangeDropsThem() {
        FormView v = Host.open("cfm_initbill_b");
        IDataModel m = v.getModel();
        v.invokeOperation("newentry");
        m.setValue("drawamount", new BigDecimal(1000), 0);
        m.setValue("creditlimit", 70L, 0);
        // Of limit 70's three guarantee uses, contract 93 belongs to org 200 and is left out, so
        // two rows remain.
        assertEquals(2, m.getEntryEntity("gmsubentry").size());
        DynamicObject first = m.getEntryEntity("gmsubentry").get(0);
        DynamicObject last = m.getEntryEntity("gmsubentry").get(1);
        // 60% of 1000 gives 600; contract 91 carries the credit-guarantee flag from variety 81 and
        // the use's comment.
        assertEquals("91/600.0/true/c1", id(first.get("gcontract")) + "/" + first.get("gamount") + "/" + first.get("gcreditguarantee") + "/" + first.get("gcomment"));
        // 40% of 1000 gives 400; contract 92 is in currency 2, so the row carries the 0.14 rate
        // from currency 1.
        assertEquals("92/400.0/0.14/2", id(last.get("gcontract")) + "/" + last.get("gamount") + "/" + last.get("gexchrate") + "/" + id(last.get("gcontractcurrency")));

        m.setValue("drawamount", new BigDecimal(900), 0);
        // Changing the drawn amount clears the row's limit and every guarantee row it brought.
        assertNull(m.getValue("creditlimit", 0));
        assertEquals(0, m.getEntryEntity("gmsubentry").size());
    }

    @Test
    void repaymentPlanIsGeneratedForTheCurrentRowAndPaidPlanRowsStayLocked() {
        FormView empty = Host.open("cfm_initbill_b");
        empty.invokeOperation("beforegenrepayplan");
        // With no loan row to act on, generating a plan stops with an error.
        assertEquals("error: 必须选择一行提款/放款/发行信息。", empty.getNotifications().get(0));

        FormView v = Host.open("cfm_initbill_b", 5L);
        // The plan row marked by its repaymentdesc is disabled, while the other row has no enable
        // state set at all.
        assertEquals(Boolean.FALSE, v.getEnable("exrepaymentdate#0"));
        assertNull(v.getEnable("exrepaymentdate#1"));
        v.getModel().deleteEntryRow("repaysubentry", 0);
        assertEquals("tip: 已还款的还款计划不能删除。", v.getNotifications().get(0));
        v.getModel().deleteEntryRow("repaysubentry", 1);
        assertEquals(1, v.getModel().getEntryRowCount("repaysubentry"));

        v.invokeOperation("beforegenrepayplan");
        // Generating over existing plan rows asks for confirmation with custom value "1", and
        // answering Yes clears the pending confirmation.
        assertEquals("1", v.getConfirms().get(0).customValue);
        v.answer(MessageBoxResult.Yes);
        assertTrue(v.getConfirms().isEmpty());
    }

    @Test
    void loanRowPanelsShowTheCaptionOfTheClickedRow() {
        FormView v = Host.open("cfm_initbill_b", 5L);
        // The caption is the row's loan date followed by a fixed suffix, so row 1, which has no
        // date, shows only the suffix.
        assertEquals("2026-02-01放款", ((Label) v.getControl("gc_summary")).getText());
        ((EntryGrid) v.getControl("loanentry")).clickRow(1);
        assertEquals("放款", ((Label) v.getControl("rp_summary")).getText());

        FormView bond = Host.open("cfm_initbill_bond");
        // The bond form hides the fs_rp panel and shows fs_uw, whose caption uses the bond's own
        // suffix.
        assertEquals(Boolean.FALSE, bond.getVisible("fs_rp"));
        bond.invokeOperation("newentry");
        bond.getModel().setValue("loaddate", date("2026-05-01"), 0);
        assertEquals("2026-05-01发行", ((Label) bond.getControl("uw_summary")).getText());
        assertEquals(Boolean.TRUE, bond.getVisible("fs_uw"));
    }

    @Test
    void importedBillGetsItsTermsAndCompletedGuaranteeRows() {
        FormView v = Host.open("cfm_initbill_b");
        v.importData(Map.of("org", 100, "currency", 1, "loantype", "loan", "startdate", "2026-01-01", "enddate", "2027-07-01",
                "loanentry", List.of(Map.of("startinstdate", "2026-01-01", "expiredate", "2026-07-01", "drawamount", 1000, "creditlimit", 70,
                        "gmsubentry", List.of(Map.of("gcontract", 92, "gamount", 250), Map.of("gcontract", 92, "gratio", 10))))));
        IDataModel m = v.getModel();
        // Import works out both terms from the imported dates: 1y6m for the header and 6m for the
        // loan row.
        assertEquals("1y6m/6m", m.getValue("term") + "/" + m.getValue("loanterm", 0));
        // The two imported guarantee rows for contract 92 are completed and the list grows to four
        // rows. One row's ratio comes from its amount (250 of 1000 is 25%), and the other's amount
        // from its ratio (10% of 1000 is 100), along with contract 92's amount, currency and
        // exchange rate.
        assertEquals(4, m.getEntryRowCount("gmsubentry"));
        assertEquals(0, new BigDecimal(25).compareTo((BigDecimal) m.getValue("gratio", 0)));
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) m.getValue("gamount", 1)));
        assertEquals("800/2/0.14", m.getValue("gcontractamount", 1) + "/" + id(m.getValue("gcontractcurrency", 1)) + "/" + m.getValue("gexchrate", 1));
    }
}

/*
 * Covers the financing-scheme side of the loan application. Scheme cards live in entry "entry",
 * their cost rows are the "e_" fields under each card, and the scheme list lives in "entrys".
 * Values read with two indexes take a row and then its parent card row. SCHEMES and apply build
 * stored bills whose list row 1 always points at scheme 12. schemeBill instead opens a new bill
 * and turns schemes on. The tests then check numbering, rate and cost sums, validation, selection
 * and the switch between card view and list view across save, submit and unsubmit.
 */
package kd.tmc.cfm.formplugin.apply;

import static kd.tmc.cfm.formplugin.apply.ApplyData.dec;
import static kd.tmc.cfm.formplugin.apply.ApplyData.lookup;
import static kd.tmc.cfm.formplugin.apply.LoanApplyEditPluginTest.items;
import static kd.tmc.cfm.formplugin.apply.LoanApplyEditPluginTest.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class LoanApplySchemeEditPluginTest {

    /**
     * Scheme 11 is fixed at 4.2 with a bank creditor and a single interest row. Scheme 12 is
     * floating with a creditor of type other, a cost row for item 80 at rate 0, and an interest
     * row at 3.9. Both belong to loan apply 1.
     */
    private static final String SCHEMES = "\"cfm_financingscheme\": ["
            + "{\"id\": 11, \"number\": \"FS1\", \"name\": \"方案一\", \"currency\": 1, \"amount\": 500000, \"interesttype\": \"fixed\","
            + " \"interestrate\": 4.2, \"finproduct\": 60, \"creditortype\": \"bank\", \"creditor\": 300, \"textcreditor\": \"工商银行\","
            + " \"fintype\": \"loan\", \"startdate\": \"2024-01-01\", \"enddate\": \"2025-01-01\", \"loanapply\": 1,"
            + " \"entry\": [{\"e_interestrate\": 4.2, \"e_costamt\": 21000, \"e_textcost\": \"利息\"}]},"
            + "{\"id\": 12, \"number\": \"FS2\", \"name\": \"方案二\", \"currency\": 1, \"amount\": 800000, \"interesttype\": \"float\","
            + " \"finproduct\": 60, \"creditortype\": \"other\", \"textcreditor\": \"某公司\", \"fintype\": \"ec\", \"loanapply\": 1,"
            + " \"entry\": [{\"e_cost\": 80, \"e_interestrate\": 0}, {\"e_interestrate\": 3.9, \"e_textcost\": \"利息\"}]}]";

    /**
     * Builds the store JSON for loan apply 1 in the given status, with entrys holding firstRow
     * followed by a row for scheme 12. The text ends in "]}]}", which one test replaces to append
     * a credit limit.
     */
    private static String apply(String status, String firstRow) {
        return "{" + SCHEMES + ", \"cfm_loan_apply\": [{\"id\": 1, \"billstatus\": \"" + status + "\", \"company\": 100,"
                + " \"currency\": 1, \"amount\": 500000, \"isneedscheme\": true, \"entrys\": [" + firstRow + ", {\"e_scheme\": 12}]}]}";
    }

    /**
     * The amount is set before isneedscheme, so the card created when schemes turn on takes
     * 1000000.00.
     */
    private static FormView schemeBill(String moreData) {
        FormView v = ApplyData.open(moreData);
        v.getModel().setValue("amount", dec("1000000.00"));
        v.getModel().setValue("isneedscheme", true);
        return v;
    }

    @Test
    void aNewCardIsNumberedByTheCodeRuleAndTakesTheAmount() {
        // A code rule with prefix FS numbers the first card FS0001, and the next new entry gets
        // FS0002.
        FormView v = schemeBill("{\"bos_coderule\": [{\"bizobject\": \"cfm_financingscheme\", \"prefix\": \"FS\"}]}");
        IDataModel m = v.getModel();
        assertEquals("FS0001", m.getValue("s_number", 0, 0));
        assertEquals("FS0001", m.getValue("c_number", 0));
        // The first card copies the bill amount and currency, and its first cost row starts as the
        // interest row.
        assertEquals(dec("1000000.00"), m.getValue("s_amount", 0, 0));
        assertEquals(1L, pk(m.getValue("c_currency", 0)));
        assertEquals("利息", m.getValue("e_textcost", 0, 0));
        assertEquals(true, v.getVisible("scheinfo"));
        // The card number and the interest row's cost amount are read-only; the "#0" suffix
        // addresses row 0.
        assertEquals(false, v.getEnable("s_number#0"));
        assertEquals(false, v.getEnable("e_costamt#0"));

        v.invokeOperation("newentry");
        assertEquals("FS0002", m.getValue("c_number", 1));
        ((EntryGrid) v.getControl("entry")).clickRow(0);
        // After clicking card 0, its creditor type combo holds these three items.
        assertEquals("[innerunit, custom, other]", items(v, "s_creditortype"));
    }

    @Test
    void cardRateCostAndTermFollowItsDates() {
        IDataModel m = schemeBill(null).getModel();
        m.setValue("s_startdate", "2024-01-01", 0, 0);
        m.setValue("s_enddate", "2024-04-01", 0, 0);
        m.setValue("s_interesttype", "float", 0, 0);
        m.setValue("s_referrate", 50L, 0, 0);
        m.setValue("s_ratefloatpoint", dec("40"), 0, 0);
        // The span from 2024-01-01 to 2024-04-01 gives term "3m" and 91 days, since 2024 is a leap
        // year. The cost 9731.94 equals 1000000 × 3.85% × 91 / 360, and it appears both on the
        // interest row and as the card's comprehensive cost.
        assertEquals("3m", m.getValue("s_term", 0, 0));
        assertEquals(dec("3.850000"), m.getValue("s_interestrate", 0, 0));
        assertEquals(dec("3.850000"), m.getValue("e_interestrate", 0, 0));
        assertEquals(dec("9731.94"), m.getValue("e_costamt", 0, 0));
        assertEquals(dec("9731.94"), m.getValue("s_compcost", 0, 0));
        // With only the interest row, the comprehensive cost rate equals the card rate to two
        // places, and the card's c_compcostrate shows the same value.
        assertEquals(dec("3.85"), m.getValue("s_compcostrate", 0, 0));
        assertEquals(dec("3.85"), m.getValue("c_compcostrate", 0));
        // Setting and then clearing the cycle sign gives back "M", as on the header.
        m.setValue("s_ratecyclesign", "Q", 0, 0);
        m.setValue("s_ratecyclesign", null, 0, 0);
        assertEquals("M", m.getValue("s_ratecyclesign", 0, 0));
    }

    @Test
    void aReferenceRateWithoutDatesZeroesTheCardRateNotTheHeaderRate() {
        IDataModel m = schemeBill(null).getModel();
        m.setValue("interestrate", dec("4.35"));
        m.setValue("s_interestrate", dec("4.35"), 0, 0);
        m.setValue("s_referrate", 50L, 0, 0);
        // A reference rate picked before the card has dates zeroes the card rate, while the header
        // rate 4.35 is untouched.
        assertTrue(ApplyData.isZero(m.getValue("s_interestrate", 0, 0)));
        assertEquals(dec("4.35"), m.getValue("interestrate"));
    }

    @Test
    void postBackRefusesABadTermAMismatchedCreditorTypeAndAnEarlyEnd() {
        FormView v = schemeBill(null);
        IDataModel m = v.getModel();
        m.setValue("s_startdate", "2024-01-01", 0, 0);
        m.setValue("s_fintype", "loan", 0, 0);
        // postBack sends raw client input, so the checks run as they would for a user. Each bad
        // value posts one notification, in order, and the field is emptied rather than keeping the
        // bad input.
        v.postBack("s_term", "abc");
        v.postBack("s_creditortype", "innerunit");
        v.postBack("s_enddate", "2023-12-01");
        assertEquals("[tip: 期限格式不正确，请按“1y2m3d”的格式录入。, error: 请选择与融资业务分类对应的债权人类型。,"
                + " error: 预计结束日期必须大于预计开始日。]", v.getNotifications().toString());
        // The refused term and creditor type become empty strings, while the refused end date
        // becomes null.
        assertEquals("", m.getValue("s_term", 0, 0));
        assertEquals("", m.getValue("s_creditortype", 0, 0));
        assertNull(m.getValue("s_enddate", 0, 0));
    }

    @Test
    void finTypeCreditorTypeAndSettlementProductKeepEachOtherRight() {
        FormView v = schemeBill(null);
        IDataModel m = v.getModel();
        m.setValue("s_fintype", "loan", 0, 0);
        m.setValue("s_creditortype", "bank", 0, 0);
        // Changing fin type from loan to ec drops the bank creditor type and narrows the combo to
        // these three items.
        m.setValue("s_fintype", "ec", 0, 0);
        assertEquals(null, m.getValue("s_creditortype", 0, 0));
        assertEquals("[innerunit, custom, other]", items(v, "s_creditortype"));

        m.setValue("s_fintype", "loan", 0, 0);
        m.setValue("s_finproduct", 60L, 0, 0);
        // Choosing the settlement centre clears product 60.
        m.setValue("s_creditortype", "settlecenter", 0, 0);
        assertNull(m.getValue("s_finproduct", 0, 0));
        m.setValue("s_creditor", 301L, 0, 0);
        // On a card, the product filter for creditor 301 is id 61 and business type ifm, without
        // the header's non-bond clause. The reference-rate lookup is filtered by currency 1.
        assertEquals("[(id in [61]), (biztype = ifm)]", lookup(v, "s_finproduct", 0).getListFilterParameter().getQFilters().toString());
        assertEquals("[(currency in 1)]", lookup(v, "s_referrate", 0).getListFilterParameter().getQFilters().toString());
        // Product 61 fills the card with a floating rate, sign "-" and reference type 50.
        m.setValue("s_finproduct", 61L, 0, 0);
        assertEquals("float", m.getValue("s_interesttype", 0, 0));
        assertEquals("-", m.getValue("s_ratesign", 0, 0));
        assertEquals(50L, pk(m.getValue("s_referrate", 0, 0)));
    }

    @Test
    void guaranteeAllDropsNoneAndNoneStandsAlone() {
        FormView v = schemeBill(null);
        IDataModel m = v.getModel();
        // The same selection gives different results depending on the prior value. From the
        // initial value it drops "7". From ",2,4,5,6," where "7" is the new tick, only "7"
        // remains, so "7" never sits with the others.
        m.setValue("s_guaranteeway", ",2,4,5,6,7,", 0, 0);
        assertEquals(",2,4,5,6,", m.getValue("s_guaranteeway", 0, 0));
        m.setValue("s_guaranteeway", ",2,4,5,6,7,", 0, 0);
        assertEquals("7", m.getValue("s_guaranteeway", 0, 0));
        m.setValue("s_guaranteeway", ",2,", 0, 0);
        // Choosing "2" alone still leaves all five guarantee items on offer.
        assertEquals("[2, 4, 5, 6, 7]", items(v, "s_guaranteeway"));
    }

    @Test
    void aPickedCostItemFillsTheCostRowAndTheInterestRowStays() {
        FormView v = schemeBill(null);
        IDataModel m = v.getModel();
        // Clicking the cost text opens a cfm_costitem list.
        v.click("e_textcost");
        assertEquals("cfm_costitem", ((kd.bos.list.ListShowParameter) v.lastShownForm()).getBillFormId());
        // A new cost row is added under card 0 before samplecost is set. The pick fills that row's
        // text and item and then empties samplecost.
        m.createNewEntryRow("c_entry");
        m.setValue("samplecost", 80L);
        assertEquals("手续费", m.getValue("e_textcost", 1, 0));
        assertEquals(80L, pk(m.getValue("e_cost", 1, 0)));
        assertNull(m.getValue("samplecost"));
        // Without dates, the interest row costs zero, so the comprehensive cost is the fee row's
        // 1000.00 alone.
        m.setValue("e_costamt", dec("1000.00"), 1, 0);
        assertEquals(dec("1000.00"), m.getValue("s_compcost", 0, 0));

        // Deleting row 0, the interest row, is refused with an error. Deleting the fee row brings
        // the total cost back to zero.
        m.deleteEntryRow("c_entry", 0);
        assertEquals("error: 利息行不允许删除。", v.getNotifications().get(0));
        m.deleteEntryRow("c_entry", 1);
        assertTrue(ApplyData.isZero(m.getValue("s_compcost", 0, 0)));
    }

    @Test
    void selectingASchemeCarriesItToTheHeaderAndItsRowPicksTheCreditLimit() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cfm_loan_apply");
        p.setPkId(1L);
        // selectscheme=true opens the saved bill in list view instead of card view.
        p.setCustomParam("selectscheme", "true");
        // The replace appends credit limit 70 of org 100, with 900000 available, after the loan
        // apply records.
        ApplyData.open(apply("B", "{\"e_scheme\": 11}") .replace("]}]}", "]}], \"cdm_creditlimit\": [{\"id\": 70,"
                + " \"org\": 100, \"fintype\": \"finorg\", \"finorg\": 300, \"currency\": 1, \"credittype\": 9, \"avaamt\": 900000}]}"));
        FormView v = Host.open(p, null);
        IDataModel m = v.getModel();
        assertEquals("listview", m.getValue("viewtype"));
        // Row 1's rate is 3.9 from scheme 12's interest row, not the 0 of its cost row.
        assertEquals(dec("3.9"), m.getValue("e_rate", 1));
        ((EntryGrid) v.getControl("entrys")).clickHyperlink("e_scheme", 1);
        // The scheme hyperlink opens scheme 12 for edit in a new main tab.
        assertEquals("BillShowParameter{pkId=12, status=EDIT, formId=cfm_financingscheme, showType=MainNewTabPage}",
                v.lastShownForm().toString());

        ((EntryGrid) v.getControl("entrys")).selectRows(0);
        // Ticking row 0 copies scheme 11's creditor text to the header and enables the credit
        // limit on that row only. The model is not marked changed.
        m.setValue("e_isselect", true, 0);
        assertEquals("工商银行", m.getValue("textcreditor"));
        assertEquals(true, v.getEnable("e_creditlimit#0"));
        assertEquals(false, v.getEnable("e_creditlimit#1"));
        assertFalse(m.getDataChanged());

        // The credit-limit lookup returns null here, so ApplyData.pick sets the value. The credit
        // amount 400000 equals the 900000 available less 500000.
        assertNull(lookup(v, "e_creditlimit", 0));
        ApplyData.pick(v, 70L);
        assertEquals(70L, pk(m.getValue("e_creditlimit", 0)));
        assertEquals(dec("400000"), m.getValue("creditamt"));
    }

    @Test
    void anAuditedBillEnablesTheCreditLimitOfItsSelectedScheme() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cfm_loan_apply");
        p.setPkId(1L);
        // In the audit-flow scene on an audited bill, credit limit and reason are enabled only on
        // the selected row. The header creditor type follows scheme 11's bank.
        p.setCustomParam("SCENE", "AUDITFLOW");
        ApplyData.open(apply("C", "{\"e_scheme\": 11, \"e_isselect\": true}"));
        FormView v = Host.open(p, null);
        assertEquals(true, v.getEnable("e_creditlimit#0"));
        assertEquals(true, v.getEnable("e_reson#0"));
        assertEquals(false, v.getEnable("e_creditlimit#1"));
        assertEquals("bank", v.getModel().getValue("creditortype"));
    }

    @Test
    void saveRefusesMissingRepeatedAndTakenSchemeNumbers() {
        // The new bill is loaded next to apply 1, whose scheme 11 already uses number FS1.
        FormView v = schemeBill(apply("A", "{\"e_scheme\": 11}"));
        IDataModel m = v.getModel();
        // The first save fails because the card number is empty.
        assertFalse(v.invokeOperation("save").isSuccess());
        m.setValue("s_number", "FS1", 0, 0);
        v.invokeOperation("newentry");
        // A second card with the same FS1 is refused as a duplicate within the bill. After that
        // card becomes FS3, FS1 is still refused because a stored scheme already has it.
        m.setValue("s_number", "FS1", 0, 1);
        assertFalse(v.invokeOperation("save").isSuccess());
        m.setValue("s_number", "FS3", 0, 1);
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals("[error: 请按要求填写“方案编码”。, error: 方案编码重复，请先修改。, error: 方案编码FS1已存在，请先修改。]",
                v.getNotifications().toString());
        // Renaming card 0 to FS4 lets the save through and leaves no pending change.
        m.setValue("s_number", "FS4", 0, 0);
        assertTrue(v.invokeOperation("save").isSuccess());
        assertFalse(m.getDataChanged());
    }

    @Test
    void submitShowsTheSchemeListAndUnsubmitRebuildsTheCards() {
        ApplyData.open(apply("A", "{\"e_scheme\": 11, \"e_isselect\": true}"));
        // Opening the saved bill in status A rebuilds cards from both schemes, with scheme 11
        // marked selected and its interest row carrying 21000. Building the cards does not count
        // as a change.
        FormView v = Host.open("cfm_loan_apply", 1L);
        IDataModel m = v.getModel();
        assertEquals("cardview", m.getValue("viewtype"));
        assertFalse(m.getDataChanged());
        assertEquals(2, m.getEntryRowCount("entry"));
        assertEquals("FS2", m.getValue("c_number", 1));
        assertEquals(true, m.getValue("selecttag", 0));
        assertEquals("当前选中方案：FS1", ((Label) v.getControl("selectcard")).getText());
        assertEquals("某公司", m.getValue("s_textcreditor", 0, 1));
        assertEquals(dec("21000"), m.getValue("e_costamt", 0, 0));

        // Submit switches to list view, fills the name and fin type from each scheme and locks the
        // selection checkbox.
        assertTrue(v.invokeOperation("submit").isSuccess());
        assertEquals("listview", m.getValue("viewtype"));
        assertEquals("方案二", m.getValue("e_schemename", 1));
        assertEquals("ec", m.getValue("e_loantype", 1));
        assertEquals(false, v.getEnable("e_isselect#0"));
        assertFalse(m.getDataChanged());

        // The cards are cleared by hand so the next assertions can show that unsubmit rebuilds
        // both from the stored schemes.
        m.getEntryEntity("entry").clear();
        assertTrue(v.invokeOperation("unsubmit").isSuccess());
        assertEquals("cardview", m.getValue("viewtype"));
        assertEquals(2, m.getEntryRowCount("entry"));
    }

    @Test
    void savingABillWithoutSchemesDropsItsCards() {
        FormView v = schemeBill(null);
        IDataModel m = v.getModel();
        // With schemes off, save removes every card, but the view type stays cardview.
        m.setValue("isneedscheme", false);
        assertTrue(v.invokeOperation("save").isSuccess());
        assertEquals(0, m.getEntryRowCount("entry"));
        assertEquals("cardview", m.getValue("viewtype"));
    }
}

/*
 * Exercises the loan contract edit forms, mainly cfm_loancontract_bl_l and cfm_loancontract_ic_l,
 * plus cfm_loancontract_bo and other forms opened on the same data. The tests cover opening
 * defaults, field linkage, lookup filters, term, date and rate arithmetic, pushed bills, save,
 * audit and import checks, and the latest-rate display. load() reseeds Store before every test
 * with audited contract C1 and the orgs, accounts, financing products, model 61 and reference-rate
 * quotes it uses. Tests add records with Store.loadJson before opening the form that must see
 * them. Fields are set in the order their linkage needs, since later values derive from earlier
 * ones.
 */
package kd.tmc.cfm.formplugin.contractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class ContractBaseEditTest {

    /**
     * Audited contract HT-001 from load().
     */
    static final long C1 = 3000000101L;

    @BeforeEach
    void load() {
        Store.clear();
        // Each account differs from 41 in one respect: 42 is frozen, 43 is an inner account, and
        // 44 is in currency 12. Reference rate 71 has two quotes, the later one 3.10. C1 floats on
        // it with sign + and 50 points.
        Store.loadJson("""
            {"bd_currency": [{"id": 11, "number": "CNY"}, {"id": 12, "number": "USD"}],
             "bos_org": [{"id": 1, "name": "总部", "basecurrency": 11}, {"id": 2, "name": "子公司"}],
             "bd_finorgtype": [{"id": 21, "type": "bank"}, {"id": 22, "type": "other"}],
             "bd_finorginfo": [{"id": 31, "name": "工商银行", "finorgtype": 21}, {"id": 32, "name": "担保公司", "finorgtype": 22}],
             "bd_accountbanks": [{"id": 41, "acctclassify": "A", "currency": [11], "openorg": 1, "bank": 31},
               {"id": 42, "acctstatus": "freeze", "acctclassify": "A", "currency": [11]},
               {"id": 43, "acctclassify": "I", "currency": [11]}, {"id": 44, "acctclassify": "A", "currency": [12]}],
             "cfm_financingvarieties": [{"id": 51, "finsource": "loan"}, {"id": 52, "finsource": "bond"}],
             "cfm_productfactory": [{"id": 61, "finproduct": 51, "biztype": "loan", "iscallint": true, "iscandefer": true,
               "ratetype": "float", "repaymentmode": "dqhbdqhx", "rateadjustmethod": "cycle", "rateresetdays": 2,
               "rateresetcycle": "M", "rateresetcycleday": 3, "basis": "Actual_360", "intcalmethod": "periodcallint",
               "settleintmode": "gdpljx", "currencyrule": "basecurrency", "iscreditlimit": true}],
             "md_referrate": [{"id": 71, "number": "LPR1Y", "currency": 11, "quotes": [{"quotedate": "2024-01-01", "rate": 3.45},
               {"quotedate": "2024-06-20", "rate": 3.10}]}, {"id": 72, "number": "SOFR", "currency": 12}],
             "cfm_loancontractbill": [{"id": 3000000101, "billno": "HT-001", "billstatus": "C", "contractstatus": "registered",
               "confirmstatus": "yetconfirm", "loantype": "loan", "org": 1, "currency": 11, "amount": 1000, "notdrawamount": 1000,
               "startdate": "2024-01-10", "enddate": "2025-01-10", "term": "1y", "interesttype": "float", "referencerate": 71,
               "ratesign": "+", "ratefloatpoint": 50, "startinterestrate": 3.95, "repaymentway": "bqhblsbq", "accountbank": 41}]}
            """);
    }

    static FormView open(String formId, String bizType) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        // biztype is a comma-separated list of loan types. The tests expect its first entry as the
        // default and the loantype combo narrowed to the list. With null, the form's own defaults
        // stay.
        if (bizType != null) {
            p.setCustomParam("biztype", bizType);
        }
        return Host.open(p, null);
    }

    static List<String> items(FormView v, String key) {
        List<ComboItem> items = ((ComboEdit) v.getControl(key)).getComboItems();
        return items.stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    static boolean must(FormView v, String key) {
        return ((FieldEdit) v.getControl(key)).isMustInput();
    }

    @Test
    void newContractDefaultsByBusinessType() {
        FormView bank = open("cfm_loancontract_bl_l", "loan,sl");
        assertEquals("loan", bank.getModel().getValue("loantype"));
        assertEquals("bank", bank.getModel().getValue("creditortype"));
        // "loan,sl" narrows loantype to exactly those two.
        assertEquals(List.of("loan", "sl"), items(bank, "loantype"));
        assertEquals(List.of("bank", "finorg", "settlecenter"), items(bank, "creditortype"));
        assertEquals("Actual_365", bank.getModel().getValue("basis"));
        assertTrue(must(bank, "interesttype") && must(bank, "repaymentway"));

        FormView inner = open("cfm_loancontract_ic_l", "ec,entrust");
        assertEquals("ec", inner.getModel().getValue("loantype"));
        assertEquals("innerunit", inner.getModel().getValue("creditortype"));
        // The ic form offers another creditor-type set and defaults to innerunit.
        assertEquals(List.of("innerunit", "custom", "other"), items(inner, "creditortype"));
    }

    static Object v(FormView v, String key) {
        return v.getModel().getValue(key);
    }

    static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    static String date(Object d) {
        // Null passes through, so a cleared date compares equal to null.
        return d == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    @Test
    void storedContractOpensWithLatestRateRequiredFieldsAndUnwrittenOffPrepaidInterest() {
        // Draw 201 of C1 has a prepayint interest bill of 30 with 10 written off, plus a
        // payinterst bill of 99.
        Store.loadJson("""
            {"cfm_loanbill": [{"id": 3000000201, "loancontractbill": 3000000101, "billstatus": "C"}],
             "cfm_interestbill": [{"sourcebillid": 3000000201, "instbillctg": "prepayint", "billstatus": "C",
               "actualinstamt": 30, "writeoffamt": 10}, {"sourcebillid": 3000000201, "instbillctg": "payinterst",
               "billstatus": "C", "actualinstamt": 99}]}
            """);
        FormView s = Host.open("cfm_loancontract_bl_l", C1);
        // 3.60 is reference 71's later quote 3.10 plus 50 points read as 0.50.
        assertEquals(0, dec("3.60").compareTo((BigDecimal) v(s, "latestrate")));
        // 20 = 30 - 10 from the prepayint bill; the payinterst bill is not counted.
        assertEquals(0, dec("20").compareTo((BigDecimal) v(s, "unwriteoffamt")));
        assertEquals(0, dec("1000").compareTo((BigDecimal) v(s, "loanamount")));
        // C1 is float, so reference rate, points and adjustment style are required and the start
        // rate is not.
        assertTrue(must(s, "referencerate") && must(s, "ratefloatpoint") && must(s, "rateadjuststyle"));
        assertFalse(must(s, "startinterestrate"));
        assertEquals("false", s.getPageCache().get("isDeleteEntry"));
    }

    @Test
    void auditedContractRebuildsItsGuaranteeRowsMergedPerGuaranteeContract() {
        // Draws 201, 202 and 203 of C1 have status C, B and A. The uses with gsrcbillid 91 belong
        // to their credit limit 91.
        Store.loadJson("""
            {"gm_guaranteevarieties": [{"id": 97, "creditguarantee": true}],
             "gm_guaranteecontract": [{"id": 95, "amount": 500, "currency": 11, "guaranteevarieties": 97}, {"id": 96, "amount": 80}],
             "cfm_loanbill": [{"id": 3000000201, "loancontractbill": 3000000101, "billstatus": "C", "creditlimit": 91},
               {"id": 3000000202, "loancontractbill": 3000000101, "billstatus": "B", "creditlimit": 91},
               {"id": 3000000203, "loancontractbill": 3000000101, "billstatus": "A", "creditlimit": 91}],
             "gm_guaranteeuse": [{"gsrcbillid": 91, "gcontract": 95}, {"gsrcbillid": 91, "gcontract": 96},
               {"gsrcbillid": 3000000201, "gcontract": 95, "gratio": 50, "gamount": 100, "gdebtbalance": 100, "createtime": "2024-01-01"},
               {"gsrcbillid": 3000000202, "gcontract": 95, "gratio": 30, "gamount": 60, "gdebtbalance": 60, "createtime": "2024-02-01"},
               {"gsrcbillid": 3000000203, "gcontract": 95, "gratio": 10, "gamount": 10, "createtime": "2024-03-01"},
               {"gsrcbillid": 3000000201, "gcontract": 96, "gratio": 0, "gamount": 0, "createtime": "2024-01-01"}]}
            """);
        FormView s = Host.open("cfm_loancontract_bl_l", C1);
        List<DynamicObject> rows = s.getModel().getEntryEntity("entry_gcontract");
        // One merged row per guarantee contract, 95 and 96.
        assertEquals(2, rows.size());
        DynamicObject merged = rows.stream().filter(r -> r.getLong("gcontract") == 95).findFirst().get();
        // 160 = 100 + 60 from the C and B draws; the A draw's 10 is left out. The ratio 40 equals
        // the mean of the counted 50 and 30.
        assertEquals(0, dec("160").compareTo(merged.getBigDecimal("gamount")));
        assertEquals(0, dec("40").compareTo(merged.getBigDecimal("gratio")));
        assertEquals("A", merged.getString("gstatus"));
        assertTrue(merged.getBoolean("gcreditguarantee"));
        // 500 is guarantee contract 95's own amount. The credit flag comes from its variety 97.
        assertEquals(0, dec("500").compareTo(merged.getBigDecimal("gcontractamount")));
        DynamicObject relieved = rows.stream().filter(r -> r.getLong("gcontract") == 96).findFirst().get();
        // 96's counted use has zero ratio and amount and shows status C.
        assertEquals("C", relieved.getString("gstatus"));
    }

    @Test
    void bankLoanOpenedFromWorkflowSwitchesToTheBankLoanForm() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cfm_loancontractbill");
        p.setPkId(C1);
        p.setStatus(OperationStatus.VIEW);
        p.setCustomParam("SOURCE", "WF");
        FormView wf = Host.open(p, null);
        // Opened from workflow (SOURCE WF) in VIEW, the generic form switches to
        // cfm_loancontract_bl_l in EDIT. Without SOURCE, the generic form is kept.
        assertEquals("cfm_loancontract_bl_l", wf.getFormId());
        assertEquals(OperationStatus.EDIT, wf.getFormShowParameter().getStatus());
        assertEquals("cfm_loancontractbill", Host.open("cfm_loancontractbill", C1).getFormId());
    }

    @Test
    void copyRestartsFromTodayWithTheModelsSettingsAndDropsPlansAndClosedAccounts() {
        // HT-002 uses model 61 and interest type agree, with frozen account 42, lender account 41
        // and one plan row.
        Store.loadJson("""
            {"cfm_loancontractbill": [{"id": 3000000102, "billno": "HT-002", "billstatus": "C", "loantype": "loan", "org": 1,
               "currency": 11, "productfactory": 61, "enddate": "2030-01-01", "interesttype": "agree",
               "startinterestrate": 4.2, "accountbank": 42, "loaneracctbank": 41,
               "drawdownplan_entry": [{"e_drawstate": "0", "e_plandrawamt": 100}]}]}
            """);
        FormView c = Host.openCopy("cfm_loancontract_bl_l", 3000000102L);
        // The copy is a new bill: id 0, status A, start today.
        assertEquals(0L, v(c, "id"));
        assertEquals("A", v(c, "billstatus"));
        assertEquals(date(new java.util.Date()), date(v(c, "startdate")));
        // The term is recomputed from today to the copied end date with the same DateUtils helper.
        assertEquals(kd.tmc.fbp.common.util.DateUtils.getDiff_ymd(new java.util.Date(), (java.util.Date) v(c, "enddate")), v(c, "term"));
        // Interest type, repayment way and settlement mode come from model 61, not from HT-002's
        // own values.
        assertEquals("float", v(c, "interesttype"));
        assertEquals("dqhbdqhx", v(c, "repaymentway"));
        assertEquals("gdpljx", v(c, "settleintmode"));
        assertEquals(0, c.getModel().getEntryRowCount("drawdownplan_entry"));
        // The frozen account 42 is dropped while lender account 41 is kept. Plan rows are not
        // copied.
        assertNull(v(c, "accountbank"));
        assertEquals(41L, ((DynamicObject) v(c, "loaneracctbank")).getLong("id"));
    }

    @Test
    void onlyAnEditedDraftAsksBeforeClosing() {
        FormView draft = open("cfm_loancontract_bl_l", "loan");
        draft.getModel().setValue("amount", 10);
        draft.userClose();
        // An edited new draft stays open after a user close, while the same edit on audited C1
        // closes at once.
        assertFalse(draft.isClosed());
        FormView audited = Host.open("cfm_loancontract_bl_l", C1);
        audited.getModel().setValue("amount", 10);
        audited.userClose();
        assertTrue(audited.isClosed());
    }

    @Test
    void typedTermsDatesAndResetDaysAreCheckedBeforeTheyReachTheForm() {
        FormView c = open("cfm_loancontract_bl_l", "loan");
        // postBack reports whether the typed value was accepted. 1x is not a valid term.
        assertTrue(c.postBack("startdate", "2024-01-10"));
        assertFalse(c.postBack("term", "1x"));
        assertTrue(c.postBack("term", "1y6m"));
        // 1y6m from the start gives an end date 18 months later.
        assertEquals("2025-07-10", date(v(c, "enddate")));
        assertFalse(c.postBack("enddate", "2024-01-09"));
        assertFalse(c.postBack("startdate", "2025-07-11"));
        // A refused end before the start, or start after the end, leaves the end set by the term.
        assertEquals("2025-07-10", date(v(c, "enddate")));
        assertFalse(c.postBack("rateresetdays", "400"));
        // 400 is clamped to 365 and -3 to 0, even though both postBacks report refusal.
        assertEquals(365, v(c, "rateresetdays"));
        assertFalse(c.postBack("rateresetdays", "-3"));
        assertEquals(0, v(c, "rateresetdays"));
        c.getModel().setValue("startintdate", "2024-02-01");
        // An expire date one day before the start-interest date is refused, and abc is not a term.
        assertFalse(c.postBack("expiredate", "2024-01-31"));
        assertFalse(c.postBack("syncterm", "abc"));
        // Seven refused postBacks leave five notifications, so not every refusal posts one.
        assertEquals(5, c.getNotifications().size());
    }

    @Test
    void sofrFirstRateFixingDateMustBeAWorkDayNotAfterTheStart() {
        // Calendar 81's one holiday is the Monday before the start used below.
        Store.loadJson("{\"bd_workcalendar\": [{\"id\": 81, \"holidays\": [{\"holiday\": \"2024-01-08\"}]}]}");
        FormView c = open("cfm_loancontract_bl_l", "loan");
        c.getModel().setValue("startdate", "2024-01-10");
        c.getModel().setValue("issofrrate", true);
        // SOFR requires the fixing date and calendar and locks the sign at +.
        assertTrue(must(c, "rateadjustdate") && must(c, "workcalendar"));
        assertEquals(Boolean.FALSE, c.getEnable("ratesign"));
        assertEquals("+", v(c, "ratesign"));
        // Adds calendar 81 to the multi-select field as an fbasedataid row.
        c.getModel().getDataEntity().getDynamicObjectCollection("workcalendar").addNew().set("fbasedataid", 81);
        assertFalse(c.postBack("rateadjustdate", "2024-01-11"));
        assertFalse(c.postBack("rateadjustdate", "2024-01-08"));
        assertFalse(c.postBack("rateadjustdate", "2024-01-06"));
        // A date after the start, the holiday and a Saturday are refused. The Friday five days
        // before the start is accepted, so rateresetdays counts 5 calendar days.
        assertTrue(c.postBack("rateadjustdate", "2024-01-05"));
        assertEquals(5, v(c, "rateresetdays"));
    }

    /** The rows the field's lookup lists, or null when it does not open. */
    static List<Object> lookup(FormView v, String key) {
        // openLookup returns null when the lookup is refused.
        return ((BasedataEdit) v.getControl(key)).openLookup(0, "click") == null ? null : ((ListView) Host.openShown(v)).getRows();
    }

    @Test
    void lookupsListOnlyWhatFitsTheContract() {
        FormView c = open("cfm_loancontract_ic_l", "ec");
        c.getModel().setValue("org", null);
        // On the ic form without an org, neither lookup opens.
        assertNull(lookup(c, "accountbank"));
        assertNull(lookup(c, "referencerate"));
        c.getModel().setValue("org", 1);
        c.getModel().setValue("currency", 11);
        c.getModel().setValue("loantype", "loan");
        // Org 1 with currency 11 leaves 41, since 42 is frozen, 43 is inner and 44 is in currency
        // 12.
        assertEquals(List.of(41L), lookup(c, "accountbank"));
        // 31 is the only finorg whose type is bank. 51 is the loan-sourced product, and 61 is its
        // model.
        assertEquals(List.of(31L), lookup(c, "clientorg"));
        assertEquals(List.of(51L), lookup(c, "finproduct"));
        assertEquals(List.of(61L), lookup(c, "productfactory"));
        c.getModel().setValue("startdate", "2024-01-10");
        // The reference list needs a start date and matches the currency, so 72 in currency 12 is
        // missing.
        assertEquals(List.of(71L), lookup(c, "referencerate"));
        c.getModel().setValue("creditortype", "settlecenter");
        // A settlecenter creditor switches to inner account 43.
        assertEquals(List.of(43L), lookup(c, "accountbank"));

        FormView bank = open("cfm_loancontract_bl_l", "loan");
        bank.getModel().setValue("currency", 11);
        // On the bl form with only a currency set, 44 in currency 12 is listed, while frozen 42
        // and inner 43 are not.
        assertEquals(List.of(41L, 44L), lookup(bank, "accountbank"));
        bank.getModel().setValue("loantype", "bond");
        // A bond loan type lists the bond-sourced product 52.
        assertEquals(List.of(52L), lookup(bank, "finproduct"));
    }

    @Test
    void loanTypeOrgAndBondTypeChangesClearWhatNoLongerFits() {
        FormView c = open("cfm_loancontract_ic_l", "ec,entrust");
        c.getModel().setValue("org", 1);
        c.getModel().setValue("productfactory", 61);
        c.getModel().setValue("accountbank", 41);
        c.getModel().setValue("loantype", "entrust");
        // Model 61 is a loan model, so entrust clears product and model and requires a client org.
        assertNull(v(c, "finproduct"));
        assertNull(v(c, "productfactory"));
        assertTrue(must(c, "clientorg"));
        c.getModel().setValue("org", 2);
        // Account 41 belongs to org 1, so moving to org 2 clears it.
        assertNull(v(c, "accountbank"));

        FormView bond = open("cfm_loancontract_bo", null);
        assertEquals("bond", v(bond, "loantype"));
        bond.getModel().setValue("issyncdraw", true);
        bond.getModel().setValue("bondtype", "floatratebond");
        // Bond type decides interest type: floatratebond gives float, and fixedratebond gives
        // fixed.
        assertEquals("float", v(bond, "interesttype"));
        bond.getModel().setValue("bondtype", "fixedratebond");
        assertEquals("fixed", v(bond, "interesttype"));
    }

    @Test
    void financingModelSetsTheContractsTermsAndDefaultCurrency() {
        FormView c = open("cfm_loancontract_bl_l", "loan");
        c.getModel().setValue("org", 1);
        // Model 61 fills the product and terms. rateadjustmethod maps to rateadjuststyle and
        // rateresetcycleday to rateadjustcycle. currencyrule basecurrency takes org 1's base
        // currency 11, which is why the org is set first.
        c.getModel().setValue("productfactory", 61);
        assertEquals(51L, ((DynamicObject) v(c, "finproduct")).getLong("id"));
        assertEquals("float", v(c, "interesttype"));
        assertEquals("dqhbdqhx", v(c, "repaymentway"));
        assertEquals("cycle", v(c, "rateadjuststyle"));
        assertEquals(2, v(c, "rateresetdays"));
        assertEquals(3, v(c, "rateadjustcycle"));
        assertEquals("periodcallint", v(c, "intcalmethod"));
        assertEquals("Actual_360", v(c, "basis"));
        assertEquals("gdpljx", v(c, "settleintmode"));
        assertEquals(11L, ((DynamicObject) v(c, "currency")).getLong("id"));
        assertTrue(must(c, "rateadjustcycletype") && must(c, "referencerate"));

        // Another product clears the model, while iscallint keeps the model's value.
        c.getModel().setValue("finproduct", 52);
        assertNull(v(c, "productfactory"));
        assertEquals(true, v(c, "iscallint"));
    }

    @Test
    void choosingTheModelsOwnProductKeepsTheModelAndAConfirmedContractTakesItsProduct() {
        Store.loadJson("{\"cfm_loancontractbill\": [{\"id\": 3000000103, \"loantype\": \"loan\", \"productfactory\": 61}]}");
        FormView c = Host.open("cfm_loancontract_bl_l", 3000000103L);
        // 51 is model 61's own product, so the model stays.
        c.getModel().setValue("finproduct", 51);
        assertEquals(61L, ((DynamicObject) v(c, "productfactory")).getLong("id"));

        BillShowParameter p = new BillShowParameter();
        p.setFormId("cfm_loancontract_bl_l");
        p.setPkId(3000000103L);
        // With the confirm parameter, the product is taken from the model and its lookup offers
        // that product only.
        p.setCustomParam("confirm", "true");
        FormView confirmed = Host.open(p, null);
        assertEquals(51L, ((DynamicObject) v(confirmed, "finproduct")).getLong("id"));
        assertEquals(List.of(51L), lookup(confirmed, "finproduct"));
    }

    @Test
    void interestTypeDecidesRequiredFieldsAndRepaymentWays() {
        FormView c = open("cfm_loancontract_bl_l", "loan");
        c.getModel().setValue("interesttype", "fixed");
        // Fixed interest requires the start rate and offers five repayment ways.
        assertTrue(must(c, "startinterestrate"));
        assertFalse(must(c, "referencerate"));
        assertEquals(List.of("bqhblsbq", "dqhblsbq", "bqhbdqhx", "dqhbdqhx", "zdyhk"), items(c, "repaymentway"));
        c.getModel().setValue("startinterestrate", 4.35);
        // The start rate is copied into interestrate, and three more repayment ways appear, eight
        // in all.
        assertEquals(0, dec("4.35").compareTo((BigDecimal) v(c, "interestrate")));
        assertEquals(8, items(c, "repaymentway").size());
        c.getModel().setValue("repaymentway", "debx");
        // debx requires the stage plan and sets lsbq. bqhbdqhx drops that need, sets gdpljx and
        // requires the settlement plan.
        assertTrue(must(c, "stageplan"));
        assertEquals("lsbq", v(c, "settleintmode"));
        c.getModel().setValue("repaymentway", "bqhbdqhx");
        assertFalse(must(c, "stageplan"));
        assertEquals("gdpljx", v(c, "settleintmode"));
        assertTrue(must(c, "interestsettledplan"));
        c.getModel().setValue("interesttype", "float");
        // Float requires reference rate, sign and points, and the start rate is no longer
        // required.
        assertTrue(must(c, "referencerate") && must(c, "ratesign") && must(c, "ratefloatpoint"));
        assertFalse(must(c, "startinterestrate"));
        c.getModel().setValue("rateadjuststyle", "cycle");
        assertTrue(must(c, "rateadjustcycletype") && must(c, "rateadjustcycle"));
        c.getModel().setValue("iscallcompint", true);
        // Compound interest narrows intcalmethod to compcallint. basis offers two values.
        assertEquals("compcallint", v(c, "intcalmethod"));
        assertEquals(List.of("compcallint"), items(c, "intcalmethod"));
        assertEquals(List.of("Actual_365", "Actual_360"), items(c, "basis"));
    }

    @Test
    void floatingRateIsTheReferenceQuoteBeforeTheResetDaysPlusOrMinusThePoints() {
        FormView c = open("cfm_loancontract_bl_l", "loan");
        c.getModel().setValue("interesttype", "float");
        // The start falls one day after reference 71's later quote. With no reset days the rate is
        // that quote, 3.10.
        c.getModel().setValue("startdate", "2024-06-21");
        c.getModel().setValue("referencerate", 71);
        assertEquals(0, dec("3.10").compareTo((BigDecimal) v(c, "startinterestrate")));
        c.getModel().setValue("rateresetdays", 1);
        c.getModel().setValue("ratesign", "-");
        c.getModel().setValue("ratefloatpoint", 25);
        // One reset day reaches back to the later quote: 3.10 - 0.25 = 2.85, also copied into
        // interestrate.
        assertEquals(0, dec("2.85").compareTo((BigDecimal) v(c, "startinterestrate")));
        assertEquals(0, dec("2.85").compareTo((BigDecimal) v(c, "interestrate")));
        c.getModel().setValue("rateresetdays", 2);
        // Two reset days fall before the later quote, so the earlier one applies: 3.45 - 0.25 =
        // 3.20.
        assertEquals(0, dec("3.20").compareTo((BigDecimal) v(c, "startinterestrate")));
        c.getModel().setValue("startdate", "2023-12-01");
        // A start before both quotes yields zero, and the settlement plan stays disabled.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) v(c, "startinterestrate")));
        assertEquals(Boolean.FALSE, c.getEnable("interestsettledplan"));
    }

    @Test
    void termAndDatesFollowEachOtherOnTheWorkCalendar() {
        // The holiday is the end date that 1y6m gives from the start used below. Model 62's
        // loanexpireadjustrule is following.
        Store.loadJson("""
            {"bd_workcalendar": [{"id": 81, "holidays": [{"holiday": "2025-07-10"}]}],
             "cfm_productfactory": [{"id": 62, "biztype": "loan", "loanexpireadjustrule": "following"}]}
            """);
        FormView c = open("cfm_loancontract_bl_l", "loan");
        c.getModel().setValue("startdate", "2024-01-10");
        c.getModel().setValue("enddate", "2025-03-25");
        // One year, two months and fifteen days separate start and end.
        assertEquals("1y2m15d", v(c, "term"));
        c.getModel().setValue("org", 1);
        c.getModel().setValue("productfactory", 62);
        c.getModel().getDataEntity().getDynamicObjectCollection("workcalendar").addNew().set("fbasedataid", 81);
        c.getModel().setValue("term", "1y6m");
        // The computed end is a holiday, so following moves it one day later. The term text stays
        // 1y6m.
        assertEquals("2025-07-11", date(v(c, "enddate")));
        assertEquals("1y6m", v(c, "term"));
        c.getModel().setValue("term", "6x");
        // An unreadable term clears the end date.
        assertNull(v(c, "enddate"));
        c.getModel().setValue("isnofixedterm", true);
        assertEquals("100y", v(c, "term"));
        // No fixed term sets 100y and an end 100 years after the start.
        assertEquals("2124-01-10", date(v(c, "enddate")));
    }

    @Test
    void syncDrawCopiesTheContractIntoTheDrawFieldsAndClearsThemWhenOff() {
        FormView c = open("cfm_loancontract_bl_l", "loan");
        c.getModel().setValue("currency", 11);
        c.getModel().setValue("amount", 500);
        c.getModel().setValue("startdate", "2024-01-10");
        c.getModel().setValue("enddate", "2025-01-10");
        c.getModel().createNewEntryRow("banksyndicate_entry");
        c.getModel().setValue("e_shareamount", 200, 0);
        // Sync draw copies currency, amount, start, end and term into the draw fields. Each
        // syndicate row's share, 200, goes to e_loanamount.
        c.getModel().setValue("issyncdraw", true);
        assertEquals(11L, ((DynamicObject) v(c, "syncdrawcurrency")).getLong("id"));
        assertEquals(0, dec("500").compareTo((BigDecimal) v(c, "syncdrawamount")));
        assertEquals("2024-01-10", date(v(c, "startintdate")));
        assertEquals("2025-01-10", date(v(c, "expiredate")));
        assertEquals("1y", v(c, "syncterm"));
        assertEquals(0, dec("200").compareTo((BigDecimal) c.getModel().getValue("e_loanamount", 0)));
        assertTrue(must(c, "syncdrawamount") && must(c, "expiredate") && must(c, "syncterm"));
        assertEquals(Boolean.TRUE, c.getVisible("synccreditlimit"));
        c.getModel().setValue("syncterm", "6m");
        // 6m from the start-interest date moves the expire date six months on. An expire date nine
        // months on sets syncterm 9m.
        assertEquals("2024-07-10", date(v(c, "expiredate")));
        c.getModel().setValue("expiredate", "2024-10-10");
        assertEquals("9m", v(c, "syncterm"));
        c.getModel().setValue("currency", 12);
        // While sync draw is on, a contract currency change follows into the draw currency.
        assertEquals(12L, ((DynamicObject) v(c, "syncdrawcurrency")).getLong("id"));
        c.getModel().setValue("issyncdraw", false);
        // Turning sync draw off clears draw dates, term and loan amounts and lifts the
        // requirements.
        assertNull(v(c, "expiredate"));
        assertNull(v(c, "syncterm"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) c.getModel().getValue("e_loanamount", 0)));
        assertFalse(must(c, "syncdrawamount") || must(c, "syncterm"));
    }

    @Test
    void currencyAndAccountChangesClearRatesAndFillTheCreditor() {
        FormView c = open("cfm_loancontract_bl_l", "loan");
        c.getModel().setValue("currency", 11);
        c.getModel().setValue("referencerate", 71);
        c.getModel().setValue("accountbank", 41);
        // Account 41's bank 31 becomes the creditor, with its name as the text.
        assertEquals(31L, v(c, "creditor"));
        assertEquals("工商银行", v(c, "textcreditor"));
        c.getModel().setValue("currency", 12);
        // A currency change clears the reference rate and the account, both tied to currency 11.
        assertNull(v(c, "referencerate"));
        assertNull(v(c, "accountbank"));

        FormView ifm = open("ifm_loancontractbill", null);
        ifm.getModel().setValue("currency", 11);
        ifm.getModel().setValue("accountbank", 41);
        // On ifm_loancontractbill the account fills the org from its openorg 1, and a currency
        // change keeps the account.
        assertEquals(1L, ((DynamicObject) v(ifm, "org")).getLong("id"));
        ifm.getModel().setValue("currency", 12);
        assertEquals(41L, ((DynamicObject) v(ifm, "accountbank")).getLong("id"));
    }

    /** The bill the contract pushed, opened: its form, status and contract. */
    static String shown(FormView v) {
        // Describes the last shown bill as form id, status and the contract id on its model,
        // opening that bill to read it. Returns null when nothing was shown.
        BillShowParameter p = (BillShowParameter) v.lastShownForm();
        return p == null ? null : p.getFormId() + " " + p.getStatus() + " "
                + ((DynamicObject) Host.openShown(v).getModel().getValue("loancontractbill")).getPkValue();
    }

    @Test
    void drawOpensTheDrawBillOfAnAuditedContractWithMoneyLeftToDraw() {
        FormView c = Host.open("cfm_loancontract_bl_l", C1);
        assertTrue(c.invokeOperation("draw").isSuccess());
        // C1 is audited and registered with 1000 undrawn, so draw pushes a new loan bill on it.
        assertEquals("cfm_loanbill_b_l ADDNEW " + C1, shown(c));

        // Each is refused with exactly one notification and no bill shown. 104 is registrying, 105
        // has a plan row with drawstate 1, 106 has status B, 107 is a closed bond, and 108 has no
        // undrawn amount.
        Store.loadJson("""
            {"cfm_loancontractbill": [{"id": 3000000104, "billno": "HT-004", "billstatus": "C", "contractstatus": "executing",
               "loantype": "ec", "confirmstatus": "registrying", "notdrawamount": 10},
              {"id": 3000000105, "billno": "HT-005", "billstatus": "C", "contractstatus": "executing", "loantype": "loan",
               "notdrawamount": 10, "drawdownplan_entry": [{"e_drawstate": "1"}]},
              {"id": 3000000106, "billstatus": "B", "loantype": "loan"},
              {"id": 3000000107, "billstatus": "C", "contractstatus": "closed", "loantype": "bond"},
              {"id": 3000000108, "billstatus": "C", "contractstatus": "executing", "loantype": "loan"}]}
            """);
        for (long id = 3000000104L; id <= 3000000108L; id++) {
            FormView other = Host.open("cfm_loancontract_bl_l", id);
            assertFalse(other.invokeOperation("draw").isSuccess());
            assertNull(other.lastShownForm());
            assertEquals(1, other.getNotifications().size(), other.getNotifications().toString());
        }
    }

    @Test
    void extendOpensTheExtensionBillUnlessTheModelOrAPendingExtensionForbidsIt() {
        // Model 63 has iscandefer false. Contract 110 already has extension bill ZQ-1.
        Store.loadJson("""
            {"cfm_productfactory": [{"id": 63, "iscandefer": false}],
             "cfm_loancontractbill": [{"id": 3000000109, "billstatus": "C", "contractstatus": "executing", "productfactory": 63},
               {"id": 3000000110, "billstatus": "C", "contractstatus": "executing", "loantype": "bond"}],
             "cfm_contractextendbill": [{"billno": "ZQ-1", "sourcebillid": 3000000110}]}
            """);
        FormView c = Host.open("cfm_loancontract_bl_l", C1);
        assertTrue(c.invokeOperation("extend").isSuccess());
        // C1's model 61 allows deferral, so extend pushes an extension bill on C1.
        assertEquals("cfm_contractextendbill ADDNEW " + C1, shown(c));
        // the pushed bill starts from the contract's end date, so a later renewal date is taken
        c.invokeOperation("extend");
        FormView ext = Host.openShown(c);
        assertTrue(ext.postBack("renewalexpiredate", "2025-06-30"));
        assertEquals("2025-06-30", date(ext.getModel().getValue("renewalexpiredate")));
        FormView model = Host.open("cfm_loancontract_bl_l", 3000000109L);
        // Refused by the model's setting, and for 110 by the pending extension, whose number the
        // tip names.
        assertFalse(model.invokeOperation("extend").isSuccess());
        FormView pending = Host.open("cfm_loancontract_bo", 3000000110L);
        assertFalse(pending.invokeOperation("extend").isSuccess());
        assertTrue(pending.getNotifications().get(0).contains("ZQ-1"));
    }

    @Test
    void savePricesTheRateDropsAnUnusableCreditLimitAndChecksTheSyncDrawDates() {
        Store.loadJson("{\"cdm_creditlimit\": [{\"id\": 91}]}");
        FormView c = open("cfm_loancontract_bl_l", "loan");
        c.getModel().setValue("loantype", "sl");
        c.getModel().setValue("creditlimit", 91);
        c.getModel().setValue("startinterestrate", 3.5);
        c.getModel().setValue("startdate", "2024-01-10");
        c.getModel().setValue("issyncdraw", true);
        c.getModel().setValue("expiredate", "2024-01-10");
        // An expire date equal to the start fails the sync-draw check. The failed save also drops
        // credit limit 91.
        assertFalse(c.invokeOperation("save").isSuccess());
        assertTrue(c.getNotifications().get(0).startsWith("error: "));
        assertNull(v(c, "creditlimit"));
        c.getModel().setValue("expiredate", "2024-06-10");
        assertTrue(c.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.find("cfm_loancontractbill", v(c, "id"));
        // With a later expire date the save succeeds. The stored interestrate takes the 3.5 start
        // rate, and the status is A.
        assertEquals(0, dec("3.5").compareTo(saved.getBigDecimal("interestrate")));
        assertEquals("A", saved.getString("billstatus"));
    }

    @Test
    void endAuditAndRateAdjustOperationsCarryOrCheckTheContract() {
        OperateOption option = OperateOption.create();
        Host.open("cfm_loancontract_bl_l", C1).invokeOperation("endcontract", option);
        // endcontract records the calling form id in the operation option.
        assertEquals("cfm_loancontract_bl_l", option.getVariableValue("CONTRACTBILL_FORMID"));

        Store.loadJson("""
            {"cfm_loancontractbill": [{"id": 3000000111, "billstatus": "B", "loantype": "ec", "issyncdraw": true,
               "datasource": "invest"}]}
            """);
        FormView c = Host.open("cfm_loancontract_ic_l", 3000000111L);
        // Rate adjustment is refused here but allowed on audited C1. Audit still succeeds.
        assertFalse(c.invokeOperation("rateadjustop").isSuccess());
        assertTrue(c.invokeOperation("audit").isSuccess());
        DynamicObject audited = Store.find("cfm_loancontractbill", 3000000111L);
        // Audit sets registered and registrying, and the second of two notifications mentions 提款单.
        assertEquals("registered", audited.getString("contractstatus"));
        assertEquals("registrying", audited.getString("confirmstatus"));
        assertEquals(2, c.getNotifications().size());
        assertTrue(c.getNotifications().get(1).contains("提款单"));
        assertTrue(Host.open("cfm_loancontract_bl_l", C1).invokeOperation("rateadjustop").isSuccess());
    }

    @Test
    void repaymentIsRefusedWhileDrawsInAnotherCurrencyOrChangeApplicationsAreOpen() {
        FormView c = Host.open("cfm_loancontract_bl_l", C1);
        assertTrue(c.invokeOperation("pushrepayment").isSuccess());
        assertEquals("cfm_repaymentbill ADDNEW " + C1, shown(c));
        // pushrepayment opens a repayment bill on C1 and leaves its key in the page cache.
        assertEquals("pushrepayment", c.getPageCache().get("operationKey"));

        Store.loadJson("{\"cfm_contract_apply\": [{\"loancontractbill\": 3000000101, \"bizstatus\": \"applying\"}]}");
        FormView applying = Host.open("cfm_loancontract_bl_l", C1);
        assertFalse(applying.invokeOperation("pushrepayment").isSuccess());
        // An applying change application blocks repayment with a single tip.
        assertEquals(List.of("tip: 存在申请中或处理中的合同变更申请，不能发起还款。"), applying.getNotifications());

        // The applying application is still stored, and a C draw in currency 12 is added. The
        // lease form then posts two notifications, the second mentioning 租金.
        Store.loadJson("{\"cfm_loanbill\": [{\"loancontractbill\": 3000000101, \"billstatus\": \"C\", \"currency\": 12}]}");
        FormView lease = Host.open("fl_leasecontractbill", C1);
        assertFalse(lease.invokeOperation("pushrepayment").isSuccess());
        assertEquals(2, lease.getNotifications().size());
        assertTrue(lease.getNotifications().get(1).contains("租金"));
    }

    static List<String> imp(FormView v, String json) {
        // Parses one row with fastjson and returns the import's error messages, empty when the row
        // is accepted.
        return v.importData(JSON.parseObject(json));
    }

    @Test
    void importedContractIsCheckedAgainstItsApplicationAndLinkedToItsParties() {
        // The row below matches application SQ-1 in loan type, product, creditor, currency and
        // amount, and references arrival DZ-1.
        Store.loadJson("""
            {"cfm_loan_apply": [{"id": 3000000301, "billno": "SQ-1", "billstatus": "C", "businessstatus": "nothand",
               "company": 1, "loantype": "loan", "finproduct": 51, "creditortype": "bank", "creditor": 31,
               "textcreditor": "工商银行", "currency": 11, "amount": 1000}],
             "lc_arrival": [{"id": 3000000401, "billno": "DZ-1", "billstatus": "C", "org": 1, "benefiterother": "海外客户",
               "todoamount": 70}]}
            """);
        String row = """
            {"lenderapplyno": "SQ-1", "loantype": "loan", "finproduct": 51, "creditortype": "bank", "textcreditor": "工商银行",
             "currency": 11, "amount": 1000, "org": 1, "startinterestrate": 4,
             "tradefin_entry": [{"e_tf_relationtype": "IL", "e_tf_relatebillno": "DZ-1"}]}""";
        FormView c = open("cfm_loancontract_bl_l", "loan");
        assertEquals(List.of(), imp(c, row));
        DynamicObject saved = Store.find("cfm_loancontractbill", v(c, "id"));
        // Creditor 31 is resolved from its text name. The application is linked both in loanapply
        // and in billhead_lk.
        assertEquals(31L, saved.getLong("creditor"));
        assertEquals("registered", saved.getString("contractstatus"));
        assertEquals(3000000301L, saved.getLong("loanapply"));
        assertEquals(3000000301L, saved.getDynamicObjectCollection("billhead_lk").get(0).getLong("billhead_lk_sbillid"));
        DynamicObject tradeFin = saved.getDynamicObjectCollection("tradefin_entry").get(0);
        // The trade-finance row takes org 1's name and DZ-1's benefiterother.
        assertEquals("总部", tradeFin.getString("e_tf_letter"));
        assertEquals("海外客户", tradeFin.getString("e_tf_beneficiary"));
        assertEquals(0, dec("4").compareTo(saved.getBigDecimal("interestrate")));

        FormView wrong = open("cfm_loancontract_bl_l", "loan");
        // Amount 900 against the application's 1000, with unknown DZ-9, gives one error, about
        // amount.
        List<String> errors = imp(wrong, row.replace("1000", "900").replace("DZ-1", "DZ-9"));
        assertEquals(1, errors.size(), errors.toString());
        assertTrue(errors.get(0).contains("amount"));
        // A creditor type differing from the application gives two errors, and an unknown
        // application gives one containing 不存在.
        assertEquals(2, imp(open("cfm_loancontract_bl_l", "loan"), row.replace("\"bank\"", "\"settlecenter\"")).size());
        assertTrue(imp(open("cfm_loancontract_bl_l", "loan"), row.replace("SQ-1", "SQ-2")).get(0).contains("不存在"));
        FormView unknown = open("cfm_loancontract_bl_l", "loan");
        imp(unknown, "{\"creditortype\": \"custom\", \"textcreditor\": \"无名\", \"tradefin_entry\": [{\"e_tf_relationtype\": \"IL\", \"e_tf_relatebillno\": \"DZ-9\"}]}");
        // An unknown custom creditor and an unknown arrival post two messages on the form.
        assertEquals(2, unknown.getMessages().size());
    }

    @Test
    void importedInvestmentContractFindsItsInnerUnitDebtorByName() {
        FormView c = open("cim_invest_contract", null);
        imp(c, "{\"debtortype\": \"innerunit\", \"textdebtor\": \"子公司\", \"creditorg\": 1}");
        // The innerunit debtor is found by the name 子公司 as org 2, which also becomes the org. The
        // saved contract is registered.
        assertEquals(2L, v(c, "debtor"));
        assertEquals(2L, ((DynamicObject) v(c, "org")).getLong("id"));
        assertEquals("registered", Store.find("cim_invest_contract", v(c, "id")).getString("contractstatus"));
    }

    @Test
    void latestRateTakesEffectiveExtensionsAndAdjustmentsIntoAccount() {
        // 112 has an extension with rate 4.5. 113 has the same extension plus an adjustment to
        // 3.8. 115 is closed. C1 is adjusted onto reference 71 with sign - and 10 points.
        Store.loadJson("""
            {"cfm_loancontractbill": [{"id": 3000000112, "interesttype": "fixed", "startinterestrate": 4, "renewalexpiredate": "2027-01-01"},
               {"id": 3000000113, "interesttype": "fixed", "startinterestrate": 4, "renewalexpiredate": "2027-01-01"},
               {"id": 3000000115, "loantype": "loan", "contractstatus": "closed", "interesttype": "fixed", "startinterestrate": 4}],
             "cfm_contractextendbill": [{"sourcebillid": 3000000112, "prevrenewalexpiredate": "2025-01-01",
               "isadjustinterestrate": true, "renewalinterestrate": 4.5},
               {"sourcebillid": 3000000113, "prevrenewalexpiredate": "2025-01-01", "isadjustinterestrate": true, "renewalinterestrate": 4.5}],
             "cfm_rateadjustbill": [{"loancontractbill": 3000000113, "adjustele": "adjustcontract", "adjusteffectdate": "2025-03-01",
               "afterinterestrate": 3.8},
               {"loancontractbill": 3000000101, "adjustele": "adjustcontract", "adjusteffectdate": "2025-03-01",
               "afterrefrate": 71, "afterratesign": "-", "afterratefloatpoint": 10}]}
            """);
        assertEquals(0, dec("4.5").compareTo((BigDecimal) v(Host.open("cfm_loancontract_bl_l", 3000000112L), "latestrate")));
        // The adjustment's 3.8 wins over the extension's 4.5, and the closed contract shows zero.
        assertEquals(0, dec("3.8").compareTo((BigDecimal) v(Host.open("cfm_loancontract_bl_l", 3000000113L), "latestrate")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) v(Host.open("cfm_loancontract_bl_l", 3000000115L), "latestrate")));
        // 3.10 - 0.10 = 3.0, from reference 71's later quote and the adjusted sign and points.
        assertEquals(0, dec("3.0").compareTo((BigDecimal) v(Host.open("cfm_loancontract_bl_l", C1), "latestrate")));
    }
}

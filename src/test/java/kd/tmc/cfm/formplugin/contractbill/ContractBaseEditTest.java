package kd.tmc.cfm.formplugin.contractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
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

    static final long C1 = 3000000101L;

    @BeforeEach
    void load() {
        Store.clear();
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
             "tbd_referrate": [{"id": 71, "number": "LPR1Y", "currency": 11}, {"id": 72, "number": "SOFR", "currency": 12}],
             "md_referrate_quote": [{"referrate": 71, "quotedate": "2024-01-01", "rate": 3.45},
               {"referrate": 71, "quotedate": "2024-06-20", "rate": 3.10}],
             "cfm_loancontractbill": [{"id": 3000000101, "billno": "HT-001", "billstatus": "C", "contractstatus": "registered",
               "confirmstatus": "yetconfirm", "loantype": "loan", "org": 1, "currency": 11, "amount": 1000, "notdrawamount": 1000,
               "startdate": "2024-01-10", "enddate": "2025-01-10", "term": "1y", "interesttype": "float", "referencerate": 71,
               "ratesign": "add", "ratefloatpoint": 50, "startinterestrate": 3.95, "repaymentway": "bqhblsbq", "accountbank": 41}]}
            """);
    }

    static FormView open(String formId, String bizType) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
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
        assertEquals(List.of("loan", "sl"), items(bank, "loantype"));
        assertEquals(List.of("bank", "finorg", "settlecenter"), items(bank, "creditortype"));
        assertEquals("Actual_365", bank.getModel().getValue("basis"));
        assertTrue(must(bank, "interesttype") && must(bank, "repaymentway"));

        FormView inner = open("cfm_loancontract_ic_l", "ec,entrust");
        assertEquals("ec", inner.getModel().getValue("loantype"));
        assertEquals("innerunit", inner.getModel().getValue("creditortype"));
        assertEquals(List.of("innerunit", "custom", "other"), items(inner, "creditortype"));
    }

    static Object v(FormView v, String key) {
        return v.getModel().getValue(key);
    }

    static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    static String date(Object d) {
        return d == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    @Test
    void storedContractOpensWithLatestRateRequiredFieldsAndUnwrittenOffPrepaidInterest() {
        Store.loadJson("""
            {"cfm_loanbill": [{"id": 3000000201, "loancontractbill": 3000000101, "billstatus": "C"}],
             "cfm_interestbill": [{"sourcebillid": 3000000201, "instbillctg": "prepayint", "billstatus": "C",
               "actualinstamt": 30, "writeoffamt": 10}, {"sourcebillid": 3000000201, "instbillctg": "payinterst",
               "billstatus": "C", "actualinstamt": 99}]}
            """);
        FormView s = Host.open("cfm_loancontract_bl_l", C1);
        assertEquals(0, dec("3.60").compareTo((BigDecimal) v(s, "latestrate")));
        assertEquals(0, dec("20").compareTo((BigDecimal) v(s, "unwriteoffamt")));
        assertEquals(0, dec("1000").compareTo((BigDecimal) v(s, "loanamount")));
        assertTrue(must(s, "referencerate") && must(s, "ratefloatpoint") && must(s, "rateadjuststyle"));
        assertFalse(must(s, "startinterestrate"));
        assertEquals("false", s.getPageCache().get("isDeleteEntry"));
    }

    @Test
    void auditedContractRebuildsItsGuaranteeRowsMergedPerGuaranteeContract() {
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
        assertEquals(2, rows.size());
        DynamicObject merged = rows.stream().filter(r -> r.getLong("gcontract") == 95).findFirst().get();
        assertEquals(0, dec("160").compareTo(merged.getBigDecimal("gamount")));
        assertEquals(0, dec("40").compareTo(merged.getBigDecimal("gratio")));
        assertEquals("A", merged.getString("gstatus"));
        assertTrue(merged.getBoolean("gcreditguarantee"));
        assertEquals(0, dec("500").compareTo(merged.getBigDecimal("gcontractamount")));
        DynamicObject relieved = rows.stream().filter(r -> r.getLong("gcontract") == 96).findFirst().get();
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
        assertEquals("cfm_loancontract_bl_l", wf.getFormId());
        assertEquals(OperationStatus.EDIT, wf.getFormShowParameter().getStatus());
        assertEquals("cfm_loancontractbill", Host.open("cfm_loancontractbill", C1).getFormId());
    }

    @Test
    void copyRestartsFromTodayWithTheModelsSettingsAndDropsPlansAndClosedAccounts() {
        Store.loadJson("""
            {"cfm_loancontractbill": [{"id": 3000000102, "billno": "HT-002", "billstatus": "C", "loantype": "loan", "org": 1,
               "currency": 11, "productfactory": 61, "enddate": "2030-01-01", "interesttype": "agree",
               "startinterestrate": 4.2, "accountbank": 42, "loaneracctbank": 41,
               "drawdownplan_entry": [{"e_drawstate": "0", "e_plandrawamt": 100}]}]}
            """);
        FormView c = Host.openCopy("cfm_loancontract_bl_l", 3000000102L);
        assertEquals(0L, v(c, "id"));
        assertEquals("A", v(c, "billstatus"));
        assertEquals(date(new java.util.Date()), date(v(c, "startdate")));
        assertEquals(kd.tmc.fbp.common.util.DateUtils.getDiff_ymd(new java.util.Date(), (java.util.Date) v(c, "enddate")), v(c, "term"));
        assertEquals("float", v(c, "interesttype"));
        assertEquals("dqhbdqhx", v(c, "repaymentway"));
        assertEquals("gdpljx", v(c, "settleintmode"));
        assertEquals(0, c.getModel().getEntryRowCount("drawdownplan_entry"));
        assertNull(v(c, "accountbank"));
        assertEquals(41L, ((DynamicObject) v(c, "loaneracctbank")).getLong("id"));
    }

    @Test
    void onlyAnEditedDraftAsksBeforeClosing() {
        FormView draft = open("cfm_loancontract_bl_l", "loan");
        draft.getModel().setValue("amount", 10);
        draft.userClose();
        assertFalse(draft.isClosed());
        FormView audited = Host.open("cfm_loancontract_bl_l", C1);
        audited.getModel().setValue("amount", 10);
        audited.userClose();
        assertTrue(audited.isClosed());
    }

    @Test
    void typedTermsDatesAndResetDaysAreCheckedBeforeTheyReachTheForm() {
        FormView c = open("cfm_loancontract_bl_l", "loan");
        assertTrue(c.postBack("startdate", "2024-01-10", 0));
        assertFalse(c.postBack("term", "1x", 0));
        assertTrue(c.postBack("term", "1y6m", 0));
        assertEquals("2025-07-10", date(v(c, "enddate")));
        assertFalse(c.postBack("enddate", "2024-01-09", 0));
        assertFalse(c.postBack("startdate", "2025-07-11", 0));
        assertEquals("2025-07-10", date(v(c, "enddate")));
        assertFalse(c.postBack("rateresetdays", "400", 0));
        assertEquals(365, v(c, "rateresetdays"));
        assertFalse(c.postBack("rateresetdays", "-3", 0));
        assertEquals(0, v(c, "rateresetdays"));
        c.getModel().setValue("startintdate", "2024-02-01");
        assertFalse(c.postBack("expiredate", "2024-01-31", 0));
        assertFalse(c.postBack("syncterm", "abc", 0));
        assertEquals(5, c.getNotifications().size());
    }

    @Test
    void sofrFirstRateFixingDateMustBeAWorkDayNotAfterTheStart() {
        Store.loadJson("{\"bd_workcalendar\": [{\"id\": 81, \"holidays\": [{\"holiday\": \"2024-01-08\"}]}]}");
        FormView c = open("cfm_loancontract_bl_l", "loan");
        c.getModel().setValue("startdate", "2024-01-10");
        c.getModel().setValue("issofrrate", true);
        assertTrue(must(c, "rateadjustdate") && must(c, "workcalendar"));
        assertEquals(Boolean.FALSE, c.getEnable("ratesign"));
        assertEquals("add", v(c, "ratesign"));
        c.getModel().getDataEntity().getDynamicObjectCollection("workcalendar").addNew().set("fbasedataid", 81);
        assertFalse(c.postBack("rateadjustdate", "2024-01-11", 0));
        assertFalse(c.postBack("rateadjustdate", "2024-01-08", 0));
        assertFalse(c.postBack("rateadjustdate", "2024-01-06", 0));
        assertTrue(c.postBack("rateadjustdate", "2024-01-05", 0));
        assertEquals(5, v(c, "rateresetdays"));
    }

    /** The rows the field's lookup lists, or null when it does not open. */
    static List<Object> lookup(FormView v, String key) {
        return ((BasedataEdit) v.getControl(key)).openLookup(0, "click") == null ? null : ((ListView) Host.openShown(v)).getRows();
    }

    @Test
    void lookupsListOnlyWhatFitsTheContract() {
        FormView c = open("cfm_loancontract_ic_l", "ec");
        assertNull(lookup(c, "accountbank"));
        assertNull(lookup(c, "referencerate"));
        c.getModel().setValue("org", 1);
        c.getModel().setValue("currency", 11);
        c.getModel().setValue("loantype", "loan");
        assertEquals(List.of(41L), lookup(c, "accountbank"));
        assertEquals(List.of(31L), lookup(c, "clientorg"));
        assertEquals(List.of(51L), lookup(c, "finproduct"));
        assertEquals(List.of(61L), lookup(c, "productfactory"));
        c.getModel().setValue("startdate", "2024-01-10");
        assertEquals(List.of(71L), lookup(c, "referencerate"));
        c.getModel().setValue("creditortype", "settlecenter");
        assertEquals(List.of(43L), lookup(c, "accountbank"));

        FormView bank = open("cfm_loancontract_bl_l", "loan");
        bank.getModel().setValue("currency", 11);
        assertEquals(List.of(41L, 44L), lookup(bank, "accountbank"));
        bank.getModel().setValue("loantype", "bond");
        assertEquals(List.of(52L), lookup(bank, "finproduct"));
    }

    @Test
    void loanTypeOrgAndBondTypeChangesClearWhatNoLongerFits() {
        FormView c = open("cfm_loancontract_ic_l", "ec,entrust");
        c.getModel().setValue("org", 1);
        c.getModel().setValue("productfactory", 61);
        c.getModel().setValue("accountbank", 41);
        c.getModel().setValue("loantype", "entrust");
        assertNull(v(c, "finproduct"));
        assertNull(v(c, "productfactory"));
        assertTrue(must(c, "clientorg"));
        c.getModel().setValue("org", 2);
        assertNull(v(c, "accountbank"));

        FormView bond = open("cfm_loancontract_bo", null);
        assertEquals("bond", v(bond, "loantype"));
        bond.getModel().setValue("issyncdraw", true);
        bond.getModel().setValue("bondtype", "floatratebond");
        assertEquals("float", v(bond, "interesttype"));
        bond.getModel().setValue("bondtype", "fixedratebond");
        assertEquals("fixed", v(bond, "interesttype"));
    }

    @Test
    void financingModelSetsTheContractsTermsAndDefaultCurrency() {
        FormView c = open("cfm_loancontract_bl_l", "loan");
        c.getModel().setValue("org", 1);
        c.getModel().setValue("productfactory", 61);
        assertEquals(51L, ((DynamicObject) v(c, "finproduct")).getLong("id"));
        assertEquals("float", v(c, "interesttype"));
        assertEquals("dqhbdqhx", v(c, "repaymentway"));
        assertEquals("cycle", v(c, "rateadjuststyle"));
        assertEquals(2, v(c, "rateresetdays"));
        assertEquals(3, v(c, "rateadjustcycle"));
        assertEquals("periodcallint", v(c, "intcalmethod"));
        assertEquals("gdpljx", v(c, "settleintmode"));
        assertEquals(11L, ((DynamicObject) v(c, "currency")).getLong("id"));
        assertTrue(must(c, "rateadjustcycletype") && must(c, "referencerate"));

        c.getModel().setValue("finproduct", 52);
        assertNull(v(c, "productfactory"));
        assertEquals(true, v(c, "iscallint"));
    }

    @Test
    void choosingTheModelsOwnProductKeepsTheModel() {
        Store.loadJson("{\"cfm_loancontractbill\": [{\"id\": 3000000103, \"loantype\": \"loan\", \"productfactory\": 61}]}");
        FormView c = Host.open("cfm_loancontract_bl_l", 3000000103L);
        c.getModel().setValue("finproduct", 51);
        assertEquals(61L, ((DynamicObject) v(c, "productfactory")).getLong("id"));
    }
}

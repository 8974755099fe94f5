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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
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
}

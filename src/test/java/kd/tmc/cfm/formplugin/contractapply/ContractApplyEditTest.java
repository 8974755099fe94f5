/*
 * Exercises the contract-change application form cfm_contract_apply, opened in change mode on a
 * chosen loan contract. It covers copying the contract's fields, entries and guarantee rows,
 * clearing them when the contract number is emptied, checks on amount edits, settings driven by
 * the repayment way, and account lookups. load() reseeds Store before every test with five
 * contracts, of which only HT-501 and HT-502 can be picked, plus the currencies, rate, accounts
 * and guarantee records they use. change() passes the change and loancontractbill custom
 * parameters. tip() reads the newest notification or returns null.
 */
package kd.tmc.cfm.formplugin.contractapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class ContractApplyEditTest {

    /**
     * Ids of HT-501, HT-502 and the closed HT-503.
     */
    static final long C = 3000000501L, C2 = 3000000502L, C3 = 3000000503L;

    @BeforeEach
    void load() {
        Store.clear();
        // Only account 41 is an active A account of org 1. Account 42 is an inner account in
        // currency 11, 43 belongs to org 2, and 44 is closed.
        Store.loadJson("""
            {"bd_currency": [{"id": 11, "number": "CNY"}, {"id": 12, "number": "USD"}],
             "bos_org": [{"id": 1, "basecurrency": 11}, {"id": 2}],
             "bd_exrate": [{"orgcur": 11, "cur": 12, "excval": 0.14, "effdate": "2024-01-01"}],
             "bd_accountbanks": [{"id": 41, "acctclassify": "A", "openorg": 1}, {"id": 42, "acctclassify": "I", "openorg": 1, "currency": [11]},
               {"id": 43, "acctclassify": "A", "openorg": 2}, {"id": 44, "acctclassify": "A", "acctstatus": "closed", "openorg": 1}],
             "gm_guaranteevarieties": [{"id": 62, "creditguarantee": true}],
             "gm_guaranteecontract": [{"id": 61, "amount": 500, "currency": 12, "guaranteevarieties": 62}],
             "gm_guaranteeuse": [{"gsrcbillid": 3000000501, "gcontract": 61, "gratio": 50, "gamount": 500, "gcomment": "抵押"},
               {"gsrcbillid": 3000000501, "gcontract": 61, "gratio": 0, "gamount": 0}],
             "cfm_loancontractbill": [
               {"id": 3000000501, "billno": "HT-501", "billstatus": "C", "contractstatus": "executing", "loantype": "loan",
                "org": 1, "currency": 11, "amount": 1000, "drawamount": 400, "interesttype": "fixed", "interestrate": 4,
                "repaymentway": "dqhbdqhx", "creditortype": "bank",
                "banksyndicate_entry": [{"e_bankrole": "lead", "e_shareamount": 600}],
                "project_entry": [{"e_projdescription": "厂房"}],
                "entry_letterofgua": [{"letterofguarantee": 0}],
                "drawdownplan_entry": [{"e_drawstate": "1", "e_plandrawamt": 400}]},
               {"id": 3000000502, "billno": "HT-502", "billstatus": "C", "contractstatus": "executing", "loantype": "ec",
                "org": 1, "currency": 11, "amount": 800, "repaymentway": "debx", "creditortype": "settlecenter",
                "drawdownplan_entry": [{"e_drawstate": "0"}]},
               {"id": 3000000503, "billno": "HT-503", "billstatus": "C", "contractstatus": "closed", "org": 1},
               {"id": 3000000504, "billstatus": "C", "contractstatus": "executing", "loantype": "bond", "org": 1},
               {"id": 3000000505, "billstatus": "C", "contractstatus": "executing", "datasource": "fl", "org": 1}]}
            """);
    }

    static FormView change(long contractId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cfm_contract_apply");
        p.setCustomParam("change", "change");
        p.setCustomParam("loancontractbill", contractId);
        return Host.open(p, null);
    }

    static String tip(FormView v) {
        // Reads the last entry, so older tips from the same form do not mask the one just raised.
        return v.getNotifications().isEmpty() ? null : v.getNotifications().get(v.getNotifications().size() - 1);
    }

    @Test
    void pickingAContractCopiesItsFieldsAndEntriesOnce() {
        FormView v = change(C);
        IDataModel m = v.getModel();
        assertEquals("HT-501", m.getValue("contractbillno"));
        assertEquals(C, ((DynamicObject) m.getValue("loancontractbill")).getPkValue());
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) m.getValue("amount")));
        assertEquals("dqhbdqhx", m.getValue("repaymentway"));
        assertEquals("lead", m.getEntryEntity("banksyndicate_entry").get(0).getString("e_bankrole"));
        assertEquals("厂房", m.getEntryEntity("project_entry").get(0).getString("e_projdescription"));
        List<DynamicObject> guarantees = m.getEntryEntity("entry_gcontract");
        assertEquals(2, guarantees.size());
        // Each guarantee use becomes a row: the ratio-50 use shows A and the zero use shows C.
        assertEquals(List.of("A", "C"), List.of(guarantees.get(0).getString("gstatus"), guarantees.get(1).getString("gstatus")));
        // Guarantee 61 is in currency 12 against the contract's 11, so the 0.14 quote from 11 to
        // 12 is copied in. The credit flag comes from variety 62.
        assertEquals(0, new BigDecimal("0.14").compareTo(guarantees.get(0).getBigDecimal("gexchrate")));
        assertTrue(guarantees.get(0).getBoolean("gcreditguarantee"));

        v.click("contractbillno");
        ListView picker = (ListView) Host.openShown(v);
        // 503 is closed, 504 is a bond contract and 505 has datasource fl.
        assertEquals(List.of(C, C2), picker.getRows(), "no bond or lease contract");
        picker.selectRows(C2);
        picker.closeWith(picker.getSelectedRows());
        assertEquals("HT-502", m.getValue("contractbillno"));
        // Picking HT-502 replaces the copied rows, and HT-502 has no syndicate or
        // letter-of-guarantee rows.
        assertEquals(0, m.getEntryEntity("banksyndicate_entry").size());
        assertEquals(0, m.getEntryEntity("entry_letterofgua").size());

        v.click("contractbillno");
        picker = (ListView) Host.openShown(v);
        picker.selectRows(C);
        picker.closeWith(picker.getSelectedRows());
        // Reopens the last shown picker without another click, so HT-501 is picked twice. The
        // counts show that a repeat pick replaces rows instead of appending them.
        picker = (ListView) Host.openShown(v);
        picker.selectRows(C);
        picker.closeWith(picker.getSelectedRows());
        assertEquals(1, m.getEntryEntity("entry_letterofgua").size());
        assertEquals(2, m.getEntryEntity("entry_gcontract").size());
    }

    @Test
    void emptyingTheContractNumberClearsWhatWasCopied() {
        FormView v = change(C);
        v.getModel().setValue("contractbillno", null);
        IDataModel m = v.getModel();
        assertNull(m.getValue("loancontractbill"));
        assertNull(m.getValue("currency"));
        // The org is kept while everything taken from the contract is cleared.
        assertEquals(1L, ((DynamicObject) m.getValue("org")).getPkValue());
        assertEquals(0, m.getEntryEntity("entry_gcontract").size() + m.getEntryEntity("project_entry").size()
                + m.getEntryEntity("banksyndicate_entry").size() + m.getEntryEntity("entry_letterofgua").size());
    }

    @Test
    void amountChangesAreCheckedAgainstDrawnAmountAndPlans() {
        FormView v = change(C);
        // postBack returns false when the typed value is refused. Zero fails first, then 300,
        // which is below the 400 already drawn.
        assertFalse(v.postBack("amount", "0"));
        assertEquals("tip: 借款金额应大于0。", tip(v));
        assertFalse(v.postBack("amount", "300"));
        assertEquals("tip: 借款金额应大于已提款金额。", tip(v));
        assertTrue(v.postBack("amount", "1200"));
        assertEquals("tip: 请关注担保金额及比例。", tip(v));
        // 1200 is accepted, but both guarantee amount cells are styled red with a tip.
        assertEquals("[gamount#0 #ff0000, gamount#1 #ff0000]",
                ((EntryGrid) v.getControl("entry_gcontract")).getCellStyles().toString());

        FormView ec = change(C2);
        // HT-502's plan row has e_drawstate 0 while HT-501's has 1, and only HT-502's amount edit
        // is refused.
        assertFalse(ec.postBack("amount", "900"));
        assertEquals("tip: 合同放款计划不为空，不允许修改放款金额。", tip(ec));
    }

    @Test
    void repaymentWayDecidesSettlementModeAndRequiredPlans() {
        FormView v = change(C);
        assertEquals(5, ((ComboEdit) v.getControl("repaymentway")).getComboItems().size());
        v.getModel().setValue("repaymentway", "bqhbdqhx");
        // bqhbdqhx sets gdpljx and makes the settlement plan required. bqhblsbq sets lsbq.
        assertEquals("gdpljx", v.getModel().getValue("settleintmode"));
        assertTrue(((FieldEdit) v.getControl("interestsettledplan")).isMustInput());
        v.getModel().setValue("repaymentway", "bqhblsbq");
        assertEquals("lsbq", v.getModel().getValue("settleintmode"));
        // On HT-502 the repayment way is disabled.
        assertEquals(Boolean.FALSE, change(C2).getEnable("repaymentway"));
    }

    @Test
    void accountLookupsNeedAContractAndListTheOrgsUsableAccounts() {
        FormView v = Host.open("cfm_contract_apply");
        // Without a contract the lookup does not open.
        assertNull(((BasedataEdit) v.getControl("accountbank")).openLookup(0, "click"));
        assertEquals("tip: 请先选择合同。", tip(v));

        v = change(C);
        ((BasedataEdit) v.getControl("accountbank")).openLookup(0, "click");
        // A bank creditor on org 1 leaves 41, since 42 is inner, 43 is another org's account and
        // 44 is closed. A settlecenter creditor switches to inner 42 in the contract currency.
        assertEquals(List.of(41L), ((ListView) Host.openShown(v)).getRows());
        v.getModel().setValue("creditortype", "settlecenter");
        ((BasedataEdit) v.getControl("accountbank")).openLookup(0, "click");
        assertEquals(List.of(42L), ((ListView) Host.openShown(v)).getRows(), "inner accounts in the contract currency");
        ((BasedataEdit) v.getControl("loaneracctbank")).openLookup(0, "click");
        // The lender's lookup lists all four seeded accounts.
        assertEquals(4, ((ListView) Host.openShown(v)).getRows().size(), "the lender's account is not filtered");
    }
}

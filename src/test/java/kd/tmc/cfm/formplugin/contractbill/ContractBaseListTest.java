/*
 * Tests the loan contract list's behaviour: which contracts its rows and filter lookups show, and
 * how the draw, extend, rate adjustment, repayment and change operations check the selected
 * contract and then notify, confirm or open a follow-up form. Before every test, load() resets
 * Store to a fixed set of currencies, products and four loan contracts plus one bond plan. The
 * list(), run() and tip() helpers open a list through Host, act on one selected row and read the
 * newest notification. Some tests add rows to Store and check how the same operation's outcome
 * changes.
 */
package kd.tmc.cfm.formplugin.contractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class ContractBaseListTest {

    /**
     * Primary keys of the seeded contracts. A is audited and executing with 500 undrawn; EC waits
     * for confirmation; NEW is an unaudited draft; SC has a settlement-centre creditor and nothing
     * undrawn; BO is a registered bond plan.
     */
    static final long A = 3000000201L, EC = 3000000202L, NEW = 3000000203L, SC = 3000000204L, BO = 3000000205L;

    @BeforeEach
    void load() {
        // Clearing first keeps rows a previous test added, such as loan bills, from changing this
        // test's checks.
        Store.clear();
        // Product 53 is not a leaf, so product lookups should leave it out; 51 is a loan product
        // and 52 a bond product.
        Store.loadJson("""
            {"bd_currency": [{"id": 11, "number": "CNY"}, {"id": 12, "number": "USD"}],
             "bos_org": [{"id": 1, "name": "总部"}],
             "cfm_financingvarieties": [{"id": 51, "finsource": "loan"}, {"id": 52, "finsource": "bond"},
               {"id": 53, "isleaf": "0", "finsource": "loan"}],
             "cfm_loancontractbill": [
               {"id": 3000000201, "billno": "HT-A", "billstatus": "C", "contractstatus": "executing", "loantype": "loan",
                "creditortype": "bank", "org": 1, "currency": 11, "notdrawamount": 500, "finproduct": 51, "interesttype": "fixed"},
               {"id": 3000000202, "billno": "HT-EC", "billstatus": "C", "contractstatus": "executing", "loantype": "ec",
                "confirmstatus": "waitconfirm", "creditortype": "innerunit", "org": 1, "currency": 11, "notdrawamount": 500},
               {"id": 3000000203, "billno": "HT-NEW", "billstatus": "A", "contractstatus": "registered", "loantype": "loan",
                "settlestatus": "addnew", "org": 1, "currency": 11},
               {"id": 3000000204, "billno": "HT-SC", "billstatus": "C", "contractstatus": "executing", "loantype": "loan",
                "creditortype": "settlecenter", "org": 1, "currency": 11, "notdrawamount": 0}],
             "cfm_loancontract_bo": [{"id": 3000000205, "billno": "BO-1", "billstatus": "C", "contractstatus": "registered",
               "org": 1, "currency": 11, "notdrawamount": 100}]}
            """);
    }

    /**
     * The biztype custom parameter carries a comma-separated list of business types; passing null
     * opens the list without one.
     */
    static ListView list(String billFormId, String bizType) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        p.setCustomParam("biztype", bizType);
        return (ListView) Host.open(p, null);
    }

    /**
     * Opens the list without a business type, selects only the given id, and invokes the
     * operation. Callers then read the list's shown forms, notifications or confirm prompts to see
     * what the operation did.
     */
    static ListView run(String billFormId, String op, long id) {
        ListView l = list(billFormId, null);
        l.selectRows(id);
        l.invokeOperation(op);
        return l;
    }

    static String tip(ListView l) {
        // Returns the newest notification, or null when the operation raised none.
        return l.getNotifications().isEmpty() ? null : l.getNotifications().get(l.getNotifications().size() - 1);
    }

    @Test
    void listShowsItsBusinessTypesWithoutNewOrSettlementCentreContracts() {
        ListView l = list("cfm_loancontract_bl_l", "loan,sl");
        // EC is excluded because its loan type is ec. NEW is excluded as a new draft, and SC
        // because its creditor is the settlement centre, which is only shown once a centre is in
        // use.
        assertEquals(List.of(A), l.getRows());
        assertTrue(l.screen().contains(A + " HT-A loantype=loan"));
        // Opening the first row's bill number must pass the list's business types on to the bill
        // form.
        l.clickHyperlink("billno", 0);
        assertEquals("loan,sl", l.lastShownForm().getCustomParam("biztype"), "the bill opens with the list's business types");
        assertEquals(List.of(EC), list("cfm_loancontract_ic_l", "ec,entrust").getRows());

        // A settlement centre in use whose related apps include cfm makes settlement-centre
        // contracts visible.
        Store.loadJson("{\"ifm_settcentersetting\": [{\"usestatus\": true, \"relateapp\": \",cfm,\"}]}");
        l.invokeOperation("refresh");
        assertEquals(List.of(A), l.getRows(), "the filter the list built first is kept for its page");
        // A freshly opened list builds its filter again and now includes SC.
        assertEquals(List.of(A, SC), list("cfm_loancontract_bl_l", "loan,sl").getRows());
    }

    @Test
    void filterPanelOffersLeafProductsAndBondProductsOnBondLists() {
        // Product 53 is left out because it is not a leaf; the loan list offers both leaf
        // products.
        assertEquals(List.of(51L, 52L), list("cfm_loancontract_bl_l", "loan").filterF7("finproduct"));
        // The bond list restricts product choices to bond products in both the filter lookup and
        // the column filter.
        assertEquals(List.of(52L), list("cfm_loancontract_bo", "bond").filterF7("finproduct"));
        assertEquals(List.of(52L), list("cfm_loancontract_bo", "bond").filterColumn("finproduct.name"));
    }

    @Test
    void drawIsCheckedAndOpensTheLoanBill() {
        ListView l = run("cfm_loancontract_bl_l", "draw", A);
        assertEquals("cfm_loanbill_b_l", l.lastShownForm().getFormId());
        DynamicObject bill = Host.openShown(l).getModel().getDataEntity();
        // The new draw bill copies the contract's link, undrawn amount, creditor type and product
        // from A's stored record.
        assertEquals(A + " 500 bank 51", bill.getDynamicObject("loancontractbill").getPkValue() + " " + bill.get("notdrawamount")
                + " " + bill.get("creditortype") + " " + bill.getDynamicObject("finproduct").getPkValue());
        assertEquals(List.of(), Store.all("cfm_loanbill"), "a new bill, not saved");

        // Opening a list shows no form by itself, so any form shown later comes from an operation.
        assertEquals(0, list("cfm_loancontract_bl_l", null).getShownForms().size());
        l = list("cfm_loancontract_bl_l", null);
        l.invokeOperation("draw");
        assertTrue(l.getShownForms().isEmpty(), "nothing selected");
        // Each failing contract hits a different check: EC is still waiting for confirmation, NEW
        // is not audited, and SC has zero left to draw.
        assertTrue(tip(run("cfm_loancontract_ic_l", "draw", EC)).contains("尚未确认"));
        assertTrue(tip(run("cfm_loancontract_ic_l", "draw", NEW)).contains("只有已审核"));
        assertTrue(tip(run("cfm_loancontract_ic_l", "draw", SC)).contains("可提款金额为0"));
    }

    @Test
    void extendIsCheckedAndOpensTheExtensionBill() {
        assertEquals("cfm_contractextendbill", run("cfm_loancontract_bl_l", "extend", A).lastShownForm().getFormId());
        // BO is only registered, not executing, so the bond plan cannot be extended and no form
        // opens.
        ListView l = run("cfm_loancontract_bo", "extend", BO);
        assertTrue(tip(l).contains("只有执行中的债券发行计划才能展期"));
        assertTrue(l.getShownForms().isEmpty());
    }

    @Test
    void rateAdjustmentIsCheckedThenAsksOrOpensTheBatchForm() {
        FormShowParameter batch = run("cfm_loancontract_bl_l", "rateadjustop", A).lastShownForm();
        assertEquals("ifm_rateadjust_batch", batch.getFormId());
        // The batch form learns where it was started from and which contract to adjust through
        // these custom parameters.
        assertEquals("contractBill", batch.getCustomParam("dataSrc"));
        assertEquals(A, (Long) batch.getCustomParam("contractId"));
        assertEquals("cfm", batch.getCustomParam("dataSource"));

        // Contracts with a settlement-centre creditor are refused here; their rates must be
        // adjusted in the settlement centre.
        assertTrue(tip(run("cfm_loancontract_bl_l", "rateadjustop", SC)).contains("只能在结算中心调整利率"));
        // An unaudited loan bill under A blocks the adjustment. It is deleted below so later steps
        // are not affected by it.
        Store.loadJson("{\"cfm_loanbill\": [{\"loancontractbill\": 3000000201, \"billstatus\": \"B\"}]}");
        assertTrue(tip(run("cfm_loancontract_bl_l", "rateadjustop", A)).contains("存在未审核的放款单"));

        Store.delete("cfm_loanbill", Store.all("cfm_loanbill").get(0).getPkValue());
        // A draft adjustment already exists for BO, so the operation asks first. Answering Yes
        // opens that draft by its primary key instead of creating another one.
        Store.loadJson("{\"cfm_rateadjustbill\": [{\"id\": 3000000301, \"loancontractbill\": 3000000205, \"billstatus\": \"A\"}]}");
        ListView l = run("cfm_loancontract_bo", "rateadjustop", BO);
        assertTrue(l.getShownForms().isEmpty());
        l.answer(MessageBoxResult.Yes);
        BillShowParameter bill = (BillShowParameter) l.lastShownForm();
        assertEquals("cfm_rateadjustbill_bond", bill.getFormId());
        assertEquals(3000000301L, bill.getPkId());

        Store.delete("cfm_rateadjustbill", 3000000301L);
        // With an audited bond loan bill that has a rate float point, the confirm uses a different
        // callback. Answering Yes then starts a new adjustment of BO.
        Store.loadJson("{\"cfm_loanbill_bond\": [{\"sourcebillid\": 3000000205, \"billstatus\": \"C\", \"ratefloatpoint\": 30}]}");
        l = run("cfm_loancontract_bo", "rateadjustop", BO);
        assertEquals("CONFIRM_CALLBACK_OPENPERPETUAL", l.getConfirms().get(0).listener.getCallBackId());
        l.answer(MessageBoxResult.Yes);
        assertEquals(BO, (Long) l.lastShownForm().getCustomParam("loancontractbill"), "a new adjustment of the bond plan");
    }

    @Test
    void batchRateAdjustmentCreatesTheBillsAndOpensTheFirst() {
        // An audited, drawn and confirmed loan bill of A at rate 4 gives the batch something to
        // adjust.
        Store.loadJson("{\"cfm_loanbill\": [{\"id\": 3000000311, \"sourcebillid\": 3000000201, \"billstatus\": \"C\", "
                + "\"drawtype\": \"drawed\", \"confirmstatus\": \"yetconfirm\", \"currency\": 11, \"interesttype\": \"fixed\", "
                + "\"loanrate\": 4, \"drawamount\": 300, \"startintdate\": \"2024-01-01\", \"expiredate\": \"2025-01-01\"}]}");
        ListView l = run("cfm_loancontract_bl_l", "rateadjustop", A);
        FormView batch = Host.openShown(l);
        // Closing the batch form returns the contract ids as a bracketed list, a new rate of 4.5
        // and an adjustment cycle of 0, which drives creating the bills.
        batch.closeWith(new HashMap<>(Map.of("contractbill", "[" + A + "]", "intdate", "2024-06-01",
                "interestrate", new BigDecimal("4.5"), "rateadjustcycle", 0)));
        // The created bill can be found in Store by the primary key of the shown form, so it was
        // saved before it was opened.
        DynamicObject bill = Store.find("cfm_rateadjustbill", ((BillShowParameter) l.lastShownForm()).getPkId());
        assertEquals("cfm_rateadjustbill", l.lastShownForm().getFormId());
        // compareTo is used because BigDecimal equals also compares scale, and 4.5 may be stored
        // as 4.50.
        assertEquals(0, new BigDecimal("4.5").compareTo(bill.getBigDecimal("afterinterestrate")));
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        assertEquals(3000000311L, row.getDynamicObject("ldrawbill").getPkValue());
        // Each entry row keeps the drawn bill's old rate of 4 beside the new rate of 4.5.
        assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("lloanrate")));
        assertEquals(0, new BigDecimal("4.5").compareTo(row.getBigDecimal("afteradjustrate")));
    }

    @Test
    void repaymentIsCheckedAndOpensTheRepaymentBill() {
        assertEquals("cfm_repaymentbill", run("cfm_loancontract_bl_l", "pushrepayment", A).lastShownForm().getFormId());
        assertTrue(tip(run("cfm_loancontract_bl_l", "pushrepayment", NEW)).contains("只有已审核"));
        // A pending contract application and an audited loan bill in currency 12 (A uses 11) are
        // both added. With this data the test expects two notifications and no repayment bill.
        Store.loadJson("{\"cfm_contract_apply\": [{\"loancontractbill\": 3000000201, \"bizstatus\": \"applying\"}],"
                + "\"cfm_loanbill\": [{\"loancontractbill\": 3000000201, \"billstatus\": \"C\", \"currency\": 12, "
                + "\"startintdate\": \"2024-01-01\", \"expiredate\": \"2025-01-01\"}]}");
        ListView l = run("cfm_loancontract_bl_l", "pushrepayment", A);
        assertEquals(2, l.getNotifications().size());
        assertTrue(l.getShownForms().isEmpty());
    }

    @Test
    void changeOpensTheApplicationOfAnExecutingContract() {
        // A change on an executing contract opens the contract application form with the contract
        // id and a change marker.
        BillShowParameter p = (BillShowParameter) run("cfm_loancontract_ic_l", "change", A).lastShownForm();
        assertEquals("cfm_contract_apply", p.getFormId());
        assertEquals(A, (Long) p.getCustomParam("loancontractbill"));
        assertEquals("change", p.getCustomParam("change"));
        // Opened from the investment contract list, the same operation uses the investment
        // application form instead.
        assertEquals("cim_contract_apply", run("cim_invest_contract", "change", A).lastShownForm().getFormId());
        ListView l = run("cfm_loancontract_bl_l", "change", NEW);
        assertTrue(l.getShownForms().isEmpty());
        assertTrue(tip(l).contains("合同状态为执行中"));
        // BO is only registered, so the change is refused just as it is for NEW.
        assertFalse(run("cfm_loancontract_bo", "change", BO).getShownForms().size() > 0);
    }
}

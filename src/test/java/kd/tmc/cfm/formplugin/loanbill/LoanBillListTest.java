/*
 * Tests the loan bill list by opening it over Store data and then checking the rows, notices,
 * shown forms and page cache that result. load() refills that data before every test. list()
 * builds a ListShowParameter with at most one custom parameter. run() opens an unfiltered list,
 * selects one bill and invokes one operation on it. Records that a test adds with Store.loadJson
 * are added after load(), so they exist for that test only.
 */
package kd.tmc.cfm.formplugin.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class LoanBillListTest {

    @BeforeEach
    void load() {
        // The Store is cleared first so that records added inside one test cannot reach the next
        // one, such as the apply bill the repayment test loads and deletes.
        Store.clear();
        // The first test's default list shows only bills 20 and 21, leaving out 22 (settlestatus
        // addnew) and 23 (loantype finlease). Financing product 63 is a bank product with isleaf
        // 0, and it never appears in the product lookups.
        Store.loadJson("""
            {"bos_org": [{"id": 100}],
             "cfm_financingvarieties": [{"id": 61, "finsource": "bank"}, {"id": 62, "finsource": "bond"}, {"id": 63, "finsource": "bank", "isleaf": "0"}],
             "cfm_loanbill": [
               {"id": 20, "billno": "JJ-1", "org": 100, "billstatus": "C", "confirmstatus": "yetconfirm", "drawtype": "drawed",
                "loantype": "loan", "loancontractbill": 10, "drawamount": 600, "notrepayamount": 600, "interesttype": "fixed",
                "repayplan_entry": [{"exrepaymentdate": "2099-01-01", "enotrepayamount": 600}]},
               {"id": 21, "billno": "JJ-2", "org": 100, "billstatus": "B", "drawtype": "drawing", "loantype": "sl", "notrepayamount": 5},
               {"id": 22, "billno": "JJ-3", "org": 100, "loantype": "loan", "settlestatus": "addnew"},
               {"id": 23, "billno": "ZL-1", "org": 100, "loantype": "finlease"}]}
            """);
    }

    /**
     * A null param skips the custom parameter, so list(id, null, null) shows only the list's own
     * default rule.
     */
    static ListView list(String billFormId, String param, Object value) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        if (param != null) {
            p.setCustomParam(param, value);
        }
        return (ListView) Host.open(p, null);
    }

    /**
     * Each call opens a fresh list, so a selection made in an earlier run never carries over. The
     * operation acts on the single row selected here.
     */
    static ListView run(String billFormId, String op, long id) {
        ListView l = list(billFormId, null, null);
        l.selectRows(id);
        l.invokeOperation(op);
        return l;
    }

    @Test
    void opensWithoutUnsavedAndLeaseBillsTakesTheCallersPresetsAndLimitsTheProductLookup() {
        assertEquals(List.of(20L, 21L), list("cfm_loanbill", null, null).getRows());
        // The serialized QFilter passed as "filter" narrows the rows to the drawn bill 20 and also
        // becomes the default value of the first filter column.
        ListView l = list("cfm_loanbill", "filter", new QFilter("drawtype", "=", "drawed").toSerializedString());
        assertEquals(List.of(20L), l.getRows());
        assertEquals(List.of("drawed"), l.getFilterColumns().get(0).getDefaultValues());
        // JJ-3 is named in loanbills but is not returned, so the parameter narrows only within the
        // rows the default rule already shows.
        assertEquals(List.of(21L), list("cfm_loanbill", "loanbills", "JJ-2,JJ-3").getRows());
        // With biztype "loan,bond" only bank product 61 is offered. With "bond" alone only bond
        // product 62 is offered.
        assertEquals(List.of(61L), list("cfm_loanbill_b_l", "biztype", "loan,bond").filterF7("finproduct"));
        assertEquals(List.of(62L), list("cfm_loanbill_b_l", "biztype", "bond").filterF7("finproduct"));
    }

    @Test
    void repaymentIsCheckedThenPushesAndOpensTheRepaymentBill() {
        // Bill 21 is only submitted (billstatus B), so the push is refused with a notice.
        assertTrue(run("cfm_loanbill", "pushtorepaymentbill", 21L).getNotifications().get(0).contains("只有已审核"));
        // An apply bill BG-1 that points at loan 20 blocks the push, and the notice names that
        // bill.
        Store.loadJson("{\"cfm_apply_loanbill\": [{\"id\": 30, \"billno\": \"BG-1\", \"loanbill\": 20}]}");
        assertTrue(run("cfm_loanbill", "pushtorepaymentbill", 20L).getNotifications().get(0).contains("BG-1"));
        // Once BG-1 is deleted the push goes through, and the shown form's pk is a new repayment
        // bill whose loans entry refers back to loan 20.
        Store.delete("cfm_apply_loanbill", 30L);
        ListView l = run("cfm_loanbill", "pushtorepaymentbill", 20L);
        DynamicObject bill = Store.find("cfm_repaymentbill", ((BillShowParameter) l.lastShownForm()).getPkId());
        assertEquals(20L, bill.getDynamicObjectCollection("loans").get(0).getLong("e_loanbill"));
        assertEquals("pushtorepaymentbill", l.getPageCache().get("operationKey"));
    }

    @Test
    void buyBackNeedsInvestorsOnTheBondIssue() {
        // Bill 24 has no investor_entry. Bill 25 has investors but is closed out, and each case
        // gets its own notice.
        Store.loadJson("{\"cfm_loanbill_bond\": [{\"id\": 24, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\","
                + " \"drawtype\": \"drawed\", \"notrepayamount\": 5}, {\"id\": 25, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\","
                + " \"drawtype\": \"closeout\", \"notrepayamount\": 5, \"investor_entry\": [{}]}]}");
        assertTrue(run("cfm_loanbill_bond", "buyback", 24L).getNotifications().get(0).contains("没有投资人"));
        assertTrue(run("cfm_loanbill_bond", "buyback", 25L).getNotifications().get(0).contains("不能进行回售"));
        // This load gives bill 24 investors and loantype bond, after which buyback is accepted and
        // opens the bond repayment form.
        Store.loadJson("{\"cfm_loanbill_bond\": [{\"id\": 24, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\","
                + " \"drawtype\": \"drawed\", \"notrepayamount\": 5, \"investor_entry\": [{}], \"loantype\": \"bond\"}]}");
        ListView l = run("cfm_loanbill_bond", "buyback", 24L);
        assertEquals("buyback", l.getPageCache().get("operationKey"));
        assertEquals("cfm_repaymentbill_bond", l.lastShownForm().getFormId(), "a bond repayment opens in the bond form");
    }

    @Test
    void planButtonsOpenThePlanFormsOfRatedOpenLoans() {
        // Bill 20 is drawn and has fixed interest, so repaymentsc opens the repay-plan form while
        // updateinstplan on the same bill is refused.
        assertEquals("cfm_loanbill_repayplan", run("cfm_loanbill_b_l", "repaymentsc", 20L).lastShownForm().getFormId());
        assertTrue(run("cfm_loanbill_b_l", "updateinstplan", 20L).getNotifications().get(0).contains("借款利率"));
        // Bill 26 is closed out, so its repayment schedule is refused. Bill 27 has floating
        // interest, so its interest plan opens with pk 27.
        Store.loadJson("{\"cfm_loanbill\": [{\"id\": 26, \"org\": 100, \"drawtype\": \"closeout\"}, {\"id\": 27, \"org\": 100,"
                + " \"interesttype\": \"float\"}]}");
        assertTrue(run("cfm_loanbill_b_l", "repaymentsc", 26L).getNotifications().get(0).contains("已结清"));
        BillShowParameter plan = (BillShowParameter) run("cfm_loanbill_b_l", "updateinstplan", 27L).lastShownForm();
        assertEquals("cfm_loanbill_intplan 27", plan.getFormId() + " " + plan.getPkId());
    }

    @Test
    void rateAdjustmentChangeAndPayBillLink() {
        assertEquals("cfm_apply_loanbill", run("cfm_loanbill_b_l", "change", 20L).lastShownForm().getFormId());
        // rateadjust passes the selected bill's id to the opened form as formPrimId.
        assertEquals(20L, (Long) run("cfm_loanbill_b_l", "rateadjust", 20L).lastShownForm().getCustomParam("formPrimId"));
        // A rate adjustment bill on the same contract 10 blocks a second adjustment, and the
        // notice names TZ-1.
        Store.loadJson("{\"cfm_rateadjustbill\": [{\"billno\": \"TZ-1\", \"loancontractbill\": 10}]}");
        assertTrue(run("cfm_loanbill_b_l", "rateadjust", 20L).getNotifications().get(0).contains("TZ-1"));
        // Pay bills 40 and 41 link back to loans 20 and 21 through e_sourcebillid.
        Store.loadJson("{\"cas_paybill\": [{\"id\": 40, \"entry\": [{\"e_sourcebillid\": 20}]}, {\"id\": 41, \"entry\": [{\"e_sourcebillid\": 21}]}]}");
        ListView l = list("cfm_loanbill_b_l", null, null);
        l.selectRows(21L);
        // Row index 1 of the rows [20, 21] is bill 21, so its hyperlink opens pay bill 41.
        l.clickHyperlink("paybill_number", 1);
        assertEquals(41L, Host.openShown(l).getModel().getValue("id"));
    }
}

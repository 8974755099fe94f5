/*
 * Tests the pre-interest bill list opened for biztype "ec,entrust": which bills it shows, the
 * checks on red write-off and its reversal, and the correction flow through a confirm form. list()
 * opens the cfm_preinterestbill_e list with that biztype. load() turns on redwriteoff for org 100
 * only and adds a batch in status A that holds bills 23 and 21.
 */
package kd.tmc.cfm.formplugin.preinterestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class PreInterestBillListTest {

    @BeforeEach
    void load() {
        Store.clear();
        // Bill 22 belongs to org 101, which has no cfm_param record. Bill 25 is an invest bill
        // without confirmstatus, and bill 26 has loantype loan.
        Store.loadJson("{\"bos_org\": [{\"id\": 100}, {\"id\": 101}], \"bd_finorginfo\": [{\"id\": 7}, {\"id\": 8}],"
                + "\"cfm_param\": [{\"org\": 100, \"redwriteoff\": true}],"
                + "\"cfm_preinterestbill\": [{\"id\": 21, \"billno\": \"PI-1\", \"org\": 100, \"billstatus\": \"C\", \"loantype\": \"ec\", \"clientorg\": 7},"
                + " {\"id\": 22, \"billno\": \"PI-2\", \"org\": 101, \"billstatus\": \"B\", \"loantype\": \"ec\", \"clientorg\": 8},"
                + " {\"id\": 23, \"billno\": \"PI-3\", \"org\": 100, \"billstatus\": \"B\", \"loantype\": \"ec\"},"
                + " {\"id\": 24, \"billno\": \"PI-4\", \"org\": 100, \"loantype\": \"ec\", \"datasource\": \"invest\", \"debtortype\": \"innerunit\", \"confirmstatus\": \"yetconfirm\"},"
                + " {\"id\": 25, \"org\": 100, \"loantype\": \"ec\", \"datasource\": \"invest\", \"debtortype\": \"innerunit\"},"
                + " {\"id\": 26, \"org\": 100, \"loantype\": \"loan\"}],"
                + "\"cfm_intbill_batch_pre\": [{\"billstatus\": \"A\", \"entry\": [{\"intbillid\": 23}, {\"intbillid\": 21}]}]}");
    }

    private static ListView list() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("cfm_preinterestbill_e");
        p.setCustomParam("biztype", "ec,entrust");
        return (ListView) Host.open(p, null);
    }

    @Test
    void listTakesTheFormRuleAndHidesSubmittedBillsOfOpenBatches() {
        ListView l = list();
        // Submitted bill 23 sits in the status-A batch and is hidden. Audited bill 21 in the same
        // batch is shown, while bills 25 and 26 stay out.
        assertEquals(List.of(21L, 22L, 24L), l.getRows());
        assertEquals(List.of(7L), l.filterColumn("clientorg.name"));
        // Opening a bill from the list passes the list's biztype on to the bill form.
        l.showBill(21L);
        assertEquals("ec,entrust", l.lastShownForm().getCustomParam("biztype"));
    }

    @Test
    void redWriteOffNeedsAFundOrgAndTheOrgsParameter() {
        ListView l = list();
        // Org 101 has no redwriteoff parameter, so selecting 21 with 22 fails the whole operation
        // with a single notice.
        l.selectRows(21L, 22L);
        assertFalse(l.invokeOperation("redwriteoff").isSuccess());
        assertEquals("[tip: 未开启预提利息红冲参数，不能红冲。]", l.getNotifications().toString());
        // Once bill 22's org is cleared, the notice names PI-2. With bill 21 alone the write-off
        // succeeds.
        Store.find("cfm_preinterestbill", 22L).set("org", null);
        assertFalse(l.invokeOperation("unredwriteoff").isSuccess());
        assertTrue(l.getNotifications().contains("tip: 预提利息单PI-2的资金组织为空。"));
        l.selectRows(21L);
        assertTrue(l.invokeOperation("redwriteoff").isSuccess());
    }

    @Test
    void correctionRunsOnTheConfirmedAmounts() {
        ListView l = list();
        l.selectRows(21L, 22L);
        // precorrect opens the confirm form with the selected ids. Closing it with a partial
        // confirmation of 12.50 for bill 21 completes the correction with a success notice.
        l.invokeOperation("precorrect");
        assertEquals("cfm_correct_confirm", l.lastShownForm().getFormId());
        assertEquals(List.of(21L, 22L), l.lastShownForm().getCustomParam("param_preintbillids"));
        Map<Object, BigDecimal> info = new HashMap<>();
        info.put(21L, new BigDecimal("12.50"));
        Map<String, Object> data = new HashMap<>();
        data.put("confirmtype", "part");
        data.put("confirminfo", info);
        Host.openShown(l).closeWith(data);
        assertEquals("[success: 操作成功。]", l.getNotifications().toString());
    }
}

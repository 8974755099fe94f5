/*
 * Tests the repayment bill list against the repayment and interest bills loaded before each test.
 * Each test opens the list through Host with one custom parameter, then reads the shown rows and
 * toolbar visibility, or selects rows and runs an operation. Results are checked through the form
 * the list last showed, its notifications in order, and the bills in Store.
 */
package kd.tmc.cfm.formplugin.repaymentbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class RepaymentBillListTest {

    @BeforeEach
    void load() {
        // Empties the store before loading, so every test starts from this same fixture.
        Store.clear();
        // Bill 52 is the only lease and 51 the only one with datasource "ifm"; 51 is status B, 52
        // status A, and 50 and 53 status C; bill 50 has two interest bills (70 unaudited, 71
        // audited), 51 has one (72) and 53 none.
        Store.loadJson("""
            {"bos_org": [{"id": 100}],
             "cfm_repaymentbill": [{"id": 50, "billno": "HK-1", "org": 100, "billstatus": "C"},
               {"id": 51, "billno": "HK-2", "org": 100, "billstatus": "B", "datasource": "ifm"},
               {"id": 52, "billno": "HK-3", "org": 100, "billstatus": "A", "loantype": "finlease"},
               {"id": 53, "billno": "HK-4", "org": 100, "billstatus": "C"}],
             "cfm_interestbill": [{"id": 70, "billno": "LX-1", "org": 100, "repaymentid": 50},
               {"id": 71, "billno": "LX-2", "org": 100, "repaymentid": 50, "billstatus": "C"},
               {"id": 72, "billno": "LX-3", "org": 100, "repaymentid": 51, "billstatus": "C"}]}
            """);
    }

    static ListView list(String param, Object value) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("cfm_repaymentbill");
        p.setCustomParam(param, value);
        return (ListView) Host.open(p, null);
    }

    @Test
    void opensWithTheCallersStatusPresetAndWithoutLeases() {
        // Status A or B matches 51 and 52, but 52 is a lease, so only 51 is shown.
        ListView l = list("filter", new QFilter("billstatus", "in", new String[]{"A", "B"}).toSerializedString());
        assertEquals(List.of(51L), l.getRows());
        // Without a status filter the three non-lease bills are shown, in id order.
        assertEquals(List.of(50L, 51L, 53L), list("isshowtoolbarap", "no").getRows());
        assertFalse(list("isshowtoolbarap", "no").getVisible("toolbarap"));
    }

    @Test
    void interestTrackingOpensTheBillOrTheListOfTheRepaymentsInterest() {
        ListView l = list("biztype", "loan");
        l.selectRows(51L);
        // Bill 51 has one interest bill, so its bill form opens on pk 72.
        l.invokeOperation("trackinterest");
        assertEquals("cfm_interestbill_b 72", l.lastShownForm().getFormId() + " " + ((BillShowParameter) l.lastShownForm()).getPkId());
        l.selectRows(50L);
        // Bill 50 has two interest bills, so a list filtered to ids 70 and 71 opens.
        l.invokeOperation("trackinterest");
        assertEquals("[(id in [70, 71])]", ((ListShowParameter) l.lastShownForm()).getListFilterParameter().getQFilters().toString());
        l.selectRows(53L);
        l.invokeOperation("trackinterest");
        // Bill 53 has no interest bill ("没有关联的利息单" means there is no linked interest bill).
        assertTrue(l.getNotifications().get(0).contains("没有关联的利息单"));
        l.selectRows(50L, 51L);
        l.invokeOperation("trackinterest");
        // Notifications add up, so the second one is read; 50 and 51 come from different data
        // sources ("来源不一致" means the sources do not match).
        assertTrue(l.getNotifications().get(1).contains("来源不一致"));
    }

    @Test
    void paymentNeedsTheBillAndItsInterestBillsAudited() {
        ListView l = list("biztype", "loan");
        l.selectRows(51L);
        l.invokeOperation("pushandsave2pay");
        // HK-2 is status B, so it is reported as not audited ("未审核").
        assertTrue(l.getNotifications().get(0).contains("HK-2未审核"));
        l.selectRows(50L);
        l.invokeOperation("pushandsave2pay");
        // HK-1 itself is audited, but its interest bill LX-1 has no status, so that bill is named
        // instead.
        assertTrue(l.getNotifications().get(1).contains("LX-1未审核"));
        // Neither push may create a payment bill.
        assertTrue(Store.all("cas_paybill").isEmpty());
    }
}

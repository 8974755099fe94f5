/*
 * Drives the interest bill list through Host against records that Store loads from JSON, then
 * checks rows, notifications and the forms each list operation opens. Every test opens the list
 * through the list helper, selects rows, and invokes an operation or hyperlink. It then reads the
 * outcome from last, lastShownForm or Store. Because load rebuilds the records before each test,
 * every test starts from the same six interest bills, one batch bill and one pay bill, and changes
 * made in one test do not carry over.
 */
package kd.tmc.cfm.formplugin.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class InterestBillListTest {

    @BeforeEach
    void load() {
        // Clearing first matters because loadJson adds to what Store already holds, as later loads
        // in the batch tests rely on; without it, records from an earlier test would remain.
        Store.clear();
        // Bills 11 to 13 are audited (billstatus C) and differ in what the operations check. 11
        // has pay bill 61 and repayment 51 of loan type bond. 12 has no pay bill but carries
        // lockpayamt and writeoffamt. 13 comes from datasource ifm with only a fee. Bill 14 is in
        // status B and sits in batch bill 31, which is still in status A.
        Store.loadJson("{\"bos_org\": [{\"id\": 100}],"
                + "\"cfm_loanbill\": [{\"billno\": \"LB-1\", \"repaymentway\": \"debx\"}, {\"billno\": \"LB-2\", \"repaymentway\": \"dqhbdqhx\"}],"
                + "\"cfm_repaymentbill\": [{\"id\": 51, \"loantype\": \"bond\"}, {\"id\": 52}],"
                + "\"cas_paybill\": [{\"id\": 61, \"number\": \"PAY-1\", \"entry\": [{\"e_sourcebillid\": 11}]}],"
                + "\"cfm_interestbill\": [{\"id\": 11, \"billno\": \"IB-1\", \"org\": 100, \"billstatus\": \"C\", \"loanbillno\": \"LB-1\","
                + "  \"actualinstamt\": 100, \"instfeeamt\": 5, \"isfeeamtpay\": true, \"repaymentid\": 51, \"paybill\": 61},"
                + " {\"id\": 12, \"billno\": \"IB-2\", \"org\": 100, \"billstatus\": \"C\", \"loanbillno\": \"LB-2\","
                + "  \"actualinstamt\": 200, \"instfeeamt\": 5, \"isfeeamtpay\": true, \"lockpayamt\": 50, \"writeoffamt\": 20, \"repaymentid\": 52},"
                + " {\"id\": 13, \"billno\": \"IB-3\", \"org\": 100, \"billstatus\": \"C\", \"instfeeamt\": 5, \"isfeeamtpay\": true, \"datasource\": \"ifm\"},"
                + " {\"id\": 14, \"billno\": \"IB-4\", \"org\": 100, \"billstatus\": \"B\"},"
                + " {\"id\": 15, \"org\": 100, \"billstatus\": \"A\", \"settlestatus\": \"hide\"},"
                + " {\"id\": 16, \"org\": 100, \"billstatus\": \"A\", \"loantype\": \"finlease\"}],"
                + "\"cfm_intbill_batch_loan\": [{\"id\": 31, \"billstatus\": \"A\", \"entry\": [{\"intbillid\": 14}]}]}");
    }

    /**
     * Opens the generic list form over the cfm_interestbill_b bill form; isShowToolbar and filter
     * go in as custom parameters, and null for both gives the default list most tests use.
     */
    private static ListView list(String isShowToolbar, String filter) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("cfm_interestbill_b");
        p.setCustomParam("isshowtoolbarap", isShowToolbar);
        p.setCustomParam("filter", filter);
        return (ListView) Host.open(p, null);
    }

    /**
     * Returns the newest notification; it throws IndexOutOfBoundsException when the view has shown
     * none, so call it only after an operation is expected to notify.
     */
    private static String last(FormView view) {
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    @Test
    void listHidesBatchedAndHiddenBillsAndTakesThePresetFilter() {
        ListView l = list(null, null);
        // Bill 14 is missing while its batch 31 is in status A, and bills 15 and 16, set apart by
        // settlestatus hide and loantype finlease, never appear.
        assertEquals(List.of(11L, 12L, 13L), l.getRows());

        // Auditing the batch through Store and refreshing brings bill 14 back, so the exclusion
        // follows the batch's current status rather than the status at open time.
        Store.find("cfm_intbill_batch_loan", 31L).set("billstatus", "C");
        l.refresh();
        assertEquals(List.of(11L, 12L, 13L, 14L), l.getRows());

        // The serialized filter billstatus in A, B leaves only 14, since 11 to 13 are in C and 15
        // and 16 stay excluded; the filter also becomes the billstatus column default, and the
        // value no hides both the toolbar and the filter container.
        ListView preset = list("no", new QFilter("billstatus", "in", new String[]{"A", "B"}).toSerializedString());
        assertEquals(List.of(14L), preset.getRows());
        assertEquals(List.of("bizdate", "billstatus default=[A, B]"), preset.getFilterColumns().stream().map(Object::toString).collect(Collectors.toList()));
        assertFalse(preset.getVisible("toolbarap"));
        assertFalse(preset.getVisible("filtercontainerap"));
    }

    @Test
    void writeOffAndUnWriteOffRunOnWhatTheWriteOffFormReturns() {
        ListView l = list(null, null);
        // One unqualified bill blocks the whole write-off: 14 is in status B, so the tip names
        // IB-4 even though 11 is selected too.
        l.selectRows(11L, 14L);
        l.invokeOperation("writeoff");
        assertEquals("tip: 利息单IB-4未审核或已冲销，不能冲销。", last(l));

        l.selectRows(11L);
        l.invokeOperation("writeoff");
        // With only 11 selected the list opens the write-off form tagged bizwriteoff=writeoff, and
        // the success message appears only after that form closes with ids and an amount.
        FormShowParameter form = l.lastShownForm();
        assertEquals("cfm_interestbill_writeoff", form.getFormId());
        assertEquals("writeoff", form.getCustomParam("bizwriteoff"));
        Map<String, Object> data = new HashMap<>();
        data.put("intbillids", "[11]");
        data.put("preintbillids", "[3001]");
        data.put("writeoffamt", new BigDecimal("100"));
        Host.openShown(l).closeWith(data);
        assertEquals("success: 冲销成功。", last(l));

        // After the write-off above, unwriteoff still refuses 11 as not written off; 12, with
        // writeoffamt 20, passes once the confirmation is answered Yes and reopens the write-off
        // form tagged unwriteoff.
        l.invokeOperation("unwriteoff");
        assertEquals("tip: 利息单IB-1未冲销，不能反冲销。", last(l));
        l.selectRows(12L);
        l.invokeOperation("unwriteoff");
        l.answer(MessageBoxResult.Yes);
        assertEquals("unwriteoff", l.lastShownForm().getCustomParam("bizwriteoff"));
        Host.openShown(l).closeWith(data);
        assertEquals("success: 反冲销成功。", last(l));
    }

    @Test
    void operationChecksOfTheSelectedBills() {
        ListView l = list(null, null);
        // modifyinterestaccount takes exactly one bill; 11 is refused because it already has pay
        // bill 61, while 12, with no pay bill, opens the interest account form keyed by pkId=12.
        l.selectRows(11L, 12L);
        l.invokeOperation("modifyinterestaccount");
        assertEquals("error: 不支持批量操作，请选择一条数据。", last(l));
        l.selectRows(11L);
        l.invokeOperation("modifyinterestaccount");
        assertTrue(last(l).contains("未生成付款单的付息单"));
        l.selectRows(12L);
        l.invokeOperation("modifyinterestaccount");
        assertEquals("cfm_interestaccount", l.lastShownForm().getFormId());
        assertTrue(Host.openShown(l).screen().contains("pkId=12"));

        // The unaudit check runs on every selected bill, so IB-1, whose loan LB-1 has repayment
        // way debx, fails the pair; 12 alone, on LB-2, succeeds and afterwards cannot be pushed to
        // a business deal bill.
        l.selectRows(11L, 12L);
        assertFalse(l.invokeOperation("unaudit").isSuccess());
        assertEquals("tip: 单据“IB-1”的还款方式为“等额本息/等额本金/等本等息”时，不能进行该操作。", last(l));
        l.selectRows(12L);
        assertTrue(l.invokeOperation("unaudit").isSuccess());
        assertFalse(l.invokeOperation("pushbizdealbill").isSuccess());
    }

    @Test
    void pushAndSaveToPayGivesInterestAndFeeLines() {
        ListView l = list(null, null);
        l.selectRows(11L, 12L, 13L);
        assertTrue(l.invokeOperation("pushandsave2pay").isSuccess());
        // Pay bill 61 is filtered out because its entry also points at source bill 11, and toMap
        // would throw on the duplicate key. Each line is the payable amount followed by its remark
        // when that is not empty.
        Map<Object, String> lines = Store.all("cas_paybill").stream().filter(p -> !p.getPkValue().equals(61L)).collect(Collectors.toMap(
                p -> p.getDynamicObjectCollection("entry").get(0).get("e_sourcebillid"),
                p -> p.getDynamicObjectCollection("entry").stream().map(r -> r.getBigDecimal("e_payableamt").stripTrailingZeros().toPlainString()
                        + (r.getString("e_remark").isEmpty() ? "" : " " + r.getString("e_remark"))).collect(Collectors.joining(", "))));
        // 11 pays interest and fee on separate lines, 100 and 5 with a remark. 12 gets one line of
        // 205, its interest 200 plus fee 5, with lockpayamt and writeoffamt not subtracted. 13 has
        // no actualinstamt, so only its fee line is made.
        assertEquals("100, 5 费用", lines.get(11L));
        assertEquals("205", lines.get(12L));
        assertEquals("5 费用", lines.get(13L));
        // Index 1 assumes Store.all lists 61 first and then the new pay bills in creation order,
        // so this is the one made from bill 11, linked back through billhead_lk.
        DynamicObject payBill = Store.all("cas_paybill").get(1);
        assertEquals("cfm_interestbill", payBill.getString("sourcebilltype"));
        assertEquals(11L, payBill.getDynamicObjectCollection("billhead_lk").get(0).getLong("billhead_lk_sbillid"));

        l.selectRows(14L);
        assertFalse(l.invokeOperation("pushandsave2pay").isSuccess());
        // Bill 14 is in status B, so it cannot be paid.
        assertEquals("tip: 单据IB-4未审核，不能付款。", last(l));
    }

    @Test
    void trackRepaymentAndPayBillLink() {
        ListView l = list(null, null);
        // Bill 13 comes from datasource ifm and 11 does not, so they cannot be traced together; 14
        // has no repaymentid and so no repayment to show.
        l.selectRows(11L, 13L);
        l.invokeOperation("trackrepayment");
        assertEquals("tip: 所选利息单的来源不一致，不能一起联查。", last(l));
        l.selectRows(14L);
        l.invokeOperation("trackrepayment");
        assertEquals("tip: 所选利息单不是随还款生成的利息单，没有关联的还款单。", last(l));
        // One bill opens its repayment directly, with the form chosen from repayment 51's loantype
        // bond; two bills open a list filtered on both repayment ids instead.
        l.selectRows(11L);
        l.invokeOperation("trackrepayment");
        assertEquals("cfm_repaymentbill_bond", l.lastShownForm().getFormId());
        assertEquals(51L, ((BillShowParameter) l.lastShownForm()).getPkId());
        l.selectRows(11L, 12L);
        l.invokeOperation("trackrepayment");
        assertEquals("[(id in [51, 52])]", ((ListShowParameter) l.lastShownForm()).getListFilterParameter().getQFilters().toString());

        l.selectRows(11L);
        // The paybill_number link on row 0, which is bill 11, opens the pay bill that 11 refers
        // to, 61.
        l.clickHyperlink("paybill_number", 0);
        assertEquals(61L, ((BillShowParameter) l.lastShownForm()).getPkId());
    }
}

/*
 * Tests pushing drawdowns into repayment bills and repayment bills into payment bills. push
 * selects a drawdown in the cfm_loanbill_b_l list, runs pushtorepaymentbill and loads the bill the
 * push showed from Store. amounts formats chosen fields of each entry row with trailing zeros
 * stripped, so expected values can be short strings. Drawdown 20 has a repaid plan row, two open
 * rows out of date order and a paid interest row, drawdown 21 is a syndicate loan with bank shares
 * 2 and 1, and surety 90 points at contract 10.
 */
package kd.tmc.cfm.formplugin.repaymentbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

class RepaymentBillConvertTest {

    @BeforeEach
    void load() {
        Store.clear();
        Store.loadJson("""
            {"bos_org": [{"id": 100}],
             "fbd_suretybill": [{"id": 90, "billstatus": "C", "debitbill": 10, "amount": 100, "surplusamount": 80}],
             "cfm_loanbill": [
               {"id": 20, "org": 100, "billstatus": "C", "confirmstatus": "yetconfirm", "drawtype": "partpayment", "loantype": "loan",
                "loancontractbill": 10, "drawamount": 900, "notrepayamount": 600, "convertrate": 2,
                "repayplan_entry": [{"exrepaymentdate": "2098-07-01", "enotrepayamount": 300, "repaystate": "1"},
                  {"exrepaymentdate": "2099-07-01", "enotrepayamount": 300}, {"exrepaymentdate": "2099-01-01", "enotrepayamount": 300, "repayaccount": 400}],
                "interest_entry": [{"interesdate": "2099-01-01", "interestcalamount": 10}, {"interesdate": "2099-01-01", "interestcalamount": 7, "intstate": "1"},
                  {"interesdate": "2099-07-01", "interestcalamount": 9}]},
               {"id": 21, "org": 100, "billstatus": "C", "confirmstatus": "yetconfirm", "drawtype": "drawed", "loantype": "sl",
                "drawamount": 1000, "notrepayamount": 1000, "banksyndicate_entry": [{"e_bank": 300, "e_shareamount": 2}, {"e_bank": 301, "e_shareamount": 1}],
                "repayplan_entry": [{"exrepaymentdate": "2099-01-01", "enotrepayamount": 1000}]}]}
            """);
    }

    /**
     * The push must show a bill form; otherwise the cast of lastShownForm fails.
     */
    static DynamicObject push(long loanId) {
        ListView l = Host.openList("cfm_loanbill_b_l");
        l.selectRows(loanId);
        l.invokeOperation("pushtorepaymentbill");
        return Store.find("cfm_repaymentbill", ((BillShowParameter) l.lastShownForm()).getPkId());
    }

    static List<String> amounts(DynamicObject bill, String entry, String... fields) {
        return bill.getDynamicObjectCollection(entry).stream().map(r -> {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) {
                // Values that are not BigDecimal, such as ids and booleans, are appended by string
                // conversion, and fields are joined with single spaces.
                sb.append(sb.length() == 0 ? "" : " ").append(r.get(f) instanceof BigDecimal ? r.getBigDecimal(f).stripTrailingZeros().toPlainString() : r.get(f));
            }
            return sb.toString();
        }).collect(Collectors.toList());
    }

    @Test
    void repaymentTakesTheEarliestUnpaidPlanRowItsInterestAndTheSurety() {
        DynamicObject bill = push(20L);
        // The open plan row listed last is the earliest unpaid one, so it sets the business date,
        // the 300 repay amount and account bank 400.
        assertEquals(DateUtils.stringToDate("2099-01-01", "yyyy-MM-dd"), bill.getDate("bizdate"));
        // The total 310 is the 300 principal plus interest 10 from the unpaid interest row on that
        // date; the row with intstate 1 is skipped.
        assertEquals("300 310 400", amounts(bill, "loans", "e_repayamount").get(0) + " " + bill.getBigDecimal("totalamt").toPlainString()
                + " " + bill.getLong("accountbank"));
        // Converted amounts apply convertrate 2, so 300 becomes 600 and 10 becomes 20; the
        // repayable amount starts from the 900 drawn.
        assertEquals(List.of("900 300 10 600 20 true"), amounts(bill, "loans",
                "e_repayableamount", "e_repayamount", "e_actintamt", "e_convertrepayamt", "e_convertactintamt", "e_combineinst"));
        // The surety row takes bill 90, whose debitbill 10 is the drawdown's contract.
        assertEquals(List.of("90 100 80"), amounts(bill, "entry_surety", "suretybill.id", "suretyamount", "suretysurplusamount"));
        // a second push offers only what the first repayment bill has not taken
        assertEquals("600", push(20L).getDynamicObjectCollection("loans").get(0).getBigDecimal("e_repayableamount").toPlainString());
    }

    @Test
    void anOverduePlanRowIsRepaidTodayWithItsInterestOnTheEntry() {
        Store.loadJson("""
            {"cfm_loanbill": [{"id": 22, "org": 100, "billstatus": "C", "confirmstatus": "yetconfirm", "drawtype": "partpayment", "loantype": "loan",
               "drawamount": 500, "notrepayamount": 500, "repayplan_entry": [{"exrepaymentdate": "2020-01-01", "enotrepayamount": 500}],
               "interest_entry": [{"interesdate": "2020-01-01", "interestcalamount": 5}]}]}
            """);
        DynamicObject bill = push(22L);
        // A plan row dated in the past is repaid on the current date, and its interest of 5 joins
        // the 500 principal; here the converted interest equals the interest.
        assertEquals(DateUtils.getCurrentDate(), bill.getDate("bizdate"));
        assertEquals("505 [500 5 5]", bill.getBigDecimal("totalamt").toPlainString() + " "
                + amounts(bill, "loans", "e_repayamount", "e_actintamt", "e_convertactintamt"));
    }

    @Test
    void syndicateRepaymentIsSplitByTheBanksShares() {
        // 1000 split by shares 2 and 1 gives 666.67 and 333.33, rounded to two places.
        assertEquals(List.of("300 666.67", "301 333.33"), amounts(push(21L), "slbank_entry", "s_bank.id", "s_repayamount"));
    }

    @Test
    void paymentPutsInterestAndFeeOnTheirOwnRowsUntilPartOfTheBillIsPaid() {
        // Bill 50 has combined interest of 50 on one row, 8 on a row without the flag, and a paid
        // fee of 20. Bill 51 also has a surety release of 100 and an existing payment of 200.
        Store.loadJson("""
            {"cfm_repaymentbill": [{"id": 50, "org": 100, "billstatus": "C", "amount": 1000, "isfeeamtpay": true, "repayfeeamt": 20,
               "loans": [{"e_combineinst": true, "e_actintamt": 50}, {"e_actintamt": 8}]},
               {"id": 51, "org": 100, "billstatus": "C", "amount": 1000, "issuretyrepay": true, "isfeeamtpay": true, "repayfeeamt": 20,
               "loans": [{"e_combineinst": true, "e_actintamt": 50}]}],
             "fbd_suretyreleasebill": [{"repaybillid": 51, "amount": 100}],
             "cas_paybill": [{"id": 60, "entry": [{"e_sourcebillid": 51, "e_payableamt": 200}]}]}
            """);
        ListView l = Host.openList("cfm_repaymentbill");
        l.selectRows(50L);
        l.invokeOperation("pushandsave2pay");
        // Index 0 is payment 60 from the loaded data, so the new bill is at index 1. The principal
        // stays whole at 1000, interest 50 and fee 20 get their own remarked rows, and the 8 on
        // the uncombined row does not appear.
        DynamicObject pay = Store.all("cas_paybill").get(1);
        assertEquals(List.of("1000 ", "50 利息", "20 费用"), amounts(pay, "entry", "e_payableamt", "e_remark"));
        assertEquals("cfm_repaymentbill 50", pay.getString("sourcebilltype") + " " + pay.getDynamicObjectCollection("billhead_lk").get(0).getLong("billhead_lk_sbillid"));
        l.selectRows(51L);
        l.invokeOperation("pushandsave2pay");
        // Bill 51 already has a payment of 200 and a surety release of 100, so it yields a single
        // row with no separate interest or fee rows.
        assertEquals(List.of("750"), amounts(Store.all("cas_paybill").get(2), "entry", "e_payableamt"));
    }
}

/*
 * Tests the rate-adjustment bill lists and batch bill creation against a fixed set of currencies,
 * reference rates with quotes, financing varieties, contracts, drawdowns and existing adjustment
 * bills. list builds the list parameters the list plugin reads: the bill form, a biztype custom
 * param and an optional contractBills preset. The tests check which rows and F7 or column filter
 * values a list offers. They also check that the new operation opens the batch dialog and that
 * closing it adds a bill. Finally, CreateRateAdjustBill must fill bond drawdown rows from each
 * drawdown's own reference rate.
 */
package kd.tmc.cfm.formplugin.rateadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class RateAdjustBillListTest {

    @BeforeEach
    void load() {
        Store.clear();
        Store.loadJson("""
            {"bd_currency": [{"id": 1, "number": "CNY"}],
             "md_referrate": [{"id": 50, "number": "LPR", "quotes": [{"quotedate": "2024-01-01", "rate": 3.45}]},
               {"id": 51, "number": "SHIBOR", "quotes": [{"quotedate": "2024-01-01", "rate": 2}]}],
             "cfm_financingvarieties": [{"id": 61, "finsource": "bank"}, {"id": 62, "finsource": "bond"}, {"id": 63, "finsource": "bank", "isleaf": "0"}],
             "cfm_loancontractbill": [{"id": 10, "billno": "HT-1", "loantype": "loan", "currency": 1, "interesttype": "fixed"},
               {"id": 11, "billno": "HT-2", "loantype": "loan"}, {"id": 12, "billno": "BO-1", "loantype": "bond", "bondtype": "floatratebond", "currency": 1}],
             "cfm_loanbill": [{"id": 20, "sourcebillid": 10, "billstatus": "C", "confirmstatus": "yetconfirm", "currency": 1,
                "interesttype": "fixed", "loanrate": 4},
               {"id": 21, "sourcebillid": 12, "billstatus": "C", "confirmstatus": "yetconfirm", "currency": 1, "loantype": "bond",
                "interesttype": "float", "referencerate": 51, "ratesign": "add"},
               {"id": 22, "sourcebillid": 12, "billstatus": "C", "confirmstatus": "yetconfirm", "currency": 1, "loantype": "bond",
                "interesttype": "float", "referencerate": 51, "ratesign": "add"}],
             "cfm_rateadjustbill": [{"id": 30, "loancontractbill": 10, "creditortype": "settlecenter"},
               {"id": 31, "loancontractbill": 10}, {"id": 32, "loancontractbill": 11}]}
            """);
    }

    /**
     * contracts is a contract bill number such as HT-1, or null for no preset; the list always
     * opens as bos_list over the given bill form.
     */
    static ListView list(String billFormId, String bizType, String contracts) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        p.setCustomParam("biztype", bizType);
        p.setCustomParam("contractBills", contracts);
        return (ListView) Host.open(p, null);
    }

    @Test
    void listHidesUnauditedSettlementBillsTakesTheContractPresetAndLimitsProducts() {
        // Bill 30 has creditor type settlecenter and is left out, while 31 and 32 are shown; with
        // HT-1 preset, only the bill on contract 10 remains.
        assertEquals(List.of(31L, 32L), list("cfm_rateadjustbill", "loan", null).getRows());
        assertEquals(List.of(31L), list("cfm_rateadjustbill", "loan", "HT-1").getRows());
        // Variety 61 is offered as a loan product; 62 has a bond finsource and 63 is not a leaf,
        // so neither appears, and the bond list offers only 62.
        assertEquals(List.of(61L), list("cfm_rateadjustbill", "loan", null).filterF7("loancontractbill.finproduct"));
        assertEquals(List.of(62L), list("cfm_rateadjustbill_bond", "bond", null).filterColumn("loancontractbill.finproduct.number"));
    }

    @Test
    void newOpensTheBatchDialogWhichCreatesOneBillPerContract() {
        ListView l = list("cfm_rateadjustbill", "loan", null);
        // The new operation opens no bill form; it shows the batch dialog with dataSource cfm.
        l.invokeOperation("new");
        assertEquals("ifm_rateadjust_batch cfm", l.lastShownForm().getFormId() + " " + l.lastShownForm().getCustomParam("dataSource"));
        FormView batch = Host.openShown(l);
        // Closing the dialog with contract 10, rate 4.5 and rateadjustcycle 0 is what triggers the
        // bill creation.
        batch.closeWith(new HashMap<>(Map.of("contractbill", "[10]", "intdate", "2024-06-01", "interestrate", new BigDecimal("4.5"),
                "rateadjustcycle", 0)));
        // Two bills were visible before, so three rows means exactly one bill was added, read here
        // as the last row.
        assertEquals(3, l.getRows().size());
        DynamicObject row = Store.find("cfm_rateadjustbill", l.getRows().get(2)).getDynamicObjectCollection("entry").get(0);
        // The entry links drawdown 20, the only drawdown of contract 10, with its old rate 4 and
        // the new rate 4.5.
        assertEquals("20 4 4.5", row.getLong("ldrawbill") + " " + row.getBigDecimal("lloanrate") + " " + row.getBigDecimal("afteradjustrate"));
    }

    @Test
    void bondDrawdownsEachRateOnTheirOwnReferenceAndKeepTheChosenOne() {
        // The chosen reference is rate 50, quoted at 3.45, while both bond drawdowns of contract
        // 12 point at rate 51, quoted at 2.
        Map<String, Object> data = new HashMap<>(Map.of("contractbill", "[12]", "intdate", "2024-06-01", "rateadjustcycle", 0,
                "referencerate", Store.find("md_referrate", 50L), "ratesign", "add", "ratefloatpoint", new BigDecimal(50)));
        DynamicObject bill = CreateRateAdjustBill.createRateAdjustBill(data,
                new HashMap<>(Map.of("dataSource", "bond", "formId", "cfm_rateadjustbill_bond", "dataSrc", "rateAdjust"))).get(0);
        // Each row gets 2.5, which is the drawdown's own quote of 2 plus 50 float points read as
        // 0.50, not 3.45 plus 0.50; the row still stores the chosen reference id 50.
        assertEquals(List.of("50 2.500000", "50 2.500000"), bill.getDynamicObjectCollection("entry").stream()
                .map(r -> r.getLong("afterlrefrate") + " " + r.getBigDecimal("afteradjustrate")).collect(Collectors.toList()));
    }
}

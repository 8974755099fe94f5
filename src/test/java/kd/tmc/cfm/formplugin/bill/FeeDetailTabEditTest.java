/*
 * Checks the fee-detail tab on loan contracts and drawdowns. Fee bills whose entries point at the
 * bill or its drawdowns, in the bill's currency, are listed with a fee rate, and the contract also
 * shows total fees and a comprehensive cost rate. The store is cleared and reloaded before each
 * test, so both tests start from contract 30, audited drawdown 10, drawdown 11 in status A and
 * three fee bills.
 */
package kd.tmc.cfm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FeeDetailTabEditTest {

    @BeforeEach
    void load() {
        Store.clear();
        // Currency 1 has amount precision 2. F3 is in currency 2 and drawdown 11 is in status A,
        // and the contract figures below leave both out.
        Store.loadJson("{\"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}, {\"id\": 2}],"
                + "\"cfm_loancontractbill\": [{\"id\": 30, \"currency\": 1, \"amount\": 2000000, \"startdate\": \"2024-01-01\","
                + " \"enddate\": \"2025-01-01\", \"term\": \"1y\", \"basis\": \"Actual_365\"}],"
                + "\"cfm_loanbill\": [{\"id\": 10, \"sourcebillid\": 30, \"billstatus\": \"C\", \"currency\": 1, \"drawamount\": 1000000,"
                + " \"startintdate\": \"2024-02-01\", \"expiredate\": \"2024-08-01\", \"term\": \"6m\", \"basis\": \"Actual_360\","
                + " \"interest_entry\": [{\"interestcalamount\": 30000}, {\"interestcalamount\": 10000}]},"
                + " {\"id\": 11, \"sourcebillid\": 30, \"billstatus\": \"A\", \"interest_entry\": [{\"interestcalamount\": 999}]}],"
                + "\"tmc_feebill\": [{\"currency\": 1, \"billno\": \"F1\", \"entry\": [{\"srcbillid\": 10, \"producttype\": 1001, \"feeamount\": 12000}]},"
                + " {\"currency\": 1, \"billno\": \"F2\", \"entry\": [{\"srcbillid\": 30, \"producttype\": 2001, \"feeamount\": 8000}]},"
                + " {\"currency\": 2, \"billno\": \"F3\", \"entry\": [{\"srcbillid\": 30, \"producttype\": 2001, \"feeamount\": 5000}]}]}");
    }

    private static List<DynamicObject> fees(FormView view) {
        return view.getModel().getEntryEntity("feedetailentry");
    }

    @Test
    void contractTabListsItsAndItsDrawdownsFeesAndTheComprehensiveCostRate() {
        // The contract tab lists F1 from drawdown 10 without a rate. F2 is rated over the
        // contract's 366 days, since 2024 is a leap year.
        FormView contract = Host.open("cfm_loancontract_bl_l", 30L);
        List<DynamicObject> fees = fees(contract);
        assertEquals(2, fees.size());
        assertEquals("F1", fees.get(0).getString("fd_feebillno"));
        assertNull(fees.get(0).get("fd_feerate"));
        // 8000 * 365 * 100 / (2000000 * 366 days)
        assertEquals(new BigDecimal("0.3989"), fees.get(1).get("fd_feerate"));
        // The total is 12000 + 8000; F3's 5000 in currency 2 is not counted.
        assertEquals(new BigDecimal("20000.00"), contract.getModel().getValue("totalfeeamount"));
        // (40000 audited drawdown interest + 20000 fees) * 365 * 100 / (2000000 * 366)
        assertEquals(new BigDecimal("2.99"), contract.getModel().getValue("compcostrate"));
        // Filling the tab does not mark the contract changed.
        assertEquals(false, contract.getModel().getDataChanged());
    }

    @Test
    void drawdownRatesItsFeeOnItsInterestDaysAndBasisAndNeedsATerm() {
        // Drawdown 10 runs 182 days, from 2024-02-01 to 2024-08-01, on an Actual_360 basis.
        FormView loan = Host.open("cfm_loanbill_b_l", 10L);
        // 12000 * 360 * 100 / (1000000 * 182 days)
        assertEquals(new BigDecimal("2.3736"), fees(loan).get(0).get("fd_feerate"));
        // Emptying the term clears the fee rate and posts a single tip.
        loan.getModel().setValue("term", "");
        assertNull(fees(loan).get(0).get("fd_feerate"));
        assertEquals("[tip: 期限不能为空。]", loan.getNotifications().toString());
    }
}

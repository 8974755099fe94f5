/*
 * Checks the latest rate and cost rate that the loan-contract lists work out for each row of a
 * page. The setup loads one fixed set of data into Store: fixed, floating, extended, adjusted and
 * closed contracts, one perpetual bond, two reference rates with one quote each, and one drawn
 * loan with its interest bill. Each test opens a list through Host and finds a row by bill number
 * with row. It compares rates with assertRate, so a rate's scale never decides the result.
 */
package kd.tmc.cfm.formplugin.contractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class ContractRateListTest {

    @BeforeEach
    void load() {
        // Clearing first means each test sees only this data plus whatever the test itself loads
        // on top.
        Store.clear();
        Store.loadJson("""
            {"bos_org": [{"id": 1}],
             "md_referrate": [{"id": 71, "number": "LPR1Y", "quotes": [{"quotedate": "2024-01-01", "rate": 3.45}]},
               {"id": 72, "number": "LPR5Y", "quotes": [{"quotedate": "2024-01-01", "rate": 4.2}]}],
             "cfm_financingvarieties": [{"id": 52, "perpetualbond": true}],
             "cfm_loancontractbill": [
               {"id": 3000000401, "billno": "FIX-EXT", "org": 1, "interesttype": "fixed", "startinterestrate": 4,
                "renewalexpiredate": "2025-03-01", "enddate": "2025-03-01", "term": "1y"},
               {"id": 3000000402, "billno": "FIX", "org": 1, "interesttype": "fixed", "startinterestrate": 3.6},
               {"id": 3000000403, "billno": "FLOAT", "org": 1, "interesttype": "float", "referencerate": 71, "ratesign": "+",
                "ratefloatpoint": 50},
               {"id": 3000000404, "billno": "FLOAT-ADJ", "org": 1, "interesttype": "float", "referencerate": 71,
                "ratesign": "+", "ratefloatpoint": 50, "isnofixedterm": true, "enddate": "2030-01-01", "term": "5y"},
               {"id": 3000000405, "billno": "DONE", "org": 1, "interesttype": "float", "contractstatus": "closed",
                "referencerate": 71, "latestrate": 2.5}],
             "cfm_loancontract_bo": [{"id": 3000000406, "billno": "BO", "org": 1, "finproduct": 52, "enddate": "2030-01-01",
               "term": "5y"}],
             "cfm_contractextendbill": [{"sourcebillid": 3000000401, "prevrenewalexpiredate": "2024-03-01",
               "isadjustinterestrate": true, "renewalinterestrate": 4.5}],
             "cfm_rateadjustbill": [
               {"loancontractbill": 3000000401, "adjustele": "adjustcontract", "adjusteffectdate": "2024-05-01", "afterinterestrate": 4.8},
               {"loancontractbill": 3000000404, "adjustele": "adjustcontract", "adjusteffectdate": "2024-02-01",
                "afterrefrate": 72, "afterratesign": "-", "afterratefloatpoint": 20},
               {"loancontractbill": 3000000404, "adjustele": "adjustcontract", "adjusteffectdate": "2099-01-01",
                "afterrefrate": 71, "afterratesign": "+", "afterratefloatpoint": 90}],
             "cfm_loanbill": [{"id": 3000000411, "loancontractbill": 3000000402, "billstatus": "C", "drawamount": 1000,
               "startintdate": "2024-01-01", "expiredate": "2024-12-31"}],
             "cfm_interestbill": [{"sourcebillid": 3000000411, "billstatus": "C", "actualinstamt": 36.5}]}
            """);
    }

    /**
     * Only the current page is searched, and orElseThrow fails the test when no row there has the
     * bill number.
     */
    static DynamicObject row(ListView l, String billno) {
        return l.getPage().stream().filter(r -> billno.equals(r.getString("billno"))).findFirst().orElseThrow();
    }

    /**
     * compareTo ignores scale, so "4.0" matches 4.00. A null or non-BigDecimal value fails with an
     * exception rather than a failed assertion.
     */
    static void assertRate(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void pageRowsGetTheirLatestAndCostRates() {
        ListView l = Host.openList("cfm_loancontract_bl_l");
        // The extension's 4.5 starts at 2024-03-01, but the adjustment effective 2024-05-01 is
        // later, so its 4.8 is the latest rate.
        assertRate("4.8", row(l, "FIX-EXT").get("latestrate"));
        assertRate("3.6", row(l, "FIX").get("latestrate"));
        // Reference rate 71 quotes 3.45, and sign "+" with 50 float points adds 0.50, giving 3.95.
        assertRate("3.95", row(l, "FLOAT").get("latestrate"));
        // The 2024-02-01 adjustment switches to rate 72 (4.2) minus 20 points, so 4.2 - 0.20 =
        // 4.0. The 2099 adjustment is not yet in effect and is ignored.
        assertRate("4.0", row(l, "FLOAT-ADJ").get("latestrate"));
        // The closed contract keeps its stored 2.5 instead of taking 3.45 from its reference rate.
        assertRate("2.5", row(l, "DONE").get("latestrate"));
        // FIX's audited loan drew 1000 and its audited interest is 36.5, and 36.5 / 1000 = 3.65%.
        assertRate("3.65", row(l, "FIX").get("compcostrate"));
        assertRate("0", row(l, "FLOAT").get("compcostrate"));
        // A contract with no fixed term shows a single space as its term and no end date, even
        // though both are stored.
        assertEquals(" ", row(l, "FLOAT-ADJ").get("term"));
        assertNull(row(l, "FLOAT-ADJ").get("enddate"));
        assertEquals("1y", row(l, "FIX-EXT").get("term"));

        // With the column hidden, the latest rate is left at 0 and the cost rate is still filled.
        l.setColumnVisible("latestrate", false);
        assertRate("0", row(l, "FIX").get("latestrate"));
        assertRate("3.65", row(l, "FIX").get("compcostrate"));
    }

    @Test
    void extensionRateWinsOverAnEarlierAdjustment() {
        // This extension starts at 2024-06-01, after the 2024-05-01 adjustment, so its 5.1 becomes
        // the latest rate.
        Store.loadJson("{\"cfm_contractextendbill\": [{\"sourcebillid\": 3000000401, \"prevrenewalexpiredate\": \"2024-06-01\","
                + "\"isadjustinterestrate\": true, \"renewalinterestrate\": 5.1}]}");
        assertRate("5.1", row(Host.openList("cfm_loancontract_bl_l"), "FIX-EXT").get("latestrate"));
    }

    @Test
    void perpetualBondsShowNoTermOrEndDate() {
        // Financing variety 52 is marked perpetual, which blanks the stored term and end date.
        DynamicObject bond = row(Host.openList("cfm_loancontract_bo"), "BO");
        assertNull(bond.get("term"));
        assertNull(bond.get("enddate"));
    }
}

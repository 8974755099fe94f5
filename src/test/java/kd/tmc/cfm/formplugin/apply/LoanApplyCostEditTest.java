/*
 * Checks the cost entry of the loan application form: the fixed interest row, cost-item rows and
 * the comprehensive cost they add up to. A final test covers the actual cost loaded from drawn
 * loans and paid interest.
 */
package kd.tmc.cfm.formplugin.apply;

import static kd.tmc.cfm.formplugin.apply.ApplyData.dec;
import static kd.tmc.cfm.formplugin.apply.LoanApplyEditPluginTest.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class LoanApplyCostEditTest {

    /**
     * 01-01 to 04-10 is 100 days, so 10000 × 3.65% × 100 ÷ 365 = 100.00. That row alone makes the
     * comprehensive cost 100.00 and its rate 3.65.
     */
    @Test
    void theInterestRowCostsRateTimesDaysTimesAmountOverAYearOf365() {
        FormView v = ApplyData.open(null);
        IDataModel m = v.getModel();
        assertEquals("利息", m.getValue("textcost", 0));
        assertEquals(false, v.getEnable("costamt#0"));
        m.setValue("startdate", "2024-01-01");
        m.setValue("enddate", "2024-04-10");
        m.setValue("amount", dec("10000.00"));
        m.setValue("interestrate", dec("3.65"));
        assertEquals(dec("3.65"), m.getValue("costrate", 0));
        assertEquals(dec("100.00"), m.getValue("costamt", 0));
        assertEquals(dec("100.00"), m.getValue("compcost"));
        assertEquals(dec("3.65"), m.getValue("compcostrate"));
        // An end date before the start date leaves the last cost of 100.00 in place.
        m.setValue("enddate", "2023-12-01");
        assertEquals(dec("100.00"), m.getValue("costamt", 0));
        m.setValue("isneedscheme", true);
        assertEquals(false, v.getVisible("costpanel"));

        // Imported data also gets the single interest row; 20000 over the same 100 days costs
        // 200.00.
        FormView imported = Host.open("cfm_loan_apply");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("amount", dec("20000.00"));
        row.put("interestrate", dec("3.65"));
        row.put("startdate", "2024-01-01");
        row.put("enddate", "2024-04-10");
        imported.importData(row);
        assertEquals(1, imported.getModel().getEntryRowCount("costentry"));
        assertEquals(dec("200.00"), imported.getModel().getValue("compcost"));
    }

    @Test
    void aPickedCostItemFillsItsRowAndTheRowsSumToTheCost() {
        FormView v = ApplyData.open(null);
        IDataModel m = v.getModel();
        m.createNewEntryRow("costentry");
        // Clicking the cost text on the new row 1 opens the cfm_costitem list; picking item 80
        // fills both the text and the cost field of that row.
        v.click("textcost");
        assertEquals("cfm_costitem", ((ListShowParameter) v.lastShownForm()).getBillFormId());
        ListView lookup = (ListView) Host.openShown(v);
        lookup.selectRows(80L);
        lookup.closeWith(lookup.getSelectedRows());
        assertEquals("手续费", m.getValue("textcost", 1));
        assertEquals(80L, pk(m.getValue("cost", 1)));
        assertNull(m.getValue("samplecost"));
        // The interest row costs nothing here because no amount is set, so the comprehensive cost
        // equals the 50.00 of row 1.
        m.setValue("costamt", dec("50.00"), 1);
        assertEquals(dec("50.00"), m.getValue("compcost"));
        // Deleting the interest row is refused with an error notification; deleting row 1 brings
        // the cost back to zero.
        m.deleteEntryRow("costentry", 0);
        assertEquals("error: 利息行不允许删除。", v.getNotifications().get(0));
        m.deleteEntryRow("costentry", 1);
        assertTrue(ApplyData.isZero(m.getValue("compcost")));
    }

    @Test
    void theActualCostIsTheInterestPaidOnTheLoansDrawnUnderItsContracts() {
        // Application 1 reaches loans 7 and 8 through contract 5. Loan 8 is not audited, so its
        // 500 is left out, and the 999 bill of loan 7 is not audited either, which leaves 3000.
        // Application 2 needs a scheme and reaches loan 9 through contract 6.
        ApplyData.open("{\"cfm_loan_apply\": [{\"id\": 1, \"company\": 100, \"billstatus\": \"C\"},"
                + " {\"id\": 2, \"company\": 100, \"billstatus\": \"C\", \"isneedscheme\": true}],"
                + "\"cfm_loancontractbill\": [{\"id\": 5, \"loanapply\": 1}, {\"id\": 6, \"loanapply\": 2}],"
                + "\"cfm_loanbill\": [{\"id\": 7, \"billstatus\": \"C\", \"loancontractbill\": 5, \"drawamount\": 100000,"
                + "  \"startintdate\": \"2024-01-01\", \"expiredate\": \"2024-12-31\"},"
                + " {\"id\": 8, \"billstatus\": \"A\", \"loancontractbill\": 5, \"drawamount\": 50000,"
                + "  \"startintdate\": \"2024-01-01\", \"expiredate\": \"2024-12-31\"},"
                + " {\"id\": 9, \"billstatus\": \"C\", \"loancontractbill\": 6, \"drawamount\": 36500,"
                + "  \"startintdate\": \"2024-01-01\", \"expiredate\": \"2024-12-31\"}],"
                + "\"cfm_interestbill\": [{\"sourcebillid\": 7, \"billstatus\": \"C\", \"actualinstamt\": 3000},"
                + " {\"sourcebillid\": 7, \"billstatus\": \"B\", \"actualinstamt\": 999},"
                + " {\"sourcebillid\": 8, \"billstatus\": \"C\", \"actualinstamt\": 500},"
                + " {\"sourcebillid\": 9, \"billstatus\": \"C\", \"actualinstamt\": 730}]}");
        IDataModel m = Host.open("cfm_loan_apply", 1L).getModel();
        assertEquals(dec("3000"), m.getValue("factcompcost"));
        // 3000 × 36500 ÷ (100000 × 365) = 3.0000.
        assertEquals(dec("3.0000"), m.getValue("factcompcostrate"));
        IDataModel scheme = Host.open("cfm_loan_apply", 2L).getModel();
        // With a scheme the cost goes to the _scheme fields: 730 × 36500 ÷ (36500 × 365) = 2.0000,
        // and the plain cost field stays zero.
        assertEquals(dec("730"), scheme.getValue("factcompcost_scheme"));
        assertEquals(dec("2.0000"), scheme.getValue("factcompcostrate_scheme"));
        assertTrue(ApplyData.isZero(scheme.getValue("factcompcost")));
    }
}

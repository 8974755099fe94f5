/*
 * Checks the header credit-limit lookup and the creditor lookup of the loan application form. The
 * tests read the QFilter lists of the shown lookups as text and check what a pick writes back into
 * the form.
 */
package kd.tmc.cfm.formplugin.apply;

import static kd.tmc.cfm.formplugin.apply.ApplyData.dec;
import static kd.tmc.cfm.formplugin.apply.ApplyData.lookup;
import static kd.tmc.cfm.formplugin.apply.LoanApplyEditPluginTest.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** The header credit limit (LoanApplyBillCreditLimitPlugin) and the creditor lookup (LoanApplyCreditorEditPlugin). */
class LoanApplyCreditTest {

    /**
     * The lookup's QFilters as text, in the order they were added.
     */
    private static String filters(ListShowParameter lookup) {
        return lookup.getListFilterParameter().getQFilters().toString();
    }

    @Test
    void theCreditLimitLookupTakesTheHooksInputsAndThePickFillsTheUse() {
        FormView v = ApplyData.open("{\"cdm_creditlimit\": [{\"id\": 70, \"org\": 100, \"fintype\": \"finorg\", \"finorg\": 300,"
                + " \"currency\": 1, \"credittype\": 9, \"startdate\": \"2020-01-01\", \"enddate\": \"2099-01-01\", \"avaamt\": 900000}]}");
        IDataModel m = v.getModel();
        m.setValue("amount", dec("50000.00"));
        m.setValue("creditortype", "bank");
        m.setValue("creditor", 300L);
        m.setValue("textcreditor", "工商银行");
        // Before a financing product is chosen, the credit-limit lookup does not open.
        assertNull(lookup(v, "creditlimit", 0));
        m.setValue("finproduct", 60L);
        String f = filters(lookup(v, "creditlimit", 0));
        assertTrue(f.startsWith("[(org = 100), (fintype = finorg), (finorg = 300), (currency = 1), (credittype = 9), (startdate <= "), f);
        // Product 60's credit ratio of 80 makes the required available amount 50000 × 80% =
        // 40000.00, which is also the creditamt the pick fills in.
        assertTrue(f.endsWith("(avaamt >= 40000.00)]"), f);
        ApplyData.pick(v, 70L);
        assertEquals(70L, pk(m.getValue("creditlimit")));
        assertEquals(dec("40000.00"), m.getValue("creditamt"));
        assertEquals(1L, pk(m.getValue("creditcurrency")));
        // An end date later than the limit's own 2099-01-01 end clears the picked limit.
        m.setValue("enddate", "2099-06-01");
        assertNull(m.getValue("creditlimit"));
    }

    @Test
    void entrustLoansDrawOnPartnersOrOrgsAndOtherLoansOnFinancialInstitutions() {
        FormView v = ApplyData.open(null);
        IDataModel m = v.getModel();
        m.setValue("amount", dec("100.00"));
        // An entrust loan to a custom creditor filters limits by the bizpartner financing type. An
        // ec loan to an inner unit filters by org.
        m.setValue("loantype", "entrust");
        m.setValue("creditortype", "custom");
        m.setValue("textcreditor", "某客户");
        m.setValue("finproduct", 60L);
        assertTrue(filters(lookup(v, "creditlimit", 0)).contains("(fintype = bizpartner)"));
        m.setValue("loantype", "ec");
        m.setValue("creditortype", "innerunit");
        m.setValue("textcreditor", "分公司");
        // The financing product is set again after the type change before the next lookup is
        // opened.
        m.setValue("finproduct", 60L);
        assertTrue(filters(lookup(v, "creditlimit", 0)).contains("(fintype = org)"));
    }

    @Test
    void theCreditorListFollowsTheTypeLeavingOutTheCompanyAndUnusedCentres() {
        FormView v = ApplyData.open("{\"ifm_settcentersetting\": [{\"usestatus\": true, \"settlecenter\": 301},"
                + " {\"usestatus\": false, \"settlecenter\": 300}]}");
        IDataModel m = v.getModel();
        v.click("textcreditor");
        // Without a creditor type the creditor click only shows a tip.
        assertEquals("tip: 请先选择creditortype。", v.getNotifications().get(0));
        m.setValue("creditortype", "innerunit");
        v.click("textcreditor");
        ListShowParameter list = (ListShowParameter) v.lastShownForm();
        assertEquals("bos_org", list.getBillFormId());
        // For inner units the org list leaves out the company itself, org 100.
        assertEquals("[(id != 100)]", filters(list));
        ApplyData.pick(v, 200L);
        assertEquals(200L, m.getValue("creditor"));
        assertEquals("分公司", m.getValue("textcreditor"));

        // Changing the type clears the creditor text. Only settlement centres whose setting is in
        // use are listed, so 301 appears and 300 does not.
        m.setValue("creditortype", "settlecenter");
        assertNull(m.getValue("textcreditor"));
        v.click("textcreditor");
        assertEquals("[(id in [301])]", filters((ListShowParameter) v.lastShownForm()));
        int shown = v.getShownForms().size();
        // For the other type clicking the creditor opens no list, so the count of shown forms
        // stays the same.
        m.setValue("creditortype", "other");
        v.click("textcreditor");
        assertEquals(shown, v.getShownForms().size());
    }
}

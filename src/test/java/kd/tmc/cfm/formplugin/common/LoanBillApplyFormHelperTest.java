/*
 * Checks LoanBillApplyFormHelper against loan LOAN, loaded by LoanData and shown in the
 * cfm_loanbill_intplan form. It covers colouring changed fields, the org parameter that allows
 * plan changes, which change form opens for which loan form, and when a change is refused. refusal
 * adds records, expects isOpenApplyForm to refuse and returns the last notification. Records from
 * earlier calls in the same test stay loaded.
 */
package kd.tmc.cfm.formplugin.common;

import static kd.tmc.cfm.formplugin.loanbillapply.LoanData.LOAN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.tmc.cfm.formplugin.loanbillapply.LoanData;

class LoanBillApplyFormHelperTest {

    private FormView view;

    @BeforeEach
    void load() {
        LoanData.load(null);
        view = Host.open("cfm_loanbill_intplan", LOAN);
    }

    private String refusal(String moreData) {
        Store.loadJson(moreData);
        assertFalse(LoanBillApplyFormHelper.isOpenApplyForm(view, LOAN));
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    @Test
    void changedFieldsAreColouredButNotTheNumber() {
        // The edited copy differs in bill number, rate and one repayment-plan row. Only the rate
        // and the plan entry get the colour; the number is skipped, and the unchanged drawamount
        // has no metadata.
        DynamicObject last = Store.loadCopy("cfm_loanbill", LOAN);
        DynamicObject next = Store.copy(last);
        next.set("billno", "LB-002");
        next.set("loanrate", 4);
        next.getDynamicObjectCollection("repayplan_entry").get(2).set("exdrawamount", 1);
        LoanBillApplyFormHelper.showChangePropForFormView(last, next, view);
        assertEquals(Collections.singletonMap("fc", "#ED9121"), view.getControlMetadata("loanrate"));
        assertEquals("#ED9121", view.getControlMetadata("repayplan_entry").get("fc"));
        assertNull(view.getControlMetadata("billno"));
        assertNull(view.getControlMetadata("drawamount"));
    }

    @Test
    void plansChangeThroughAnApplyOnlyWhereTheOrgSaysSoAndNeverForBondsOrTheCentre() {
        DynamicObject loan = Store.loadCopy("cfm_loanbill", LOAN);
        // Without a cfm_param for org 100 the check is false, and with changeplanbyapply it is
        // true. The bond and ifm data sources are refused even then.
        assertFalse(LoanBillApplyFormHelper.validateCfmPlanParam(loan));
        Store.loadJson("{\"cfm_param\": [{\"org\": 100, \"changeplanbyapply\": true}]}");
        assertTrue(LoanBillApplyFormHelper.validateCfmPlanParam(loan));
        loan.set("datasource", "bond");
        assertFalse(LoanBillApplyFormHelper.validateCfmPlanParam(loan));
        loan.set("datasource", "ifm");
        assertFalse(LoanBillApplyFormHelper.validateCfmPlanParam(loan));
    }

    @Test
    void theChangeFormOpensForALoanOfTheBankOrInvestmentLists() {
        // From cfm_loanbill_e_l the helper opens cfm_apply_loanbill as a new bill, with "change"
        // and the loan id as custom params. The opened form shows the loan's number.
        LoanBillApplyFormHelper.openApplyForm(view, "cfm_loanbill_e_l", LOAN);
        BillShowParameter shown = (BillShowParameter) view.lastShownForm();
        assertEquals("cfm_apply_loanbill ADDNEW ADDNEW", shown.getFormId() + " " + shown.getStatus() + " " + shown.getBillStatus());
        assertEquals(Map.of("change", "change", "loanbill", LOAN), shown.getCustomParams());
        assertEquals("LB-001", Host.openShown(view).getModel().getValue("loanbillno"));

        // An investment loan opens cim_apply_loanbill, while a bond loan opens nothing and posts a
        // tip.
        LoanBillApplyFormHelper.openApplyForm(view, "cim_invest_loanbill", LOAN);
        assertEquals("cim_apply_loanbill", view.lastShownForm().getFormId());
        LoanBillApplyFormHelper.openApplyForm(view, "cfm_loanbill_bond", LOAN);
        assertEquals("tip: 单据暂不支持变更。", view.getNotifications().get(0));
    }

    @Test
    void aChangeIsRefusedUnlessTheLoanIsConfirmedAuditedDrawnAndFreeOfDocumentsInFlight() {
        // The loaded loan passes every check; each refusal below changes one condition.
        assertTrue(LoanBillApplyFormHelper.isOpenApplyForm(view, LOAN));
        Store.find("cfm_loanbill", LOAN).set("drawtype", "drawing");
        assertEquals("tip: 只有放款状态为已提款或部分还款的单据才能变更。", refusal("{}"));
        Store.find("cfm_loanbill", LOAN).set("drawtype", "drawed");
        // A rate adjust bill on contract 300, a repayment bill in status B on loan 1001 and a
        // change bill on loan 1001 each block the change. The returned tip names the blocking bill
        // by its number.
        assertTrue(refusal("{\"cfm_rateadjustbill\": [{\"billno\": \"RA-1\", \"loancontractbill\": 300}]}").contains("利率调整单RA-1"));
        assertTrue(refusal("{\"cfm_repaymentbill\": [{\"billno\": \"RP-1\", \"billstatus\": \"B\", \"loans\": [{\"e_loanbill\": 1001}]}]}")
                .contains("还款/本金收回单RP-1"));
        assertTrue(refusal("{\"cfm_apply_loanbill\": [{\"billno\": \"CH-1\", \"loanbill\": 1001}]}").contains("变更单据CH-1"));
        // Status B gives its own tip.
        Store.find("cfm_loanbill", LOAN).set("billstatus", "B");
        assertEquals("tip: 单据未审核或未确认，不允许变更。", refusal("{}"));
    }
}

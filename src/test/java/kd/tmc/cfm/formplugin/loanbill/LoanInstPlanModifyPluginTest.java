/*
 * Tests the interest-plan form over the loans in LoanData, plus its investment counterpart.
 * Opening with a loan fills the form and locks paid rows, and the loanbill lookup filters the list
 * it shows. Posted values and a change of settle plan are checked or trigger recalculation, and
 * saving writes the rows back to the loan in the Store. payDays and lastNotice turn model and view
 * state into strings the assertions compare.
 */
package kd.tmc.cfm.formplugin.loanbill;

import static kd.tmc.cfm.formplugin.loanbillapply.LoanData.LOAN;
import static kd.tmc.cfm.formplugin.loanbillapply.LoanData.d;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.tmc.cfm.formplugin.loanbillapply.LoanData;
import kd.tmc.fbp.common.util.DateUtils;

class LoanInstPlanModifyPluginTest {

    @BeforeEach
    void load() {
        // On top of LoanData.BASE this adds settle plan 51 (every 6 months on the 21st) and two
        // loans. Loan 1006 uses repaymentway debx. Loan 1007 has a prepaid first interest row.
        LoanData.load("{\"cfm_interestsettledplan\": [{\"id\": 51, \"cycle\": 6, \"settleday\": 21}],"
                + "\"cfm_loanbill\": [{\"id\": 1006, \"org\": 100, \"billstatus\": \"C\", \"repaymentway\": \"debx\"},"
                + " {\"id\": 1007, \"billno\": \"LB-007\", \"org\": 100, \"billstatus\": \"C\", \"settleintmode\": \"ykx\","
                + "  \"drawamount\": 100000, \"loanrate\": 3.65, \"startintdate\": \"2024-01-01\", \"expiredate\": \"2024-07-01\","
                + "  \"interest_entry\": [{\"intway\": \"prepayint\", \"interesdate\": \"2024-01-01\"},"
                + "   {\"intway\": \"payinterst\", \"interesdate\": \"2024-08-01\"}]}]}");
    }

    /**
     * Renders each interest row as "yy-MM-dd amount" with trailing zeros stripped, so 7920.00
     * prints as 7920. A row without a pay day gets no amount part, so its amount is never read.
     */
    private static String payDays(IDataModel m) {
        return m.getEntryEntity("interest_entry").stream().map(r -> DateUtils.formatString(r.getDate("interesdate"), "yy-MM-dd")
                + (r.getDate("interesdate") == null ? "" : " " + r.getBigDecimal("interestcalamount").stripTrailingZeros().toPlainString()))
                .collect(Collectors.toList()).toString();
    }

    private static String lastNotice(FormView v) {
        return v.getNotifications().get(v.getNotifications().size() - 1);
    }

    @Test
    void openingShowsTheLoanAndLocksItsPaidPeriods() {
        // Loan 1001's only interest row is already paid, so the account cell of row 0
        // (intaccount#0) is disabled.
        FormView v = Host.open("cfm_loanbill_intplan", LOAN);
        assertEquals("LB-001", v.getModel().getValue("loanbill"));
        assertEquals(false, v.getEnable("loanbill"));
        assertEquals(false, v.getEnable("intaccount#0"));
        // The save button is left untouched (null) until org 100's cfm_param sets
        // changeplanbyapply. After that it is disabled and updateinstplan is hidden.
        assertEquals(null, v.getEnable("bar_instplansave"));
        assertTrue(((FieldEdit) Host.open("ifm_loanbill_repayplan_l", LOAN).getControl("interestcalamount")).isMustInput());
        assertEquals(null, Host.open("cfm_loanbill_intplan").getModel().getValue("loanbill"));

        Store.loadJson("{\"cfm_param\": [{\"org\": 100, \"changeplanbyapply\": true}]}");
        v = Host.open("cfm_loanbill_intplan", LOAN);
        assertEquals(false, v.getEnable("bar_instplansave"));
        assertEquals(false, v.getVisible("updateinstplan"));
    }

    @Test
    void theLoanIsPickedFromAuditedLoansOfThisSourceWhosePlanIsNotFixedByTheWay() {
        FormView v = Host.open("cfm_loanbill_intplan");
        v.click("loanbill");
        ListShowParameter list = (ListShowParameter) v.lastShownForm();
        assertEquals("cfm_loanbill_intplan", list.getBillFormId());
        // The filter leaves out closed-out loans and the repayment ways debx, debj and dbdx, and
        // keeps only audited cfm loans of org 100. That is why 1006 (debx) is missing while 1007
        // is offered.
        assertEquals("(drawtype != closeout and (datasource = cfm) and (org in [100]) and (repaymentway not in [debx, debj, dbdx])"
                + " and (billstatus = C))", list.getListFilterParameter().getFilter().toString());
        assertEquals("[1001, 1007]", LoanData.pick(v, LOAN).getRows().toString());
        assertEquals("LB-001 LB-001", v.getModel().getValue("billno") + " " + v.getModel().getValue("loanbill"));
    }

    @Test
    void theInterestAccountLookupOffersTheCreditorsAccounts() {
        FormView v = Host.open("cfm_loanbill_intplan", LOAN);
        // The interest account lookup offers only bank-classified (B) accounts that are normal or
        // frozen.
        assertEquals("[(acctstatus in [normal, freeze] and (acctclassify = B) and (acctclassify != I))]",
                ((BasedataEdit) v.getControl("intaccount")).openLookup(0, "click").getListFilterParameter().getQFilters().toString());
    }

    @Test
    void postedValuesNeedALoanAndANewPayDay() {
        FormView v = Host.open("cfm_loanbill_intplan");
        // Without a loan the hand-plan switch is refused and reset to false, and calinstplan asks
        // no confirm.
        v.postBack("handinstplan", true);
        assertEquals("tip: 请先选择loanbill。", lastNotice(v));
        assertEquals(false, v.getModel().getValue("handinstplan"));
        v.invokeOperation("calinstplan");
        assertTrue(v.getConfirms().isEmpty());

        v = Host.open("cfm_loanbill_intplan", LOAN);
        // The new row's pay day 2024-03-21 equals the paid row's day, so it is rejected.
        v.getModel().createNewEntryRow("interest_entry");
        v.postBack("interesdate", "2024-03-21");
        assertEquals("tip: 付息日期不能重复。", lastNotice(v));
    }

    @Test
    void aNewSettlePlanRecalculatesAndItCannotBeCleared() {
        FormView v = Host.open("cfm_loanbill_intplan", LOAN);
        IDataModel m = v.getModel();
        // Clearing the settle plan is refused, so plan 50 stays in place.
        m.setValue("interestsettledplan", null);
        assertEquals(50L, m.getDataEntity().getLong("interestsettledplan"));
        // At 1,200,000 × 3.65% / 365 the daily interest is 120, so the 92 days from 24-03-21 to
        // 24-06-21 give 11040. The next period mixes principals: 24 days at 1.2m give 2880, 92
        // days at 600k give 5520 and 67 days at 300k give 2010, which add up to 10410.
        m.setValue("interestsettledplan", 51L);
        assertEquals("[24-03-21 7920, 24-06-21 11040, 24-12-21 10410, 25-01-15 750]", payDays(m));
        // Editing a pay day in a computed plan asks for a confirm under the calinstplan callback
        // id.
        m.setValue("interesdate", d("2024-11-21"), 2);
        assertEquals("handInstPlan_callBackId_calinstplan", v.getConfirms().get(0).listener.getCallBackId());
    }

    @Test
    void rowsAreAddedWithTheAccountAndPaidOrPrepaidRowsStay() {
        FormView v = Host.open("cfm_loanbill_intplan", LOAN);
        IDataModel m = v.getModel();
        // A new row takes the loan's account 400 and intstate 0.
        m.createNewEntryRow("interest_entry");
        assertEquals("400 0", m.getEntryRowEntity("interest_entry", 1).getLong("intaccount") + " " + m.getValue("intstate", 1));
        // Row 0 is paid, so deleting it is refused with a notice.
        m.deleteEntryRow("interest_entry", 0);
        assertEquals("tip: intstate为已付息的付息计划不能删除。", lastNotice(v));

        // Loan 1007's first row is a prepaid (prepayint) period, so deleting it is refused and
        // both rows remain.
        v = Host.open("cfm_loanbill_intplan", 1007L);
        ((EntryGrid) v.getControl("interest_entry")).selectRows(1);
        v.getModel().deleteEntryRow("interest_entry", 0);
        assertEquals("tip: 预扣息的首期付息计划不能删除。", lastNotice(v));
        assertEquals(2, v.getModel().getEntryRowCount("interest_entry"));
    }

    @Test
    void calculationFollowsTheRulesAfterAConfirmOrTheHandDates() {
        FormView v = Host.open("cfm_loanbill_intplan", LOAN);
        IDataModel m = v.getModel();
        // Answering Yes recalculates with quarterly plan 50. For example, 24-09-21 gets 24 days at
        // 120 plus 68 days at 60, which is 2880 + 4080 = 6960.
        v.invokeOperation("calinstplan");
        v.answer(MessageBoxResult.Yes);
        assertEquals("[24-03-21 7920, 24-06-21 11040, 24-09-21 6960, 24-12-21 3450, 25-01-15 750]", payDays(m));

        // In hand mode a blank new row (row 6) stops the calculation. Deleting rows 2 and 5
        // (24-09-21 and the blank row) leaves the hand dates to be computed.
        m.setValue("handinstplan", true);
        m.createNewEntryRow("interest_entry");
        v.invokeOperation("calinstplan");
        assertEquals("error: 付息计划第6行的付息日期不能为空。", lastNotice(v));
        m.deleteEntryRows("interest_entry", new int[]{2, 5});
        v.invokeOperation("calinstplan");
        assertEquals("[24-03-21 7920, 24-06-21 11040, 24-12-21 10410, 25-01-15 750]", payDays(m));
    }

    @Test
    void savingThePlanStoresItsRowsAndRefreshesTheForm() {
        FormView v = Host.open("cfm_loanbill_intplan", LOAN);
        // The value is set in the form before saving so that both the refreshed form and the
        // stored loan can show the amount 1.
        v.getModel().setValue("interestcalamount", 1, 0);
        v.invokeOperation("instplansave");
        assertEquals("1", v.getModel().getEntryRowEntity("interest_entry", 0).getBigDecimal("interestcalamount").toPlainString());
        assertEquals("1", Store.find("cfm_loanbill", LOAN).getDynamicObjectCollection("interest_entry").get(0).getBigDecimal("interestcalamount").toPlainString());
        assertEquals("LB-001", v.getModel().getValue("loanbill"));
    }

    @Test
    void theInvestmentPlanAsksForTheInvestmentAndPicksByTheCreditorOrg() {
        // Without an investment bill calinstplan only shows a notice. The lookup then filters by
        // creditorg instead of org.
        FormView v = Host.open("cim_invest_loanb_intplan");
        v.invokeOperation("calinstplan");
        assertEquals("tip: 请先选择投资单。", lastNotice(v));
        v.click("loanbill");
        assertTrue(((ListShowParameter) v.lastShownForm()).getListFilterParameter().getFilter().toString().contains("(creditorg in [100])"));
    }
}

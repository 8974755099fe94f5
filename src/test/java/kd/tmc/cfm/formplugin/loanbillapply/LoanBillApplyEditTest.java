/*
 * Tests the loan change (apply) form, opened through openChange the way the loan list opens it.
 * The form copies the loan's header and both plans and locks paid rows. Term and expiry edits lay
 * both plans again, and posted repayment and interest values are validated. Calculation, save and
 * submit update both the model and the Store. column renders one entry field per row as a yy-MM-dd
 * date or a plain number so rows can be compared as strings.
 */
package kd.tmc.cfm.formplugin.loanbillapply;

import static kd.tmc.cfm.formplugin.loanbillapply.LoanData.LOAN;
import static kd.tmc.cfm.formplugin.loanbillapply.LoanData.d;
import static kd.tmc.cfm.formplugin.loanbillapply.LoanData.openChange;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

class LoanBillApplyEditTest {

    @BeforeEach
    void load() {
        // On top of LoanData.BASE this adds loan 1005, which is closed out, and loan 1006, an
        // equal-instalment (debx) loan of 120000 at 12% with two monthly repayments.
        LoanData.load("{\"cfm_loanbill\": [{\"id\": 1005, \"org\": 100, \"drawtype\": \"closeout\"},"
                + " {\"id\": 1006, \"billno\": \"LB-006\", \"org\": 100, \"drawtype\": \"drawed\", \"repaymentway\": \"debx\","
                + "  \"settleintmode\": \"lsbq\", \"stageplan\": 60, \"drawamount\": 120000, \"loanrate\": 12, \"startintdate\": \"2024-01-01\","
                + "  \"expiredate\": \"2024-03-01\", \"repayplan_entry\": [{\"exrepaymentdate\": \"2024-02-01\", \"exdrawamount\": 59701.49},"
                + "  {\"exrepaymentdate\": \"2024-03-01\", \"exdrawamount\": 60298.51}]}]}");
    }

    private static List<String> column(IDataModel m, String entry, String field) {
        // Date values are formatted and any other value is cast to BigDecimal, so this suits only
        // date or decimal fields that hold a value.
        return m.getEntryEntity(entry).stream().map(r -> r.get(field) instanceof java.util.Date
                ? DateUtils.formatString(r.getDate(field), "yy-MM-dd") : ((BigDecimal) r.get(field)).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    private static String lastNotice(FormView v) {
        return v.getNotifications().get(v.getNotifications().size() - 1);
    }

    @Test
    void openingWithALoanCopiesItsHeaderAndPlansAndLocksWhatIsPaid() {
        // The copy brings over LB-001, datasource cfm, term 1y, the three repayment dates and the
        // single paid interest row.
        FormView v = openChange("cfm_apply_loanbill", LOAN);
        IDataModel m = v.getModel();
        assertEquals("LB-001 cfm 1y", m.getValue("loanbillno") + " " + m.getValue("datasource") + " " + m.getValue("term"));
        assertEquals("[24-07-15, 24-10-15, 25-01-15]", column(m, "repayplan_entry", "exrepaymentdate").toString());
        assertEquals("[24-03-21]", column(m, "interest_entry", "interesdate").toString());
        // The repaid repayment row's amount and the paid interest row's date are locked, while the
        // start-of-interest date stays editable.
        assertEquals(false, v.getEnable("exdrawamount#0"));
        assertEquals(false, v.getEnable("interesdate#0"));
        assertEquals(true, v.getEnable("startintdate"));
        // Opened as the cim form, the same loan gets datasource invest.
        assertEquals("invest", openChange("cim_apply_loanbill", LOAN).getModel().getValue("datasource"));

        // The loan record is changed in the Store before the form is reopened. An endinstdate on
        // the loan locks the term.
        Store.find("cfm_loanbill", LOAN).set("endinstdate", d("2024-03-20"));
        assertEquals(false, openChange("cfm_apply_loanbill", LOAN).getEnable("term"));
    }

    @Test
    void theLoanIsPickedFromTheListOfDrawnLoans() {
        FormView v = Host.open("cfm_apply_loanbill");
        v.click("loanbillno");
        ListShowParameter list = (ListShowParameter) v.lastShownForm();
        assertEquals("cfm_loanbill", list.getBillFormId());
        // Only drawn or partly repaid loans of datasource cfm or ifm in org 100 are offered, so
        // the closed-out loan 1005 is missing.
        assertEquals("[(drawtype in [drawed, partpayment] and (datasource in [cfm, ifm]) and (org in [100]))]",
                list.getListFilterParameter().getQFilters().toString());
        assertEquals("[1001, 1006]", LoanData.pick(v, LOAN).getRows().toString());
        assertEquals("LB-001", v.getModel().getValue("loanbillno"));
        // Picking the loan copies all three repayment rows.
        assertEquals(3, v.getModel().getEntryRowCount("repayplan_entry"));
    }

    @Test
    void accountLookupsOfferUsableAccountsOfTheCreditorsKind() {
        FormView v = openChange("cfm_apply_loanbill", LOAN);
        // For a bank creditor the lookup offers B accounts. After switching to settlecenter
        // creditor 77 it offers internal (I) accounts of bank 77 in the loan's currency 1.
        assertEquals("[(acctstatus in [normal, freeze] and (acctclassify = B) and (acctclassify != I))]",
                ((BasedataEdit) v.getControl("repayaccount")).openLookup(0, "click").getListFilterParameter().getQFilters().toString());
        v.getModel().setValue("creditortype", "settlecenter");
        v.getModel().setValue("creditor", 77L);
        assertEquals("[(acctstatus in [normal, freeze] and (acctclassify = I) and (bank.id = 77) and (currency.fbasedataid = 1))]",
                ((BasedataEdit) v.getControl("intaccount")).openLookup(0, "click").getListFilterParameter().getQFilters().toString());
    }

    @Test
    void noOperationRunsBeforeALoanIsChosen() {
        FormView v = Host.open("cfm_apply_loanbill");
        // Saving without a loan is refused, and no apply bill reaches the Store.
        v.invokeOperation("save");
        assertEquals("tip: 请先选择loanbillno。", lastNotice(v));
        assertTrue(Store.all("cfm_apply_loanbill").isEmpty());
    }

    @Test
    void aNewTermMovesTheExpiryAndLaysBothPlansAgain() {
        FormView v = openChange("cfm_apply_loanbill", LOAN);
        IDataModel m = v.getModel();
        // Term 2y moves the expiry from 2024-01-15 to 2026-01-15, and the last repayment row
        // follows it. Pay days run quarterly on the 21st up to 25-12-21 and end on the expiry.
        m.setValue("term", "2y");
        assertEquals(d("2026-01-15"), m.getValue("expiredate"));
        assertEquals("[24-07-15, 24-10-15, 26-01-15]", column(m, "repayplan_entry", "exrepaymentdate").toString());
        assertEquals("[24-03-21, 24-06-21, 24-09-21, 24-12-21, 25-03-21, 25-06-21, 25-09-21, 25-12-21, 26-01-15]",
                column(m, "interest_entry", "interesdate").toString());
        assertTrue(lastNotice(v).contains("还款计划和付息计划"));

        // An expiry of 2025-07-15 gives term 1y6m. A start date of 2023-12-01 lies before the
        // contract start of 2024-01-01, so it is rejected and the value stays 2024-01-15.
        m.setValue("expiredate", d("2025-07-15"));
        assertEquals("1y6m", m.getValue("term"));
        v.postBack("startintdate", "2023-12-01");
        assertEquals("tip: 起息日期应晚于或等于合同开始日期，早于合同结束日期。", lastNotice(v));
        assertEquals(d("2024-01-15"), m.getValue("startintdate"));
    }

    @Test
    void repaymentRowsKeepSummingToTheDrawnAmount() {
        FormView v = openChange("cfm_apply_loanbill", LOAN);
        IDataModel m = v.getModel();
        ((EntryGrid) v.getControl("repayplan_entry")).selectRows(1);
        // 2024-07-01 is rejected with a notice ending in 2024-07-15, the date of the repaid row 0.
        v.postBack("exrepaymentdate", "2024-07-01");
        assertTrue(lastNotice(v).endsWith("2024-07-15。"));
        v.postBack("exrepaymentdate", "2025-01-15");
        assertEquals("tip: 预计还款日期不能重复。", lastNotice(v));
        // 600000 + 700000 + 300000 exceeds the drawn 1,200,000, so the value is rejected. With
        // 600000 the last row takes the remainder of 0, and with 500000 it takes 100000.
        v.postBack("exdrawamount", "700000");
        assertEquals("tip: 计划还款金额合计不能大于提款金额。", lastNotice(v));
        v.postBack("exdrawamount", "600000");
        assertEquals("[600000, 600000, 0]", column(m, "repayplan_entry", "exdrawamount").toString());
        v.postBack("exdrawamount", "500000");
        assertEquals("[600000, 500000, 100000]", column(m, "repayplan_entry", "exdrawamount").toString());

        // A new row starts at amount 0 with account 400 and repaymentmodifier 1.
        m.createNewEntryRow("repayplan_entry");
        assertEquals("0 400 手工调整 1", m.getValue("exdrawamount", 3).toString() + " " + m.getEntryRowEntity("repayplan_entry", 3)
                .getLong("repayaccount") + " " + m.getValue("repaymentdesc", 3) + " " + m.getEntryRowEntity("repayplan_entry", 3).getLong("repaymentmodifier"));
        m.deleteEntryRow("repayplan_entry", 0);
        assertEquals("tip: repaystate为已还款的还款计划不能删除。", lastNotice(v));
        // After rows 2 and 3 are deleted, the last remaining row takes the whole remainder:
        // 1,200,000 − 600,000 leaves 600000.
        m.deleteEntryRows("repayplan_entry", new int[]{2, 3});
        assertEquals("[600000, 600000]", column(m, "repayplan_entry", "exdrawamount").toString());
    }

    @Test
    void interestDaysAreCheckedThenTheirChangeAsksToRecalculate() {
        FormView v = openChange("cfm_apply_loanbill", LOAN);
        IDataModel m = v.getModel();
        m.createNewEntryRow("interest_entry");
        assertEquals("0 400", m.getValue("intstate", 1) + " " + m.getEntryRowEntity("interest_entry", 1).getLong("intaccount"));
        // 2024-01-10 lies before the start of interest and 2024-03-01 lies before the last paid
        // day, so both are rejected. 2024-06-21 is accepted and asks to recalculate.
        v.postBack("interesdate", "2024-01-10");
        assertEquals("tip: 付息日期必须晚于起息日期2024-01-15。", lastNotice(v));
        v.postBack("interesdate", "2024-03-01");
        assertEquals("tip: 付息日期必须晚于最后一次已付息的付息日期2024-03-21。", lastNotice(v));
        v.postBack("interesdate", "2024-06-21");
        assertEquals("handInstPlan_callBackId_calinstplan", v.getConfirms().get(0).listener.getCallBackId());
        m.createNewEntryRow("interest_entry");
        v.postBack("interesdate", "2024-06-21");
        assertEquals("tip: 付息日期不能重复。", lastNotice(v));
    }

    @Test
    void theHandPlanSwitchNeedsALoanAndOpensTheManualButtons() {
        FormView v = Host.open("cfm_apply_loanbill");
        // Without a loan the switch is reset to false, and the manual new-row button stays
        // disabled.
        v.getModel().setValue("handinstplan", true);
        assertEquals(false, v.getModel().getValue("handinstplan"));
        assertEquals(false, v.getEnable("instplannewentry"));

        v = openChange("cfm_apply_loanbill", LOAN);
        v.getModel().setValue("handinstplan", true);
        assertEquals(true, v.getEnable("instplannewentry"));
        assertEquals(true, v.getEnable("calinstplan"));
    }

    @Test
    void calculationAsksFirstOrFollowsTheHandDates() {
        FormView v = openChange("cfm_apply_loanbill", LOAN);
        IDataModel m = v.getModel();
        // A blank repayment date in row 3 stops calinstplan with an error.
        m.setValue("exrepaymentdate", null, 2);
        v.invokeOperation("calinstplan");
        assertEquals("error: 还款计划第3行的预计还款日期不能为空。", lastNotice(v));
        m.setValue("exrepaymentdate", d("2025-01-15"), 2);
        v.invokeOperation("calinstplan");
        v.answer(MessageBoxResult.Yes);
        // The amounts match quarterly plan 50. For example, 3450 is 24 days at 60 plus 67 days at
        // 30 (1440 + 2010).
        assertEquals("[7920, 11040, 6960, 3450, 750]", column(m, "interest_entry", "interestcalamount").toString());

        m.setValue("handinstplan", true);
        // In hand mode moving a day asks no confirm and recalculates at once. The last period from
        // 24-11-21 to 25-01-15 is 55 days at 30, which gives 1650.
        m.setValue("interesdate", d("2024-11-21"), 3);
        assertTrue(v.getConfirms().isEmpty());
        assertEquals("[24-03-21, 24-06-21, 24-09-21, 24-11-21, 25-01-15]", column(m, "interest_entry", "interesdate").toString());
        assertEquals("1650", column(m, "interest_entry", "interestcalamount").get(4));
    }

    @Test
    void anEqualInstalmentLoanIsLockedAndRecalculatedAfterPlanRowOperations() {
        // For the equal-instalment loan, each month's interest is the remaining principal × 12% /
        // 12. That gives 120000 × 1% = 1200, and after 59701.49 is repaid, 60298.51 × 1% ≈ 602.99.
        FormView v = openChange("cfm_apply_loanbill", 1006L);
        assertEquals(false, v.getEnable("repayplan_entry"));
        assertEquals(false, v.getEnable("instplannewentry"));
        v.invokeOperation("deleteentryplan");
        assertTrue(v.getConfirms().isEmpty());
        assertEquals("[1200, 602.99]", column(v.getModel(), "interest_entry", "interestcalamount").toString());
    }

    @Test
    void submitSortsAndRenumbersThePlansAndSaveRefreshes() {
        FormView v = openChange("cfm_apply_loanbill", LOAN);
        IDataModel m = v.getModel();
        // The two dates are swapped so that submit has rows to sort. Saving stores one bill and
        // keeps the repaid row locked.
        m.setValue("exrepaymentdate", d("2024-12-15"), 1);
        m.setValue("exrepaymentdate", d("2024-11-15"), 2);
        v.invokeOperation("save");
        assertEquals(1, Store.all("cfm_apply_loanbill").size());
        assertEquals(false, v.getEnable("exdrawamount#0"));
        v.invokeOperation("submit");
        // Submit orders the rows by date and renumbers seq. enotrepayamount is 0 for the repaid
        // row and 300000 for each open row.
        assertEquals("[24-07-15, 24-11-15, 24-12-15]", column(m, "repayplan_entry", "exrepaymentdate").toString());
        assertEquals("[0, 300000, 300000]", column(m, "repayplan_entry", "enotrepayamount").toString());
        assertEquals("B 3", Store.all("cfm_apply_loanbill").get(0).getString("billstatus") + " " + m.getValue("seq", 2));
    }

    @Test
    void submitSortsRowsWithoutADateLast() {
        FormView v = openChange("cfm_apply_loanbill", LOAN);
        IDataModel m = v.getModel();
        // Blank rows inserted at the top are moved to the end by submit: repayment row 3 gets seq
        // 4, and interest row 1 gets interestseq 2.
        m.insertEntryRow("repayplan_entry", 0);
        m.insertEntryRow("interest_entry", 0);
        v.invokeOperation("submit");
        assertEquals("null 4 null 2", m.getValue("exrepaymentdate", 3) + " " + m.getValue("seq", 3)
                + " " + m.getValue("interesdate", 1) + " " + m.getValue("interestseq", 1));
    }
}

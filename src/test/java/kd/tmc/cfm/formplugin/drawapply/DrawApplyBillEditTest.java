/*
 * Exercises the draw-apply form and list through Host on one fixed data set. In that data only
 * contract 10 can be drawn: 11 is a bond, 12 has a loan still registering, and 13 already has an
 * apply in handling. Tests pick the contract through the loandraw list, then check the copied
 * amounts and plan, the date bounds on predrawdate, the refusals when no contract is picked, and
 * which applies the list lets open their loan.
 */
package kd.tmc.cfm.formplugin.drawapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

class DrawApplyBillEditTest {

    /**
     * Contract 10's first plan row is already drawn (state "1"), so its second row, 2024-03-01 for
     * 500, is the next expected draw.
     */
    static final String DATA = "{\"bos_org\": [{\"id\": 100}], \"bd_currency\": [{\"id\": 1}],"
            + "\"cfm_loancontractbill\": ["
            + " {\"id\": 10, \"org\": 100, \"currency\": 1, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\", \"contractstatus\": \"registered\","
            + "  \"loantype\": \"loan\", \"amount\": 1000, \"notdrawamount\": 800, \"startdate\": \"2024-01-01\", \"enddate\": \"2025-01-01\","
            + "  \"drawdownplan_entry\": [{\"e_plandrawdate\": \"2024-02-01\", \"e_plandrawamt\": 200, \"e_drawstate\": \"1\"},"
            + "   {\"e_plandrawdate\": \"2024-03-01\", \"e_plandrawamt\": 500, \"e_drawstate\": \"0\"}, {\"e_plandrawdate\": \"2024-04-01\", \"e_plandrawamt\": 300, \"e_drawstate\": \"0\"}]},"
            + " {\"id\": 11, \"org\": 100, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\", \"contractstatus\": \"executing\", \"loantype\": \"bond\", \"notdrawamount\": 5},"
            + " {\"id\": 12, \"org\": 100, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\", \"contractstatus\": \"executing\", \"loantype\": \"loan\", \"notdrawamount\": 5},"
            + " {\"id\": 13, \"org\": 100, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\", \"contractstatus\": \"executing\", \"loantype\": \"loan\", \"notdrawamount\": 5}],"
            + "\"cfm_loanbill\": [{\"loancontractbill\": 12, \"currency\": 1, \"contractcny\": 1, \"confirmstatus\": \"registrying\", \"org\": 100}],"
            + "\"cfm_draw_apply\": [{\"org\": 100, \"loancontractbill\": 13, \"businessstatus\": \"handing\"}]}";

    @BeforeEach
    void load() {
        Store.clear();
        Store.loadJson(DATA);
    }

    /** A new apply whose contract 10 was picked from the list loandraw opens; returns the list's rows. */
    static List<Object> pick(FormView v) {
        // The pick only takes effect through closeWith, which returns the selection to the form's
        // close callback.
        v.invokeOperation("loandraw");
        ListView list = (ListView) Host.openShown(v);
        list.selectRows(10L);
        list.closeWith(list.getSelectedRows());
        return list.getRows();
    }

    @Test
    void loandrawOffersDrawableContractsAndThePickFillsTheBillAndMarksTheExpectedPlanRow() {
        FormView v = Host.open("cfm_draw_apply");
        assertEquals(List.of(10L), pick(v));
        assertEquals("draw_closecallback", v.lastShownForm().getCloseCallBack().getActionId());
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) v.getModel().getValue("notdrawamount")));
        assertEquals("2024-03-01 500", DateUtils.formatString((Date) v.getModel().getValue("predrawdate"), "yyyy-MM-dd")
                + " " + v.getModel().getValue("predrawamount"));
        // All three plan rows are copied. Only index 1, the first undrawn row, gets a back color.
        assertEquals(3, v.getModel().getEntryRowCount("drawplan"));
        assertEquals(Map.of(1, "#fcf0c7"), ((EntryGrid) v.getControl("drawplan")).getRowBackcolors());
        assertTrue(v.getVisible("drawplan"));

        // the saved apply shows the contract's plan once, marked on the same row
        v.invokeOperation("save");
        // Reopening from the store checks that saving neither doubles the plan nor loses the mark.
        FormView saved = Host.open("cfm_draw_apply", v.getModel().getDataEntity().getPkValue());
        assertEquals(3, saved.getModel().getEntryRowCount("drawplan"));
        assertEquals(Map.of(1, "#fcf0c7"), ((EntryGrid) saved.getControl("drawplan")).getRowBackcolors());
    }

    @Test
    void withoutAContractSavingSubmittingAndTheDrawDateAreRefused() {
        FormView v = Host.open("cfm_draw_apply");
        // Save, submit and the posted date each add a notice asking for the contract, which makes
        // three in all.
        assertFalse(v.invokeOperation("save").isSuccess());
        assertFalse(v.invokeOperation("submit").isSuccess());
        v.postBack("predrawdate", "2024-03-01");
        assertNull(v.getModel().getValue("predrawdate"));
        assertEquals(3, v.getNotifications().stream().filter(n -> n.contains("请先选择合同账单")).count());
    }

    @Test
    void theExpectedDrawDateMustLieInTheContractPeriodOrItsRenewal() {
        FormView v = Host.open("cfm_draw_apply");
        pick(v);
        // Both dates fall outside 2024-01-01..2025-01-01 and are refused, so the value picked from
        // the plan stays.
        v.postBack("predrawdate", "2023-12-31");
        v.postBack("predrawdate", "2025-01-02");
        assertEquals("2024-03-01", DateUtils.formatString((Date) v.getModel().getValue("predrawdate"), "yyyy-MM-dd"));
        assertTrue(v.getNotifications().get(0).contains("不能早于合同开始日期2024-01-01"));
        assertTrue(v.getNotifications().get(1).contains("不能晚于合同到期日期2025-01-01"));
        // The end date itself is accepted. A renewal then moves the bound, so 2025-06-30 passes
        // with no new notice.
        v.postBack("predrawdate", "2025-01-01");
        Store.find("cfm_loancontractbill", 10L).set("renewalexpiredate", "2025-06-30");
        v.postBack("predrawdate", "2025-06-30");
        assertEquals("2025-06-30", DateUtils.formatString((Date) v.getModel().getValue("predrawdate"), "yyyy-MM-dd"));
        assertEquals(2, v.getNotifications().size());
    }

    @Test
    void theListOpensTheLoanOfAnAuditedApplyOnly() {
        List<Object> ids = Store.loadJson("{\"cfm_draw_apply\": [{\"org\": 100, \"billstatus\": \"C\"}, {\"org\": 100, \"billstatus\": \"C\"},"
                + " {\"org\": 100, \"billstatus\": \"B\"}]}");
        // Links an ec loan with id 30 to the first audited apply.
        Store.loadJson("{\"cfm_loanbill\": [{\"id\": 30, \"org\": 100, \"loantype\": \"ec\", \"drawapplybill\": " + ids.get(0) + "}]}");
        ListView list = Host.openList("cfm_draw_apply");
        list.selectRows(ids.get(0));
        list.invokeOperation("queryloanbill");
        BillShowParameter loan = (BillShowParameter) list.lastShownForm();
        assertEquals("cfm_loanbill_e_l 30 VIEW no", loan.getFormId() + " " + loan.getPkId() + " " + loan.getStatus()
                + " " + loan.getCustomParam("isshowtoolbarap"));
        // The second apply is audited but has no loan, and the third is unaudited. Each gets its
        // own tip and opens nothing.
        list.selectRows(ids.get(1));
        list.invokeOperation("queryloanbill");
        list.selectRows(ids.get(2));
        list.invokeOperation("queryloanbill");
        assertEquals(List.of("tip: 该提款申请没有关联的贷款账单。", "tip: 只有已审核的提款申请才能查询贷款账单。"), list.getNotifications());
        assertEquals(1, list.getShownForms().size());
    }
}

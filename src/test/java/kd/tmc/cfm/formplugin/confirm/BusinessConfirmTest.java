/*
 * Exercises the business-confirmation grid form cfm_business_confirm against records seeded into
 * Store. It checks which waiting contract, loan, repayment and interest bills the grid lists and
 * in what order, how the filter panel narrows them, and what the confirm, return and bill-number
 * hyperlink actions do. open() clears and reseeds Store and opens a fresh grid before every test,
 * so no test sees another's changes. Row positions passed to select() assume the initial order
 * R-1, I-1, L-1, P-1, C-1, L-3.
 */
package kd.tmc.cfm.formplugin.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.sdk.tmc.cfm.extpoint.confirm.IConfirmListInterface;

class BusinessConfirmTest {

    /**
     * Fields that make a seeded bill count as waiting. C-2, L-2 and L-3 repeat a key after WAIT,
     * so they depend on the later value winning. The tests expect C-2 and L-2 to be left out while
     * L-3 stays listed.
     */
    private static final String WAIT = "\"org\": 100, \"creditorg\": 200, \"currency\": 1, \"confirmstatus\": \"waitconfirm\", \"datasource\": \"cfm\", \"creditortype\": \"innerunit\", ";

    private FormView grid;

    @BeforeEach
    void open() {
        Store.clear();
        // R-1's two loans rows give the repayment amount and interest asserted later. Interest
        // bills 41 and 42 both carry payprinandinte, but only 41 has billstatus C. L-3 has no
        // createtime.
        Store.loadJson("{\"bos_org\": [{\"id\": 100}, {\"id\": 200}, {\"id\": 300}], \"bd_currency\": [{\"id\": 1}],"
                + "\"cfm_loancontractbill\": [{\"id\": 10, \"billno\": \"C-1\", " + WAIT + "\"textdebtor\": \"Borrower\", \"contractno\": \"NO-1\", \"amount\": 1000, \"createtime\": \"2026-11-01\"},"
                + " {\"id\": 11, \"billno\": \"C-2\", " + WAIT + "\"creditortype\": \"settlecenter\", \"createtime\": \"2026-11-01\"}],"
                + "\"cfm_loanbill\": [{\"id\": 20, \"billno\": \"L-1\", " + WAIT + "\"sourcebillid\": 10, \"drawamount\": 600, \"createtime\": \"2026-11-03\"},"
                + " {\"id\": 21, \"billno\": \"L-2\", " + WAIT + "\"confirmstatus\": \"yetconfirm\", \"sourcebillid\": 10, \"createtime\": \"2026-11-03\"},"
                + " {\"id\": 22, \"billno\": \"L-3\", " + WAIT + "\"creditorg\": 300, \"sourcebillid\": 10, \"drawamount\": 50}],"
                + "\"cfm_repaymentbill\": [{\"id\": 30, \"billno\": \"R-1\", " + WAIT + "\"loancontractbill\": 10, \"createtime\": \"2026-11-05\","
                + " \"loans\": [{\"e_convertrepayamt\": 100, \"e_convertactintamt\": 3}, {\"e_convertrepayamt\": 50}]},"
                + " {\"id\": 31, \"confirmstatus\": \"yetconfirm\"}],"
                + "\"cfm_interestbill\": [{\"id\": 40, \"billno\": \"I-1\", " + WAIT + "\"sourcebillid\": 20, \"instbillctg\": \"payinterst\", \"billstatus\": \"C\", \"actualinstamt\": 7, \"createtime\": \"2026-11-04\"},"
                + " {\"id\": 41, \"billno\": \"P-1\", " + WAIT + "\"sourcebillid\": 20, \"repaymentid\": 31, \"instbillctg\": \"payprinandinte\", \"billstatus\": \"C\", \"actualinstamt\": 9, \"createtime\": \"2026-11-02\"},"
                + " {\"id\": 42, \"billno\": \"P-2\", " + WAIT + "\"sourcebillid\": 20, \"repaymentid\": 31, \"instbillctg\": \"payprinandinte\", \"billstatus\": \"A\"}]}");
        grid = Host.open("cfm_business_confirm");
    }

    private List<String> billnos() {
        return grid.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    private FilterContainer filter() {
        return grid.getControl("filtercontainerap");
    }

    private void select(int... rows) {
        ((EntryGrid) grid.getControl("entryentity")).selectRows(rows);
    }

    @Test
    void gridListsTheWaitingBillsOfEveryTypeNewestFirstWithTheirContract() {
        // Newest createtime comes first, and L-3 comes last because it has none. C-2 (settlecenter
        // creditor), L-2 and 31 (yetconfirm) and P-2 (billstatus A) are absent.
        assertEquals(Arrays.asList("R-1", "I-1", "L-1", "P-1", "C-1", "L-3"), billnos());
        DynamicObject repay = grid.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("repay", repay.getString("businesstype"));
        // 150 is the sum of R-1's two e_convertrepayamt values, 100 + 50. Only the first row has
        // an interest amount, 3.
        assertEquals(0, new BigDecimal(150).compareTo(repay.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal(3).compareTo(repay.getBigDecimal("interestamount")));
        // Lender and contract number come from contract 10, which R-1 names in loancontractbill.
        // Company is R-1's creditorg 200.
        assertEquals("Borrower", repay.getString("lender"));
        assertEquals("NO-1", repay.getString("contractno"));
        assertEquals(200L, repay.getLong("company"));
        assertEquals("payprinandinte", grid.getModel().getEntryRowEntity("entryentity", 3).getString("businesstype"));
    }

    @Test
    void gridListsABillWithoutContractOrCurrency() {
        Store.loadJson("{\"cfm_loanbill\": [{\"id\": 23, \"billno\": \"L-4\", \"org\": 100, \"creditorg\": 200, \"confirmstatus\": \"waitconfirm\", \"datasource\": \"cfm\", \"creditortype\": \"innerunit\", \"drawamount\": 5}]}");
        // Reopened because the grid read its rows before L-4 was added. L-4 lands after L-3, the
        // other row without a createtime.
        grid = Host.open("cfm_business_confirm");
        assertEquals(Arrays.asList("R-1", "I-1", "L-1", "P-1", "C-1", "L-3", "L-4"), billnos());
        assertEquals(null, grid.getModel().getEntryRowEntity("entryentity", 6).get("currency"));
    }

    /** An extension that leaves the columns and every row as they are. */
    public static class NullExtension implements IConfirmListInterface {
        public String[] columnsName(String dataSource) {
            return null;
        }

        public Object[] resultObject(String dataSource, DynamicObject bill, Object[] row) {
            return null;
        }
    }

    @Test
    void gridKeepsItsRowsWhenEveryExtensionAnswersNull(@TempDir Path dir) throws Exception {
        Path services = Files.createDirectories(dir.resolve("META-INF/services"));
        Files.writeString(services.resolve(IConfirmListInterface.class.getName()), NullExtension.class.getName());
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The temp directory holds a provider file in the java.util.ServiceLoader layout. A child
        // of the context loader makes that file visible while the grid opens. The finally block
        // restores the old loader even if opening fails.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{dir.toUri().toURL()}, loader));
        try {
            grid = Host.open("cfm_business_confirm");
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        assertEquals(Arrays.asList("R-1", "I-1", "L-1", "P-1", "C-1", "L-3"), billnos());
    }

    @Test
    void filterPanelNamesTheLenderSideAndSearchesByTypeCompanyAndDates() {
        assertEquals("贷款组织", filter().getColumns().get(0).getCaption().toString());
        assertEquals(Arrays.asList(100L, 200L, 300L), filter().openLookup("company.number"));

        // Company 200 with type loan leaves L-1 alone, because L-3 belongs to company 300. The
        // date range includes both ends and drops L-3, which has no createtime.
        filter().search(Map.of("businesstype", List.of("loan"), "company.id", List.of("200")));
        assertEquals(Arrays.asList("L-1"), billnos());
        filter().search(Map.of("createtime", List.of("2026-11-02", "2026-11-04")));
        assertEquals(Arrays.asList("I-1", "L-1", "P-1"), billnos());
        // a combined principal-and-interest search alone lists audited bills only, as the search of every type does
        filter().search(Map.of("businesstype", List.of("payprinandinte")));
        assertEquals(Arrays.asList("P-1"), billnos());
    }

    @Test
    void confirmRunsOnEachTypeAndCountsTheContractOfAManyRowSelectionAsFailed() {
        // Rows 0, 1 and 4 are R-1, I-1 and C-1. The contract is reported as failed with its bill
        // number.
        select(0, 1, 4);
        grid.invokeOperation("businessconfirm");
        assertEquals("共3条记录，确认成功2条，确认失败1条。\nC-1:业务确认类型为合同，不支持批量确认，请重新选择数据。", grid.getMessages().get(0));

        select(1);
        grid.invokeOperation("businessconfirm");
        assertEquals("success: 操作成功。", grid.getNotifications().get(0));

        select(4);
        // A lone contract row opens cfm_loancontract_ic_l on contract 10 with the confirm
        // parameter instead of being confirmed in place.
        grid.invokeOperation("businessconfirm");
        BillShowParameter bill = (BillShowParameter) grid.lastShownForm();
        assertEquals("cfm_loancontract_ic_l", bill.getFormId());
        assertEquals(10L, bill.getPkId());
        assertEquals("confirm", bill.getCustomParam("confirm"));
    }

    @Test
    void returnTakesOneRowAndWritesTheReasonOnTheBill() {
        select(0, 2);
        grid.invokeOperation("back");
        assertEquals("tip: 退回仅支持对单张单据处理，请修改选择范围。", grid.getNotifications().get(0));

        select(2);
        grid.invokeOperation("back");
        // openShown reaches the reason dialog that back opened. Closing it hands billid,
        // businesstype and reason back to the grid, which writes returnreason onto the stored
        // bill.
        Host.openShown(grid).closeWith(Map.of("billid", 20L, "businesstype", "loan", "reason", "wrong amount"));
        assertEquals("wrong amount", Store.find("cfm_loanbill", 20L).getString("returnreason"));
        assertEquals("success: 退回成功。", grid.getNotifications().get(1));

        select(3);
        grid.invokeOperation("back");
        Host.openShown(grid).closeWith(Map.of("billid", 41L, "businesstype", "payprinandinte", "reason", "no plan"));
        assertEquals("no plan", Store.find("cfm_interestbill", 41L).getString("returnreason"));

        // No new selection is made, so back reuses the current one. The dialog then returns a
        // deleted bill, which posts an error as the fourth notification and reloads the grid
        // without L-1.
        Store.delete("cfm_loanbill", 20L);
        grid.invokeOperation("back");
        Host.openShown(grid).closeWith(Map.of("billid", 20L, "businesstype", "loan", "reason", "x"));
        assertEquals("error: 操作的数据已被删除，请检查。", grid.getNotifications().get(3));
        assertTrue(!billnos().contains("L-1"));
    }

    @Test
    void returningAnInterestRowWritesTheReasonOnTheInterestBill() {
        select(1);
        grid.invokeOperation("back");
        FormView back = Host.openShown(grid);
        // The dialog's own businesstype parameter is echoed back, so whatever type the grid
        // assigned to I-1 must resolve to cfm_interestbill.
        back.closeWith(Map.of("billid", 40L, "businesstype", back.getFormShowParameter().getCustomParam("businesstype"), "reason", "wrong rate"));
        assertEquals("wrong rate", Store.find("cfm_interestbill", 40L).getString("returnreason"));
    }

    @Test
    void gridLinkOpensTheBillForConfirmationAndItsCloseReloadsTheGrid() {
        ((EntryGrid) grid.getControl("entryentity")).clickHyperlink("billno", 3);
        BillShowParameter shown = (BillShowParameter) grid.lastShownForm();
        assertEquals("cfm_interestbill_e", shown.getFormId());
        assertEquals(41L, shown.getPkId());

        FormView bill = Host.openShown(grid);
        // Closing the bill opened from the hyperlink reloads the grid from Store, so P-1, now
        // confirmed, drops out.
        Store.find("cfm_interestbill", 41L).set("confirmstatus", "yetconfirm");
        bill.close();
        assertEquals(Arrays.asList("R-1", "I-1", "L-1", "C-1", "L-3"), billnos());
    }

    @Test
    void billOpenedForConfirmationReturnsWithAReasonAndRefreshesAfterConfirm() {
        FormView bill = Host.open("cfm_loanbill_e_l", 20L);
        bill.itemClick("toolbarap", "bar_returnback");
        // Opened on the bill itself, the dialog gets the entity name as businesstype rather than a
        // grid type such as loan. Its close may leave businesstype out.
        assertEquals(Map.of("billid", 20L, "businesstype", "cfm_loanbill"), bill.lastShownForm().getCustomParams());
        Host.openShown(bill).closeWith(Map.of("billid", 20L, "reason", "late"));
        assertEquals("late", Store.find("cfm_loanbill", 20L).getString("returnreason"));
        assertEquals("late", bill.getModel().getValue("returnreason"));
        assertEquals("success: 退回成功。", bill.getNotifications().get(0));

        bill.getModel().setValue("description", "typed");
        bill.invokeOperation("businessconfirm");
        // After confirm the form shows bill 20 as stored, so the typed description becomes an
        // empty string.
        assertEquals("", bill.getModel().getValue("description"));
    }
}

/*
 * Exercises batch interest payment and accrual for loans. It covers pushing loans from a loan list
 * into the new-batch dialog, the checks that refuse unsuitable loans, the batch bill lists and
 * their traces, and the hyperlinks on a batch bill's entry. Data is loaded into Store before each
 * test and forms are driven through Host, with outcomes read from notifications, models, page
 * caches and shown forms. The loans built from LOAN accrue 100 per day (1,000,000 at 3.65% on an
 * Actual_365 basis). So each expected amount is that rate times the days up to the cut-off, shown
 * to the two decimals of currency 1.
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class IntBillBatchTest {

    /**
     * Shared fields of loans 1001 to 1003: audited, confirmed, drawn, creditor type bank,
     * repayment way dqhbdqhx, interest from 2024-01-01. Loans 1004 to 1007 do not use it and each
     * set only the fields one refusal case looks at.
     */
    private static final String LOAN = "\"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\", \"drawtype\": \"drawed\", \"loantype\": \"loan\","
            + " \"currency\": 1, \"drawamount\": 1000000, \"notrepayamount\": 1000000, \"creditortype\": \"bank\", \"startintdate\": \"2024-01-01\","
            + " \"expiredate\": \"2025-01-01\", \"loanrate\": 3.65, \"basis\": \"Actual_365\", \"repaymentway\": \"dqhbdqhx\", \"interesttype\": \"fixed\"";

    @BeforeEach
    void load() {
        // Clearing first keeps records loaded or changed by an earlier test, such as cfm_param
        // rows, out of this one.
        Store.clear();
        // Batch 31 is in status B and holds loans 1001 and 1002, so any test that bills LB-1 must
        // delete or audit it first. Batch 32 is an accrual batch still in status A holding 1002,
        // and 33 comes from datasource ifm. Finance org record 7 is the only one with an org, and
        // it is the settlement centre that loan 1001 and contract 300 point to.
        Store.loadJson("{\"bos_org\": [{\"id\": 100}, {\"id\": 101}], \"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}],"
                + "\"bd_finorginfo\": [{\"id\": 7, \"org\": 100}, {\"id\": 8}],"
                + "\"cfm_productfactory\": [{\"id\": 65, \"iscallint\": false}],"
                + "\"ifm_loancontractbill\": [{\"id\": 300, \"billno\": \"HT-1\", \"contractno\": \"C-001\", \"contractstatus\": \"executing\", \"settlecenter\": 7, \"org\": 100}],"
                + "\"cfm_loanbill\": [{\"id\": 1001, \"billno\": \"LB-1\", \"org\": 100, \"loancontractbill\": 300, \"settlecenter\": 7, " + LOAN + "},"
                + " {\"id\": 1002, \"billno\": \"LB-2\", \"org\": 101, \"endinstdate\": \"2024-03-01\", \"endpreinstdate\": \"2024-03-21\", " + LOAN + "},"
                + " {\"id\": 1003, \"billno\": \"LB-3\", \"org\": 100, \"productfactory\": 65, " + LOAN + "},"
                + " {\"id\": 1004, \"billno\": \"LB-4\", \"org\": 100, \"billstatus\": \"B\", \"confirmstatus\": \"yetconfirm\"},"
                + " {\"id\": 1005, \"billno\": \"LB-5\", \"org\": 100, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\", \"drawtype\": \"closeout\"},"
                + " {\"id\": 1006, \"billno\": \"LB-6\", \"org\": 100, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\", \"drawtype\": \"drawed\", \"repaymentway\": \"debx\"},"
                + " {\"id\": 1007, \"billno\": \"LB-7\", \"org\": 100, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\", \"drawtype\": \"drawed\", \"creditortype\": \"settlecenter\"}],"
                + "\"cfm_interestbill\": [{\"id\": 11, \"billno\": \"IB-1\"}],"
                + "\"cim_deposit\": [{\"id\": 41, \"investvarieties\": 42}], \"cim_investvarieties\": [{\"id\": 42, \"investtype\": \"notice\"}],"
                + "\"cfm_intbill_batch_loan\": [{\"id\": 31, \"billno\": \"PB-1\", \"org\": 100, \"biztype\": \"loan\", \"datasource\": \"cfm\", \"loantype\": \"loan\","
                + "  \"billstatus\": \"B\", \"entry\": [{\"loanbillid\": 1001, \"intbillid\": 11}, {\"loanbillid\": 1002, \"intbillid\": 99}]},"
                + " {\"id\": 32, \"billno\": \"PB-2\", \"org\": 100, \"biztype\": \"preint\", \"datasource\": \"cfm\", \"loantype\": \"loan\", \"billstatus\": \"A\", \"entry\": [{\"loanbillid\": 1002}]},"
                + " {\"id\": 33, \"billno\": \"PB-3\", \"org\": 100, \"biztype\": \"loan\", \"datasource\": \"ifm\", \"billstatus\": \"A\"}]}");
    }

    /**
     * Returns the newest notification and throws IndexOutOfBoundsException if the view has shown
     * none.
     */
    private static String last(FormView view) {
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    /**
     * Opens an add-new dialog directly. formid names the calling form, which decides the fields
     * the dialog shows, and entity is fixed to the loan batch.
     */
    private static FormView nav(String formId, String parentFormId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("formid", parentFormId);
        p.setCustomParam("entity", "cfm_intbill_batch_loan");
        return Host.open(p, null);
    }

    @Test
    void loanListPushesSelectedLoansThroughTheDialogToANewBatchBill() {
        // Batch 31 is removed so LB-1 is not refused as already in an unaudited batch, and so the
        // count at the end sees only the bill saved here.
        Store.delete("cfm_intbill_batch_loan", 31L);
        ListView loans = Host.openList("cfm_loanbill_b_l");
        loans.selectRows(1001L, 1002L);
        assertTrue(loans.invokeOperation("pushtointerestbill").isSuccess());
        FormView nav = Host.openShown(loans);
        // The dialog gets the selected ids as JSON in its page cache and shows their bill numbers
        // joined by semicolons; company holds the two borrower orgs 100 and 101, and the loan
        // field is locked.
        assertEquals("[1001,1002]", nav.getPageCache().get("loanbill"));
        assertEquals("LB-1;LB-2", nav.getModel().getValue("loanbill"));
        assertEquals(2, ((List<?>) nav.getModel().getValue("company")).size());
        assertFalse(nav.getEnable("loanbill"));

        nav.getModel().setValue("endintdate", "2024-03-31");
        nav.invokeOperation("next");
        assertTrue(nav.isClosed());
        FormView bill = Host.openShown(loans);
        assertEquals("cfm_intbill_batch_b", bill.getFormId());
        assertEquals("放款单批量付息", bill.getModel().getValue("description"));
        assertEquals("loan", bill.getModel().getValue("biztype"));
        // LB-1 accrues 90 days from 2024-01-01 to 2024-03-31 at 100 a day, giving 9000.00; LB-2
        // starts from its endinstdate 2024-03-01, so 30 days give 3000.00.
        assertEquals("9000.00", bill.getModel().getValue("interestamt", 0).toString());
        assertEquals("3000.00", bill.getModel().getValue("interestamt", 1).toString());
        assertEquals(1L, ((DynamicObject) bill.getModel().getValue("loancurrency", 1)).getPkValue());
        bill.invokeOperation("save");
        bill.userClose();
        // Batch 31 was deleted, so the one cfm loan batch found is the bill just saved.
        assertEquals(1, Store.all("cfm_intbill_batch_loan").stream().filter(b -> "cfm".equals(b.getString("datasource"))
                && "loan".equals(b.getString("biztype"))).count());
    }

    @Test
    void thePlainLoanListHasNoBatchInterest() {
        ListView loans = Host.openList("cfm_loanbill");
        loans.selectRows(1001L);
        loans.invokeOperation("pushtointerestbill");
        // The plain cfm_loanbill list opens no form for this operation, unlike cfm_loanbill_b_l.
        assertTrue(loans.getShownForms().isEmpty());
    }

    @Test
    void loansPayingInterestByPlanAreBilledUpToTheirNextPlanDay() {
        Store.delete("cfm_intbill_batch_loan", 31L);
        // Org 100 pays interest by plan and LB-1 gets a plan date of 2024-02-01, so the dialog
        // ticks payplan and hides the cut-off date; no endintdate is set before next.
        Store.loadJson("{\"cfm_param\": [{\"org\": 100, \"payintbyplan\": true}]}");
        Store.find("cfm_loanbill", 1001L).getDynamicObjectCollection("interest_entry").addNew().set("interesdate", "2024-02-01");
        ListView loans = Host.openList("cfm_loanbill_b_l");
        loans.selectRows(1001L);
        loans.invokeOperation("pushtointerestbill");
        FormView nav = Host.openShown(loans);
        assertTrue((Boolean) nav.getModel().getValue("payplan"));
        assertFalse(nav.getVisible("endintdate"));
        nav.invokeOperation("next");
        FormView bill = Host.openShown(loans);
        assertNull(bill.getModel().getValue("bizdate"));
        // The bill runs to the plan day: 31 days from 2024-01-01 to 2024-02-01 at 100 a day give
        // 3100.00, and bizdate stays empty.
        assertEquals("3100.00", bill.getModel().getValue("interestamt", 0).toString());
    }

    @Test
    void loanListRefusesLoansThatCannotPayInterest() {
        ListView loans = Host.openList("cfm_loanbill_b_l");
        // Each refusal pairs with the loans that trigger it. 1003's product factory 65 has
        // iscallint false, 1004 is in status B and 1005 has drawtype closeout. 1006 has repayment
        // way debx, and 1001 with 1007 mix creditor types bank and settlecenter.
        String[] expected = {"tip: 产品要素未勾选计息，不能付息。", "error: 只有已审核的放款单才能付息。",
                "error: 放款状态为提款中或已结清的放款单不能付息。", "error: 还款方式为等额本息、等额本金或等本等息的放款单随还款付息，不能批量付息。",
                "tip: 债权人需同时为结算中心或非结算中心。"};
        long[][] selections = {{1003L}, {1004L}, {1005L}, {1006L}, {1001L, 1007L}};
        for (int i = 0; i < expected.length; i++) {
            // selectRows gets the first and last id of each selection, which repeats the one id
            // for single-loan cases.
            loans.selectRows(selections[i][0], selections[i][selections[i].length - 1]);
            assertFalse(loans.invokeOperation("pushtointerestbill").isSuccess());
            assertEquals(expected[i], last(loans));
        }
        // A change application CA-1 in status A against 1001 now blocks it, and org 101 pays by
        // plan while org 100 does not.
        Store.loadJson("{\"cfm_apply_loanbill\": [{\"billno\": \"CA-1\", \"loanbill\": 1001, \"billstatus\": \"A\"}],"
                + " \"cfm_param\": [{\"org\": 101, \"payintbyplan\": true}]}");
        loans.selectRows(1001L);
        assertFalse(loans.invokeOperation("pushtointerestbill").isSuccess());
        assertEquals("tip: 单据存在未审核或非已办理的变更单据CA-1，请先处理。", last(loans));
        loans.selectRows(1002L, 1003L);
        // Interest is switched on for 65 after selecting but before invoking, so 1003 passes the
        // product check and the pair fails instead on their orgs' differing payintbyplan setting.
        Store.find("cfm_productfactory", 65L).set("iscallint", true);
        loans.invokeOperation("pushtointerestbill");
        assertEquals("error: 所选单据借款人组织的按付息计划付息的参数不一致，不能批量付息/收息。", last(loans));
    }

    @Test
    void batchListFiltersOpensTracesAndAddsThroughTheDialog() {
        ListView list = Host.openList("cfm_intbill_batch_loan");
        // Each list shows only its matching batches: 31 is a cfm loan batch, 33 an ifm loan batch
        // and 32 a cfm accrual batch.
        assertEquals(List.of(31L), list.getRows());
        assertEquals(List.of(33L), Host.openList("ifm_intbill_batch_loan").getRows());
        assertEquals(List.of(32L), Host.openList("cfm_intbill_batch_pre").getRows());

        list.selectRows(31L, 32L);
        // Audit takes one batch at a time.
        assertFalse(list.invokeOperation("audit").isSuccess());
        assertEquals("tip: 不支持批量操作。", last(list));
        list.selectRows(31L);
        // Trackdown opens interest bill 11 as a single bill, the only entry target present in
        // Store; trackup opens the loan list filtered on both entry loans.
        list.invokeOperation("trackdown");
        assertEquals(11L, ((BillShowParameter) list.lastShownForm()).getPkId());
        assertEquals("cfm_interestbill_b", list.lastShownForm().getFormId());
        list.invokeOperation("trackup");
        assertEquals("cfm_loanbill_b_l", ((ListShowParameter) list.lastShownForm()).getBillFormId());
        assertEquals("[(id in [1001, 1002])]", ((ListShowParameter) list.lastShownForm()).getListFilterParameter().getQFilters().toString());

        // With loantype bond and a call source of botp_track, opening the batch shows the bond
        // batch form rather than the loan one.
        Store.find("cfm_intbill_batch_loan", 31L).set("loantype", "bond");
        ListShowParameter traced = new ListShowParameter();
        traced.setBillFormId("cfm_intbill_batch_loan");
        traced.setCustomParam("bos_call_source_type", "botp_track");
        ListView tracedList = (ListView) Host.open(traced, null);
        tracedList.selectRows(31L);
        tracedList.showBill(31L);
        assertEquals("cfm_intbill_batch_bond", tracedList.lastShownForm().getFormId());

        // A settlement centre filter on the list carries into the new-batch dialog, and the loan
        // picker then offers only 1001, the one loan with settlement centre 7.
        list.filter("settlecenter.name", 7L);
        list.invokeOperation("new");
        FormView nav = Host.openShown(list);
        assertEquals("cfm_navigate_addnew", nav.getFormId());
        assertEquals(7L, ((DynamicObject) nav.getModel().getValue("settlecenter")).getPkValue());
        nav.click("loanbill");
        ListView pick = (ListView) Host.openShown(nav);
        assertEquals(List.of(1001L), pick.getRows());
        pick.selectRows(1001L);
        pick.closeWith(pick.getSelectedRows());
        nav.getModel().setValue("endintdate", "2024-03-31");
        // Batch 31 is audited before next so LB-1 is not refused as already batched; the new bill
        // keeps settlement centre 7 and bills LB-1 for 90 days, 9000.00.
        Store.find("cfm_intbill_batch_loan", 31L).set("billstatus", "C");
        nav.invokeOperation("next");
        FormView bill = Host.openShown(list);
        assertEquals(7L, ((DynamicObject) bill.getModel().getValue("settlecenter")).getPkValue());
        assertEquals(1001L, bill.getModel().getValue("loanbillid", 0));
        assertEquals("9000.00", bill.getModel().getValue("interestamt", 0).toString());
    }

    @Test
    void settlementCentreListsOpenTheirDialogsNewBillsAndTracedForms() {
        // Accrual batch 51 points through its entry at inner account 61 and accrual bill 81;
        // current-interest batch 52 has intsource accountview and interest object 71.
        Store.loadJson("{\"am_accountbank\": [{\"id\": 61}], \"ifm_intobject\": [{\"id\": 71}], \"cfm_preinterestbill\": [{\"id\": 81, \"org\": 100}],"
                + "\"ifm_intbill_batch_pre\": [{\"id\": 51, \"org\": 100, \"biztype\": \"preint\", \"datasource\": \"ifm\", \"entry\": [{\"inneracct\": 61, \"intbillid\": 81}]}],"
                + "\"ifm_intbill_batch_current\": [{\"id\": 52, \"org\": 100, \"biztype\": \"currentint\", \"datasource\": \"ifm\", \"intsource\": \"accountview\","
                + " \"entry\": [{\"intobject\": 71}]}]}");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("ifm_intbill_batch_pre");
        // The ifm#currpreint view parameter opens the settlement-centre accrual list; trackup then
        // shows the inner account and trackdown shows ifm_currentintbill_p.
        p.setCustomParam("viewparam", "ifm#currpreint");
        ListView pre = (ListView) Host.open(p, null);
        pre.selectRows(51L);
        pre.invokeOperation("trackup");
        assertEquals(61L, Host.openShown(pre).getModel().getValue("id"));
        pre.invokeOperation("trackdown");
        assertEquals("ifm_currentintbill_p", Host.openShown(pre).getFormId());
        pre.invokeOperation("new");
        FormView nav = Host.openShown(pre);
        assertEquals("ifm_navigate_pre_addnew", nav.getFormId());
        // What the add-new dialog returns reaches the new batch form as the navparam parameter in
        // JSON, here just endintdate.
        nav.closeWith(Map.of("endintdate", "2024-03-31"));
        assertTrue(Host.openShown(pre).screen().contains("ifm_preintbill_batch_c (entity ifm_intbill_batch_pre, bill) ==\nparameters {navparam={\"endintdate\":\"2024-03-31\"}}"));

        ListView current = Host.openList("ifm_intbill_batch_current");
        current.selectRows(52L);
        // For a batch with intsource accountview, trackup opens the interest object in
        // ifm_extintobject.
        current.invokeOperation("trackup");
        assertEquals(71L, Host.openShown(current).getModel().getValue("id"));
        assertEquals("ifm_extintobject", current.lastShownForm().getFormId());
        ListView bank = Host.openList("ifm_accrual_batch_bank");
        // The bank accrual list uses its own add-new dialog.
        bank.invokeOperation("new");
        assertEquals("ifm_navigate_bank_addnew", Host.openShown(bank).getFormId());
    }

    @Test
    void dialogLayoutLookupsPickersAndScopeClearing() {
        // Called from ifm_intbill_batch_loan, the dialog shows the contract number field and hides
        // settlecenterloan.
        FormView nav = nav("cfm_navigate_addnew", "ifm_intbill_batch_loan");
        assertTrue(nav.getVisible("contractnum"));
        assertFalse(nav.getVisible("settlecenterloan"));
        // The contract picker needs a settlement centre first. The settlement centre lookup lists
        // only 7, the finance org record that has an org. The company lookup lists orgs 100 and
        // 101.
        nav.click("contractbill");
        assertEquals("tip: 请先录入结算中心。", last(nav));
        ((BasedataEdit) nav.getControl("settlecenter")).openLookup(0, "click");
        assertEquals("[(id in [7])]", ((ListShowParameter) nav.lastShownForm()).getListFilterParameter().getQFilters().toString());
        ((BasedataEdit) nav.getControl("company")).openLookup(0, "click");
        assertEquals("[(id in [100, 101])]", ((ListShowParameter) nav.lastShownForm()).getListFilterParameter().getQFilters().toString());

        // Once a settlement centre is set, picking contract 300 fills its contract number, and the
        // loan picker offers only 1001, the loan on that contract and centre.
        nav.getModel().setValue("settlecenter", 7L);
        nav.click("contractnum");
        ListView contracts = (ListView) Host.openShown(nav);
        contracts.selectRows(300L);
        contracts.closeWith(contracts.getSelectedRows());
        assertEquals("C-001", nav.getModel().getValue("contractnum"));
        nav.click("loanbill");
        ListView loans = (ListView) Host.openShown(nav);
        assertEquals(List.of(1001L), loans.getRows());
        loans.selectRows(1001L);
        loans.closeWith(loans.getSelectedRows());
        assertEquals("LB-1", nav.getModel().getValue("loanbill"));

        // Changing the company clears both the chosen loans and the contract, even when the new
        // company is the loans' own org 100.
        nav.getModel().setValue("company", new Object[]{100L});
        assertNull(nav.getModel().getValue("loanbill"));
        assertNull(nav.getModel().getValue("contractnum"));

        // With the loans cleared by the company change, next reports the no-interest error and the
        // dialog stays open.
        nav.getModel().setValue("company", new Object[]{101L});
        nav.getModel().setValue("endintdate", "2024-03-31");
        Store.find("cfm_intbill_batch_loan", 31L).set("billstatus", "C");
        nav.invokeOperation("next");
        assertEquals("error: 所选放款单截至计息截止日没有需要支付的利息。", last(nav));
        assertFalse(nav.isClosed());
    }

    @Test
    void nextChecksInterestDocumentsInFlightAndEndDates() {
        FormView nav = nav("cfm_navigate_addnew", "cfm_intbill_batch_b");
        // Loans are given through the page cache as a JSON id list, the same key the loan-list
        // push fills.
        nav.getPageCache().put("loanbill", "[1001]");
        // A cut-off equal to the 2024-01-01 interest start leaves zero days and so no interest.
        nav.getModel().setValue("endintdate", "2024-01-01");
        nav.invokeOperation("next");
        assertEquals("error: 所选放款单截至计息截止日没有需要支付的利息。", last(nav));
        nav.getModel().setValue("endintdate", "2024-03-31");
        nav.invokeOperation("next");
        // The later cut-off yields interest, so the next check runs: LB-1 is in batch PB-1, still
        // in status B.
        assertEquals("error: 放款单LB-1已在未审核的结息批单PB-1中，不能重复付息。", last(nav));
        Store.find("cfm_intbill_batch_loan", 31L).set("billstatus", "C");
        // After PB-1 is audited, a last repayment date of 2024-06-01, after the 2024-03-31
        // cut-off, is refused; each failed check leaves the dialog open.
        Store.find("cfm_loanbill", 1001L).set("lastrepaydate", "2024-06-01");
        nav.invokeOperation("next");
        assertEquals("error: 计息截止日不能早于放款单的最后还款日。", last(nav));
        assertFalse(nav.isClosed());

        // The accrual dialog checks accrual batches: LB-2 is in PB-2, still in status A.
        FormView pre = nav("cfm_navigate_pre_addnew", "cfm_intbill_batch_pre_b");
        pre.getPageCache().put("loanbill", "[1001, 1002]");
        pre.getModel().setValue("endintdate", "2024-03-31");
        pre.getModel().setValue("calcoverint", true);
        pre.invokeOperation("next");
        assertEquals("error: 放款单LB-2已在未审核的预提批单PB-2中，不能重复预提。", last(pre));
        Store.find("cfm_intbill_batch_loan", 32L).set("billstatus", "C");
        // Once PB-2 is audited, next returns calcOverInt as the string true and keeps the interest
        // result in the page cache. 1000.00 fits LB-2's 10 days from its endpreinstdate 2024-03-21
        // to the cut-off at 100 a day.
        pre.invokeOperation("next");
        assertEquals("true", ((java.util.Map<?, ?>) pre.getReturnData()).get("calcOverInt"));
        assertTrue(pre.getPageCache().get("calcIntResult").contains("\"amount\":1000.00"));
    }

    @Test
    void batchBillLinksToInterestDetailInterestBillAndDeposit() {
        // Row 0 of batch 31 refers to loan 1001 and interest bill 11; the detail tag and currency
        // are set here because the loaded row has neither.
        FormView bill = Host.open("cfm_intbill_batch_b", 31L);
        bill.getModel().setValue("intdetail_tag", "{\"amount\":9000}", 0);
        bill.getModel().setValue("loancurrency", 1L, 0);
        EntryGrid grid = bill.getControl("entry");
        // The interest amount link passes the row's currency, loan id and detail tag on to
        // ifm_intbill_detail.
        grid.clickHyperlink("interestamt", 0);
        assertEquals("ifm_intbill_detail", bill.lastShownForm().getFormId());
        assertEquals(1L, (Object) bill.lastShownForm().getCustomParam("currency"));
        assertEquals(1001L, (Object) bill.lastShownForm().getCustomParam("loanbillid"));
        assertTrue(Host.openShown(bill).screen().contains("intdetail={\"amount\":9000}"));
        grid.clickHyperlink("intdetailnum", 0);
        assertEquals("cfm_interestbill_b", bill.lastShownForm().getFormId());
        assertEquals(11L, ((BillShowParameter) bill.lastShownForm()).getPkId());
        // The loan number link on row 0, still holding 1001, gives a missing-data tip. With id 41,
        // a deposit whose investment variety 42 has investtype notice, it opens cim_noticedeposit
        // on that deposit.
        grid.clickHyperlink("loannum", 0);
        assertEquals("tip: 数据已不存在，请检查。", last(bill));
        bill.getModel().setValue("loanbillid", 41L, 0);
        grid.clickHyperlink("loannum", 0);
        assertEquals("cim_noticedeposit", bill.lastShownForm().getFormId());
        assertEquals(41L, Host.openShown(bill).getModel().getValue("id"));
    }
}

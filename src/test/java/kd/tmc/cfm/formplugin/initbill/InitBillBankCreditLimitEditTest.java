/*
 * Checks the bank-loan init bill (cfm_initbill_b) for syndicated loans (loantype "sl"). Covered
 * are the locked manage-bank row of the bank entry, choosing a credit limit for a bank row through
 * a lookup list, the guarantee rows that limit brings from its gm_guaranteeuse records, and the
 * refill of used credit from cfm_credituse when a stored bill opens. The setup fills a loan row's
 * credit limit and the creditor before switching to "sl", and the tests depend on that switch
 * clearing the loan row's limit and adding the manage-bank row for creditor 300.
 */
package kd.tmc.cfm.formplugin.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

class InitBillBankCreditLimitEditTest {

    private FormView v;
    private IDataModel m;

    @BeforeEach
    void open() {
        Store.clear();
        Store.loadJson("{\"bos_org\": [{\"id\": 100, \"basecurrency\": 1}], \"bd_currency\": [{\"id\": 1}, {\"id\": 2}],"
                + "\"bd_finorginfo\": [{\"id\": 300}, {\"id\": 301}], \"cfm_financingvarieties\": [{\"id\": 61, \"name\": \"Loan\", \"credittype\": 5}],"
                + "\"gm_guaranteevarieties\": [{\"id\": 81, \"creditguarantee\": true}],"
                + "\"gm_guaranteecontract\": [{\"id\": 91, \"currency\": 1, \"guaranteevarieties\": 81, \"org\": 100}, {\"id\": 92, \"currency\": 1, \"org\": 100}],"
                + "\"cdm_creditlimit\": [{\"id\": 70}, {\"id\": 71}],"
                + "\"gm_guaranteeuse\": [{\"gsrcbillid\": 70, \"gcontract\": 91, \"gratio\": 60}, {\"gsrcbillid\": 70, \"gcontract\": 92, \"gratio\": 40}],"
                + "\"cfm_credituse\": [{\"sourcebillid\": 9, \"sourcetype\": \"cfm_loancontractbill\", \"sourcebillentryid\": 501, \"realamt\": 88, \"currency\": 2}],"
                + "\"cfm_initbill\": [{\"id\": 6, \"org\": 100, \"loantype\": \"sl\", \"loancontractid\": 9, \"banksyndicate_entry\": [{\"e_bankrole\": \"MB\"},"
                + " {\"e_creditlimit\": 71, \"bankentryid\": 501}, {\"bankentryid\": 502}]}]}");
        // The same view and model are reused for every call in a test, so the fields set below are
        // the state each test starts from.
        v = Host.open("cfm_initbill_b");
        m = v.getModel();
        v.invokeOperation("newentry");
        m.setValue("creditlimit", 71L, 0);
        m.setValue("creditor", 300L);
        m.setValue("loantype", "sl");
    }

    /**
     * The argument how names the trigger ("click" or "setItemByNumber"); a null result means the
     * lookup was refused and a tip was shown instead.
     */
    private ListShowParameter pick(int row, String how) {
        return ((BasedataEdit) v.getControl("e_creditlimit")).openLookup(row, how);
    }

    @Test
    void syndicatedLoanKeepsALockedManageBankRowOfTheCreditor() {
        assertNull(m.getValue("creditlimit", 0));
        assertEquals("MB/300", m.getValue("e_bankrole", 0) + "/" + ((DynamicObject) m.getValue("e_bank", 0)).getPkValue());
        // The "#0" suffix asks for the enable state of e_bank on row 0 alone; the manage-bank
        // row's bank can only change through the creditor.
        assertEquals(Boolean.FALSE, v.getEnable("e_bank#0"));
        m.deleteEntryRow("banksyndicate_entry", 0);
        assertEquals("tip: 不能删除管理行。", v.getNotifications().get(0));
        m.setValue("creditor", 301L);
        assertEquals(301L, ((DynamicObject) m.getValue("e_bank", 0)).getPkValue());
        m.setValue("loantype", "loan");
        // Leaving "sl" removes every syndicate row, including the manage-bank row.
        assertEquals(0, m.getEntryRowCount("banksyndicate_entry"));
    }

    @Test
    void creditLimitIsPickedFromTheListForARowWithItsShareAndBringsItsGuarantees() {
        m.createNewEntryRow("banksyndicate_entry");
        // Typing a number into the limit field is refused; a limit can only be chosen from the
        // list.
        assertNull(pick(1, "setItemByNumber"));
        // A click is refused as well while required fields are empty, and the second tip lists
        // each missing field in one message.
        assertNull(pick(1, "click"));
        assertEquals("tip: 请从列表中选择授信额度。", v.getNotifications().get(0));
        assertEquals("tip: 融资品种不能为空。银行名称不能为空。借款合同的开始日期不能为空。借款合同的结束日期不能为空。授信占用金额不能为空。", v.getNotifications().get(1));

        m.setValue("finproduct", 61L);
        m.setValue("startdate", DateUtils.stringToDate("2026-03-01", "yyyy-MM-dd"));
        m.setValue("enddate", DateUtils.stringToDate("2027-03-01", "yyyy-MM-dd"));
        m.setValue("e_bank", 301L, 1);
        m.setValue("e_shareamount", new BigDecimal(400), 1);
        // The lookup carries its parameters in KEY_F7PARAM, and the assertions read them from the
        // text of that object.
        String bean = pick(1, "click").getCustomParam("KEY_F7PARAM").toString();
        // pkId is the bill's loan contract id and sourceBillEntryId is row 1's bank entry id.
        assertEquals("pkId=" + m.getValue("loancontractid") + ", sourceBillEntryId=" + m.getValue("bankentryid", 1), bean.substring(19, bean.indexOf(", entityName")));
        // finOrgId is row 1's bank 301, creditTypeId 5 and creditVariety "Loan" come from
        // financing variety 61, and bizAmt is row 1's share of 400.
        assertEquals(", finOrgId=301, currencyId=1, creditTypeId=5, creditVariety=Loan, bizAmt=400", bean.substring(bean.indexOf(", finOrgId"), bean.indexOf(", maxAmt")));

        // The lookup returns limit 70, an amount of 56 and currency 2, which are written to row 1.
        // Limit 70 has guarantee uses of 60% and 40%, each scaled by the 50% credit ratio: 400 ×
        // 0.5 × 0.6 = 120 at ratio 30, and 400 × 0.5 × 0.4 = 80 at ratio 20. Contract 91 has the
        // credit-guarantee variety 81, so only its row is flagged true.
        Host.openShown(v).closeWith("{\"creditLimitId\": 70, \"exchangeAmt\": 56, \"targetCurrencyId\": 2, \"creditRatio\": 50}");
        assertEquals("70/56/2", ((DynamicObject) m.getValue("e_creditlimit", 1)).getPkValue() + "/" + m.getValue("e_creditamt", 1) + "/"
                + ((DynamicObject) m.getValue("e_creditcurrency", 1)).getPkValue());
        assertEquals("120.0/30.0/true 80.0/20.0/false", m.getEntryEntity("gmsubentry").stream()
                .map(r -> r.get("gamount") + "/" + r.get("gratio") + "/" + r.get("gcreditguarantee")).reduce((a, b) -> a + " " + b).get());
    }

    @Test
    void bankOrShareChangesClearTheirRowsLimitAndItsGuarantees() {
        m.createNewEntryRow("banksyndicate_entry");
        m.setValue("e_shareamount", new BigDecimal(1000), 1);
        m.setValue("e_creditlimit", 70L, 0);
        m.setValue("e_creditlimit", 70L, 1);
        // Each row's limit 70 brings two guarantee rows, so there are four.
        assertEquals(4, m.getEntryRowCount("gmsubentry"));
        m.deleteEntryRow("gmsubentry", 0);
        assertEquals("tip: 授信携带过来的担保信息不可以删除。", v.getNotifications().get(0));

        // the creditor writes the bank of the manage-bank row, so that row's limit is cleared, not the focused row's
        m.setValue("creditor", 301L);
        assertNull(m.getValue("e_creditlimit", 0));
        assertEquals(70L, ((DynamicObject) m.getValue("e_creditlimit", 1)).getPkValue());
        // Changing row 1's share clears its limit and the guarantees it brought; row 0's were
        // already dropped with the creditor change, so none are left.
        m.setValue("e_shareamount", new BigDecimal(900), 1);
        assertNull(m.getValue("e_creditlimit", 1));
        assertEquals(0, m.getEntryRowCount("gmsubentry"));
    }

    @Test
    void usedCreditIsRefilledWhenTheBillOpens() {
        // Row 1's bank entry 501 and the bill's loan contract 9 match the credit-use record, so
        // its used amount of 88 in currency 2 is filled in. Row 2's entry 502 has no record and
        // shows zero.
        FormView stored = Host.open("cfm_initbill_b", 6L);
        assertEquals(0, new BigDecimal(88).compareTo((BigDecimal) stored.getModel().getValue("e_creditamt", 1)));
        assertEquals(2L, ((DynamicObject) stored.getModel().getValue("e_creditcurrency", 1)).getPkValue());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) stored.getModel().getValue("e_creditamt", 2)));
        assertEquals(Boolean.FALSE, stored.getEnable("e_bankrole#0"));
    }
}

/*
 * Drives the loan application edit form through its model and checks how each field change affects
 * the dependent fields, combo lists, must-input flags, visibility and lookup filters. Each test
 * opens its own view with ApplyData.open, optionally adding extra JSON records. It then works only
 * through setValue, lookups and invokeOperation. LoanApplySchemeEditPluginTest imports the static
 * helpers items and pk, so they must stay static and package-visible.
 */
package kd.tmc.cfm.formplugin.apply;

import static kd.tmc.cfm.formplugin.apply.ApplyData.dec;
import static kd.tmc.cfm.formplugin.apply.ApplyData.lookup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.tmc.fbp.common.util.DateUtils;

class LoanApplyEditPluginTest {

    /**
     * Turns a combo's items into one ordered string such as "[bank, finorg, settlecenter]" so a
     * test can compare the whole list at once. The cast is unchecked, so a key that does not name
     * a ComboEdit throws ClassCastException.
     */
    static String items(FormView v, String key) {
        return ((ComboEdit) v.getControl(key)).getComboItems().toString();
    }

    /**
     * Reduces a base-data value to its primary key for comparison. A null value passes through, so
     * an empty reference can be asserted as null; any non-null value must be a DynamicObject.
     */
    static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    void newBillTakesTheBaseCurrencyOfTheCompanyAndRunsAYear() {
        FormView v = ApplyData.open(null);
        IDataModel m = v.getModel();
        // Today is read once so that every date default is compared with the same day. The end
        // date one year on goes with the term "1y", which keeps the term and the dates consistent.
        Date today = DateUtils.getCurrentDate();
        // The test never sets the currency; it comes with the new bill. The creditor text starts
        // as must-input.
        assertEquals(1L, pk(m.getValue("currency")));
        assertEquals(today, m.getValue("startdate"));
        assertEquals(today, m.getValue("rateadjustdate"));
        assertEquals(DateUtils.getNextYear(today, 1), m.getValue("enddate"));
        assertEquals("1y", m.getValue("term"));
        assertTrue(((FieldEdit) v.getControl("textcreditor")).isMustInput());
        // On a new bill without schemes, the creditor type combo holds these three items and the
        // repayment ways hold five; a later test shows a floating rate widening the repayment ways
        // to eight.
        assertEquals("[innerunit, custom, other]", items(v, "creditortype"));
        assertEquals("[bqhblsbq, dqhblsbq, bqhbdqhx, dqhbdqhx, zdyhk]", items(v, "repaymentway"));
    }

    @Test
    void copyTurnsAnAgreedRateFixedAndRestartsTheAdjustDateOfOthers() {
        // Stores two bills of company 100. Bill 1 has an agreed rate with an adjust date and a
        // monthly cycle sign; bill 2 is floating and its adjust date differs from its start.
        ApplyData.open("{\"cfm_loan_apply\": [{\"id\": 1, \"billno\": \"AP1\", \"billstatus\": \"C\", \"company\": 100,"
                + " \"interesttype\": \"agree\", \"startdate\": \"2024-01-01\", \"rateadjustdate\": \"2024-02-01\", \"ratecyclesign\": \"M\"},"
                + " {\"id\": 2, \"company\": 100, \"interesttype\": \"float\", \"startdate\": \"2024-01-01\", \"rateadjustdate\": \"2024-02-01\"}]}");
        // Copying the agreed-rate bill makes it fixed and drops its adjust date and cycle sign.
        // The copy also has status A, id 0 and a filled business date.
        IDataModel agreed = Host.openCopy("cfm_loan_apply", 1L).getModel();
        assertEquals("fixed", agreed.getValue("interesttype"));
        assertNull(agreed.getValue("rateadjustdate"));
        assertNull(agreed.getValue("ratecyclesign"));
        assertEquals("A", agreed.getValue("billstatus"));
        assertEquals(0L, agreed.getValue("id"));
        assertNotNull(agreed.getValue("bizdate"));
        IDataModel floating = Host.openCopy("cfm_loan_apply", 2L).getModel();
        // On the floating copy, the adjust date moves back from 2024-02-01 to the start date
        // 2024-01-01.
        assertEquals(DateUtils.stringToDate("2024-01-01", "yyyy-MM-dd"), floating.getValue("rateadjustdate"));
    }

    @Test
    void termSetsTheEndDateAndAnEndBeforeTheStartIsPutBack() {
        FormView v = ApplyData.open(null);
        IDataModel m = v.getModel();
        // Setting the term derives the end date; "6m" gives today plus six months.
        m.setValue("term", "6m");
        Date end = (Date) m.getValue("enddate");
        assertEquals(DateUtils.toDate(DateUtils.toLocal(DateUtils.getCurrentDate()).plusMonths(6)), end);

        // An end date equal to the start is refused with an error notification, and the previous
        // end date, not the start, is written back.
        m.setValue("enddate", m.getValue("startdate"));
        assertEquals("error: 预计结束日期必须大于预计开始日。", v.getNotifications().get(0));
        assertEquals(end, m.getValue("enddate"));

        // The adjust date is emptied before the start changes, and the next assertion shows it
        // filled from the new start. The term is recomputed as the year-month-day gap from
        // 2024-03-01 to the end date that was kept.
        m.setValue("rateadjustdate", null);
        m.setValue("startdate", "2024-03-01");
        assertEquals(m.getValue("startdate"), m.getValue("rateadjustdate"));
        assertEquals(DateUtils.getDiff_ymd((Date) m.getValue("startdate"), end), m.getValue("term"));
    }

    @Test
    void floatingRateIsTheQuoteOnTheEarlierDateMovedByTheFloatPoint() {
        FormView v = ApplyData.open(null);
        IDataModel m = v.getModel();
        // Switching to a floating rate sets the cycle sign to "M".
        m.setValue("interesttype", "float");
        assertEquals("M", m.getValue("ratecyclesign"));
        m.setValue("ratesign", "-");
        m.setValue("ratetype", 50L);
        m.setValue("ratefloatpoint", dec("50"));
        // With sign "-", rate type 50 and float point 50, the rate is 3.100000. Moving the adjust
        // date to 2024-03-01 changes it to 2.950000, so the rate depends on the adjust date. A
        // floating rate also widens the repayment ways to eight.
        assertEquals(dec("3.100000"), m.getValue("interestrate"));
        assertEquals(8, ((ComboEdit) v.getControl("repaymentway")).getComboItems().size());

        m.setValue("rateadjustdate", "2024-03-01");
        assertEquals(dec("2.950000"), m.getValue("interestrate"));
        // Clearing the cycle sign of a floating rate puts "M" back, so the field cannot stay
        // empty.
        m.setValue("ratecyclesign", null);
        assertEquals("M", m.getValue("ratecyclesign"));

        // Going back to fixed clears the cycle sign and the adjust date, and the rate type is no
        // longer must-input.
        m.setValue("interesttype", "fixed");
        assertNull(m.getValue("ratecyclesign"));
        assertNull(m.getValue("rateadjustdate"));
        assertFalse(((FieldEdit) v.getControl("ratetype")).isMustInput());
    }

    @Test
    void schemeToggleHidesTheAccountAndItsEndRestoresBankLoanDefaults() {
        FormView v = ApplyData.open(null);
        IDataModel m = v.getModel();
        // Turning schemes on clears the chosen account, hides that field and makes the creditor
        // text optional.
        m.setValue("accountbank", 90L);
        m.setValue("isneedscheme", true);
        assertNull(m.getValue("accountbank"));
        assertEquals(false, v.getVisible("accountbank"));
        assertFalse(((FieldEdit) v.getControl("textcreditor")).isMustInput());

        // Turning schemes off shows the account again and resets loan type, creditor type and
        // guarantee to "loan", "bank" and "7". The combo then offers bank, finorg and
        // settlecenter.
        m.setValue("isneedscheme", false);
        assertEquals(true, v.getVisible("accountbank"));
        assertEquals("loan", m.getValue("loantype"));
        assertEquals("bank", m.getValue("creditortype"));
        assertEquals("7", m.getValue("guarantee"));
        assertEquals("[bank, finorg, settlecenter]", items(v, "creditortype"));
    }

    @Test
    void settlementCentreTakesTheInnerLoanAndTheProductsRates() {
        FormView v = ApplyData.open(null);
        IDataModel m = v.getModel();
        // Choosing the settlement centre fills the financing product with ApplyData.INNER_LOAN and
        // leaves the rate editable.
        m.setValue("creditortype", "settlecenter");
        assertEquals(ApplyData.INNER_LOAN, pk(m.getValue("finproduct")));
        assertEquals(true, v.getEnable("interestrate"));

        // Once creditor 301 is set, the product lookup is limited to id 61, on top of the
        // business-type and non-bond clauses.
        m.setValue("creditor", 301L);
        assertEquals("[(id in [61]), (biztype = ifm), (finsource != bond)]",
                lookup(v, "finproduct", 0).getListFilterParameter().getQFilters().toString());
        // Product 61 brings a floating rate on type 50 at 3.500000. Unlike the earlier floating
        // case, the repayment ways stay at five under the settlement centre.
        m.setValue("finproduct", 61L);
        assertEquals("float", m.getValue("interesttype"));
        assertEquals(50L, pk(m.getValue("ratetype")));
        assertEquals(dec("3.500000"), m.getValue("interestrate"));
        assertEquals("[bqhblsbq, dqhblsbq, bqhbdqhx, dqhbdqhx, zdyhk]", items(v, "repaymentway"));
    }

    @Test
    void loanTypeNarrowsTheCreditorTypesAndRenamesTheCreditor() {
        FormView v = ApplyData.open(null);
        IDataModel m = v.getModel();
        // Loan type "sl" clears the credit limit, offers only the bank creditor type and
        // recaptions the creditor text field. "finlease" offers bank and finorg and sets the
        // caption back to the field key.
        m.setValue("creditlimit", 70L);
        m.setValue("loantype", "sl");
        assertNull(m.getValue("creditlimit"));
        assertEquals("[bank]", items(v, "creditortype"));
        assertEquals("保贴银行", ((FieldEdit) v.getControl("textcreditor")).getCaption().getLocaleValue());
        m.setValue("loantype", "finlease");
        assertEquals("[bank, finorg]", items(v, "creditortype"));
        assertEquals("textcreditor", ((FieldEdit) v.getControl("textcreditor")).getCaption().getLocaleValue());
    }

    @Test
    void lookupsAskForTheCreditorTypeAndFilterByCurrencyAndAccountKind() {
        FormView v = ApplyData.open(null);
        IDataModel m = v.getModel();
        // The rate-type lookup is filtered by the bill's currency 1.
        assertEquals("[(currency in 1)]", lookup(v, "ratetype", 0).getListFilterParameter().getQFilters().toString());
        // Without a creditor type, both the product lookup and the account lookup return null and
        // each posts an error. That is why the second error is notification 1.
        assertNull(lookup(v, "finproduct", 0));
        assertNull(lookup(v, "accountbank", 0));
        assertEquals("error: 请先选择债权人类型。", v.getNotifications().get(1));
        // With creditor type bank, the product lookup keeps business type cfm and excludes bond
        // sources. The account lookup lists only normal accounts not classed "I".
        m.setValue("creditortype", "bank");
        assertEquals("[(biztype = cfm), (finsource != bond)]", lookup(v, "finproduct", 0).getListFilterParameter().getQFilters().toString());
        assertEquals("[(acctstatus = normal), (acctclassify != I)]",
                lookup(v, "accountbank", 0).getListFilterParameter().getQFilters().toString());
    }

    @Test
    void saveDropsTheAdjustDateOfAFixedRateAndAuditReloadsTheBill() {
        FormView v = ApplyData.open(null);
        IDataModel m = v.getModel();
        // A fixed rate with an adjust date still saves, and the save clears the adjust date.
        m.setValue("interesttype", "fixed");
        m.setValue("rateadjustdate", "2024-01-01");
        assertTrue(v.invokeOperation("save").isSuccess());
        assertNull(m.getValue("rateadjustdate"));
        v.invokeOperation("submit");
        // The entity is captured before audit so that assertNotSame can prove audit replaced the
        // model's data with a reloaded bill, whose status is then C.
        DynamicObject before = m.getDataEntity();
        assertTrue(v.invokeOperation("audit").isSuccess());
        assertNotSame(before, m.getDataEntity());
        assertEquals("C", m.getValue("billstatus"));
    }
}

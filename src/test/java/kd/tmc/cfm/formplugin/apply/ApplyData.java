/*
 * Builds the store the loan application form tests run against and offers short helpers for
 * opening the form and driving its lookups. open resets the store to BASE plus any extra JSON,
 * then opens a new cfm_loan_apply form. lookup and pick stand in for the user clicking a base-data
 * field and choosing a row.
 */
package kd.tmc.cfm.formplugin.apply;

import java.math.BigDecimal;

import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** The base data the loan application tests share, and the user's lookups. */
final class ApplyData {

    /**
     * The ids here are the ones the tests rely on. Org 100 is the company with currency 1, and
     * product 60 carries credit ratio 80 and credit type 9. Loan product 61 floats 10 points below
     * reference rate 50, and cost item 80 is a fee.
     */
    static final String BASE = "{\"bd_currency\": [{\"id\": 1, \"number\": \"CNY\"}],"
            + "\"bos_org\": [{\"id\": 100, \"name\": \"总部\", \"basecurrency\": 1}, {\"id\": 200, \"name\": \"分公司\"}],"
            + "\"md_referrate\": [{\"id\": 50, \"number\": \"LPR1Y\", \"currency\": 1, \"quotes\": ["
            + "  {\"quotedate\": \"2020-01-01\", \"rate\": 3.45}, {\"quotedate\": \"2024-06-01\", \"rate\": 3.6}]}],"
            + "\"bd_finorginfo\": [{\"id\": 300, \"name\": \"工商银行\"}, {\"id\": 301, \"name\": \"结算中心\"}],"
            + "\"cfm_financingvarieties\": [{\"id\": 60, \"name\": \"流贷\", \"biztype\": \"cfm\", \"creditratio\": 80, \"credittype\": 9},"
            + "  {\"id\": 61, \"name\": \"中心流贷\", \"biztype\": \"ifm\"}, {\"id\": 1312902938536014848, \"name\": \"内部贷款\"}],"
            + "\"ifm_ldproduct\": [{\"id\": 61, \"currency\": 1, \"center\": 301, \"servicecategory\": \"B\", \"ratetype\": \"float\","
            + "  \"referrate\": 50, \"ratesignbp\": \"-\", \"ratefloatpoints\": 10}],"
            + "\"cfm_costitem\": [{\"id\": 80, \"name\": \"手续费\"}]}";

    static final Long INNER_LOAN = LoanApplyEditPlugin.INNER_LOAN_ID;

    private ApplyData() {
    }

    /**
     * BASE is loaded before moreData so that the extra records sit alongside the shared ones.
     */
    static FormView open(String moreData) {
        Store.clear();
        Store.loadJson(BASE);
        if (moreData != null) {
            Store.loadJson(moreData);
        }
        return Host.open("cfm_loan_apply");
    }

    /**
     * Opens the lookup of a field on an entry row; the credit test expects null when the form has
     * not let the lookup open.
     */
    static ListShowParameter lookup(FormView view, String field, int row) {
        return ((BasedataEdit) view.getControl(field)).openLookup(row, "click");
    }

    /** The user picks the record pk in the list the form showed last. */
    static void pick(FormView view, Object pk) {
        // Opens the list the form showed last, then returns the chosen row to the form by closing
        // the list with it.
        ListView list = (ListView) Host.openShown(view);
        list.selectRows(pk);
        list.closeWith(list.getSelectedRows());
    }

    static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    /**
     * signum is used instead of equals, so 0 and 0.00 both count as zero whatever their scale.
     */
    static boolean isZero(Object v) {
        return ((BigDecimal) v).signum() == 0;
    }
}

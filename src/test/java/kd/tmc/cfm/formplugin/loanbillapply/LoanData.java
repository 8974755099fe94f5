/*
 * Shared fixture for the loan-form tests. load resets the Store to BASE plus optional extra JSON,
 * d parses yyyy-MM-dd dates, openChange opens a change form for one loan and pick finishes a
 * lookup the form has shown.
 */
package kd.tmc.cfm.formplugin.loanbillapply;

import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * The loans the change-form, interest-plan and plan-computation tests share: 1001 is a 1.2m one-year loan at 3.65%,
 * interest settled quarterly on the 21st, half repaid on 2024-07-15, its first interest period paid.
 */
public final class LoanData {

    /**
     * The id of LB-001 in BASE.
     */
    public static final long LOAN = 1001L;

    /**
     * Besides loan 1001, BASE holds the items the tests depend on. Settle plan 50 pays quarterly
     * on the 21st and stage plan 60 is monthly. Contract 300 runs from 2024-01-01 to 2026-01-01
     * and bounds the start-of-interest check. Account 400 is of class B and is the account new
     * plan rows receive.
     */
    public static final String BASE = "{\"bos_org\": [{\"id\": 100}], \"bd_currency\": [{\"id\": 1, \"number\": \"CNY\"}],"
            + "\"bd_accountbanks\": [{\"id\": 400, \"number\": \"A1\", \"acctclassify\": \"B\"}],"
            + "\"cfm_interestsettledplan\": [{\"id\": 50, \"cycle\": 3, \"settleday\": 21}],"
            + "\"cfm_stageplan\": [{\"id\": 60, \"cycle\": 1}],"
            + "\"cfm_loancontractbill\": [{\"id\": 300, \"startdate\": \"2024-01-01\", \"enddate\": \"2026-01-01\"}],"
            + "\"cfm_loanbill\": [{\"id\": 1001, \"billno\": \"LB-001\", \"org\": 100, \"billstatus\": \"C\", \"confirmstatus\": \"yetconfirm\","
            + " \"drawtype\": \"partpayment\", \"loantype\": \"loan\", \"currency\": 1, \"drawamount\": 1200000, \"creditortype\": \"bank\","
            + " \"startintdate\": \"2024-01-15\", \"expiredate\": \"2025-01-15\", \"term\": \"1y\", \"loanrate\": 3.65, \"basis\": \"Actual_365\","
            + " \"repaymentway\": \"bqhbdqhx\", \"settleintmode\": \"gdpljx\", \"interestsettledplan\": 50, \"loancontractbill\": 300, \"accountbank\": 400,"
            + " \"repayplan_entry\": [{\"exrepaymentdate\": \"2024-07-15\", \"exdrawamount\": 600000, \"erepayamount\": 600000, \"repaystate\": \"1\"},"
            + "   {\"exrepaymentdate\": \"2024-10-15\", \"exdrawamount\": 300000}, {\"exrepaymentdate\": \"2025-01-15\", \"exdrawamount\": 300000}],"
            + " \"interest_entry\": [{\"intstartdate\": \"2024-01-15\", \"intenddate\": \"2024-03-20\", \"interesdate\": \"2024-03-21\","
            + "   \"interestcalamount\": 7920, \"intstate\": \"1\", \"intway\": \"payinterst\"}]}]}";

    private LoanData() {
    }

    public static void load(String moreData) {
        // The Store is cleared before BASE is loaded so that every test starts from the same
        // records. moreData is loaded after BASE, so it can add records next to those in BASE.
        Store.clear();
        Store.loadJson(BASE);
        if (moreData != null) {
            Store.loadJson(moreData);
        }
    }

    public static Date d(String date) {
        return DateUtils.stringToDate(date, "yyyy-MM-dd");
    }

    /** The change form opened for a loan, as the loan list opens it. */
    public static FormView openChange(String formId, long loanId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        // Both custom parameters are set, the change marker and the loan id, and the form fills
        // itself from that loan.
        p.setCustomParam("change", "change");
        p.setCustomParam("loanbill", loanId);
        return Host.open(p, null);
    }

    /** The user picks the record pk in the list the form showed last. */
    public static ListView pick(FormView view, Object pk) {
        // Opens the form the view showed last. closeWith hands the selected rows back to the
        // calling form, which fills itself from the pick.
        ListView list = (ListView) Host.openShown(view);
        list.selectRows(pk);
        list.closeWith(list.getSelectedRows());
        return list;
    }
}

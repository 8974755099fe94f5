/*
 * Checks the loan home card and the repayment-and-interest home card, which count bills by status
 * for the orgs seeded in bos_org (100 and 200), so rows of org 999 are never counted. The loan
 * card shows one count per drawtype: "drawing" 1, "drawed" 2 and "partpayment" 0; the closeout row
 * has no label here. The other card counts repayment bills in status A or B (2) and interest bills
 * in status A or B (1, since status C rows are left out). Clicking a count opens bos_list for the
 * bill in a new main tab, with a serialized QFilter in the "filter" custom parameter.
 */
package kd.tmc.cfm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class HomeCardTest {

    @BeforeEach
    void load() {
        Store.clear();
        Store.loadJson("{\"bos_org\": [{\"id\": 100}, {\"id\": 200}],"
                + "\"cfm_loanbill\": [{\"org\": 100, \"drawtype\": \"drawing\"}, {\"org\": 200, \"drawtype\": \"drawed\"},"
                + " {\"org\": 100, \"drawtype\": \"drawed\"}, {\"org\": 100, \"drawtype\": \"closeout\"},"
                + " {\"org\": 999, \"drawtype\": \"drawing\"}],"
                + "\"cfm_repaymentbill\": [{\"org\": 100, \"billstatus\": \"A\"}, {\"org\": 100, \"billstatus\": \"B\"},"
                + " {\"org\": 100, \"billstatus\": \"C\"}, {\"org\": 999, \"billstatus\": \"A\"}],"
                + "\"cfm_interestbill\": [{\"org\": 200, \"billstatus\": \"B\"}, {\"org\": 200, \"billstatus\": \"C\"}]}");
    }

    private static String text(FormView view, String key) {
        // The cast fails unless the card's control under this key is a Label.
        return ((Label) view.getControl(key)).getText();
    }

    private static QFilter listFilter(FormView view, String billFormId) {
        // lastShownForm is the form the click just showed; asserting bos_list with the bill's form
        // id and a MainNewTabPage show type checks how the list opens before its filter is read.
        ListShowParameter list = (ListShowParameter) view.lastShownForm();
        assertEquals("bos_list", list.getFormId());
        assertEquals(billFormId, list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        // The filter travels as a string in the custom parameter and is rebuilt here with
        // QFilter.fromSerializedString.
        return QFilter.fromSerializedString(list.getCustomParam("filter"));
    }

    @Test
    void loanCardCountsOpenLoansOfPermittedOrgsAndRecountsOnProgress() {
        FormView card = Host.open("cfm_home_loancard");
        assertEquals("1", text(card, "drawingnum"));
        assertEquals("2", text(card, "drawednum"));
        assertEquals("0", text(card, "partpaymentnum"));

        // This loadJson runs without Store.clear, so the org 200 partpayment loan is added to the
        // seeded rows.
        Store.loadJson("{\"cfm_loanbill\": [{\"org\": 200, \"drawtype\": \"partpayment\"}]}");
        ((ProgressBar) card.getControl("progressbarap")).tick();
        assertEquals("1", text(card, "partpaymentnum"));
    }

    @Test
    void loanCardCountOpensLoanListFilteredOnItsDrawType() {
        FormView card = Host.open("cfm_home_loancard");
        card.click("partpaymentnum");
        QFilter filter = listFilter(card, "cfm_loanbill");
        assertEquals("drawtype", filter.getProperty());
        assertEquals("=", filter.getCP());
        assertEquals("partpayment", filter.getValue());
    }

    @Test
    void repayAndInterestCardCountsUnfinishedBillsAndOpensTheirLists() {
        FormView card = Host.open("cfm_home_repayintcard");
        assertEquals("2", text(card, "repayingnum"));
        assertEquals("1", text(card, "payinterestingnum"));

        card.click("payinterestingnum");
        QFilter filter = listFilter(card, "cfm_interestbill");
        // QFilter.toList turns the "in" value into a list whose text can be compared in one
        // assertion.
        assertEquals("billstatus in [A, B]", filter.getProperty() + " " + filter.getCP() + " " + QFilter.toList(filter.getValue()));
        card.click("repayingnum");
        assertEquals("billstatus", listFilter(card, "cfm_repaymentbill").getProperty());
    }
}

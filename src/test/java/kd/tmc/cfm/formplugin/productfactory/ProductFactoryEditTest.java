/*
 * Tests the product-factory edit form through a view that Host opens over data loaded into Store
 * before each test. Each test sets model values one at a time and then reads back combo items,
 * field values, visibility and must-input flags. Each assertion therefore depends on the form's
 * change handlers having run for the setValue calls before it. Financing variety 61 and factories
 * 500 and 501 serve the business-type and read-only cases; only factory 500 is referenced by a
 * loan bill.
 */
package kd.tmc.cfm.formplugin.productfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class ProductFactoryEditTest {

    private FormView view;
    private IDataModel model;

    @BeforeEach
    void open() {
        // Clearing first keeps records from an earlier test, such as the factory saved by the save
        // test, out of this one.
        Store.clear();
        Store.loadJson("{\"cfm_financingvarieties\": [{\"id\": 61, \"iswtdk\": true}],"
                + "\"cfm_productfactory\": [{\"id\": 500, \"biztype\": \"loan\"}, {\"id\": 501, \"biztype\": \"ec\"}],"
                + "\"cfm_loanbill\": [{\"productfactory\": 500}]}");
        view = Host.open("cfm_productfactory");
        model = view.getModel();
    }

    /**
     * Collects each combo item's value in display order; the cast fails if the key names a field
     * whose control is not a combo.
     */
    private List<String> items(String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * Reads the required flag from the view's control rather than the model, so it reflects what
     * the form last set on that control.
     */
    private boolean mustInput(String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    @Test
    void bizTypeSetsCreditorTypesRepaymentModesAndLoanFlags() {
        // Defaults on a fresh bill, checked before any field is touched.
        assertEquals("totalcallint", model.getValue("intcalmethod"));
        assertEquals("Actual_365", model.getValue("basis"));
        model.setValue("iscycleloan", true);
        // Financing variety 61 is set before biztype so the test can see the change of business
        // type clear it.
        model.setValue("finproduct", 61L);
        model.setValue("biztype", "loan");
        assertEquals("[bank, finorg]", items("creditortype").toString());
        assertEquals("bank", model.getValue("creditortype"));
        assertNull(model.getValue("finproduct"));
        assertEquals(8, items("repaymentmode").size());
        // Cycle loan is set again just before the switch to bond, so the flag's reset to false
        // comes from that switch.
        model.setValue("iscycleloan", true);
        model.setValue("biztype", "bond");
        assertEquals("[other]", items("creditortype").toString());
        assertEquals("[bqhblsbq, dqhblsbq, bqhbdqhx, dqhbdqhx, zdyhk]", items("repaymentmode").toString());
        assertEquals(false, model.getValue("iscycleloan"));
    }

    @Test
    void floatingPostpositionRateShowsAndRequiresItsSettingsAndHidesThemAgain() {
        model.setValue("ratetype", "float");
        assertTrue(mustInput("rateadjustmethod"));
        model.setValue("calcintway", "postposition");
        assertEquals("cycle", model.getValue("rateadjustmethod"));
        assertEquals(true, view.getVisible("rateresetcyclelap"));
        assertEquals("D", model.getValue("rateresetcycle"));
        assertTrue(mustInput("rateresetcycle"));
        assertEquals("lookback", model.getValue("postpositiontype"));
        assertEquals("noobserve", model.getValue("lookbacktype"));
        assertEquals(5, model.getValue("rateresetdays"));

        // Switching back to normal calculation undoes the postposition setup: fields are hidden,
        // cleared, no longer required, and reset days drop back to zero.
        model.setValue("calcintway", "normal");
        assertEquals(false, view.getVisible("rateresetcyclelap"));
        assertNull(model.getValue("rateresetcycle"));
        assertFalse(mustInput("rateresetcycle"));
        assertFalse(mustInput("rateresetcycleday"));
        assertEquals(false, view.getVisible("postpositiontype"));
        assertEquals(0, model.getValue("rateresetdays"));
    }

    @Test
    void compoundInterestDeferralAndSave() {
        model.setValue("iscallcompint", true);
        assertEquals("[compcallint]", items("intcalmethod").toString());
        assertEquals("compcallint", model.getValue("intcalmethod"));
        assertEquals("[Actual_365, Actual_360]", items("basis").toString());

        model.setValue("iscandefer", true);
        assertTrue(mustInput("defermaxcount"));
        // Save fails while defermaxcount is required and empty, and succeeds once it holds a
        // value.
        assertFalse(view.invokeOperation("save").isSuccess());
        model.setValue("defermaxcount", 2);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("C", Store.find("cfm_productfactory", model.getValue("id")).getString("status"));
    }

    @Test
    void referencedProductOpensReadOnly() {
        // Factory 500 is referenced by a loan bill, so it opens in VIEW status; 501 has no
        // reference and opens in EDIT.
        assertEquals(OperationStatus.VIEW, Host.open("cfm_productfactory", 500L).getFormShowParameter().getStatus());
        assertEquals(OperationStatus.EDIT, Host.open("cfm_productfactory", 501L).getFormShowParameter().getStatus());
    }
}

/*
 * Checks the letter-of-guarantee entry on loan contracts and contract change applications. A row's
 * lookup offers only letters that fit the debtor and are not used on another row, and a filled
 * row's hyperlink opens its letter read-only. Each test clears the store and opens contract 30 of
 * org 100, with letter 41 on row 0 and an empty row 1. lookup opens the row's lookup and returns
 * the list shown.
 */
package kd.tmc.cfm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class LetterOfGuaUseBizEntryPluginTest {

    private FormView contract;

    @BeforeEach
    void open() {
        Store.clear();
        // Letters 41 and 42 are the ones that are audited, registered, of type 7 with property
        // "finacing" and name beneficiary 100. Letter 43 is type 8, 44 is in status B, and 45
        // names only beneficiary 200.
        Store.loadJson("{\"gm_guaranteetype\": [{\"id\": 7, \"guaranteeprop\": \"finacing\"}, {\"id\": 8, \"guaranteeprop\": \"other\"}],"
                + "\"gm_letterofguarantee\": ["
                + "{\"id\": 41, \"billstatus\": \"C\", \"bizstatus\": \"registered\", \"guaranteetype\": 7, \"entryentity\": [{\"e_beneficiary\": 200}, {\"e_beneficiary\": 100}]},"
                + "{\"id\": 42, \"billstatus\": \"C\", \"bizstatus\": \"registered\", \"guaranteetype\": 7, \"entryentity\": [{\"e_beneficiary\": 100}]},"
                + "{\"id\": 43, \"billstatus\": \"C\", \"bizstatus\": \"registered\", \"guaranteetype\": 8, \"entryentity\": [{\"e_beneficiary\": 100}]},"
                + "{\"id\": 44, \"billstatus\": \"B\", \"bizstatus\": \"registered\", \"guaranteetype\": 7, \"entryentity\": [{\"e_beneficiary\": 100}]},"
                + "{\"id\": 45, \"billstatus\": \"C\", \"bizstatus\": \"registered\", \"guaranteetype\": 7, \"entryentity\": [{\"e_beneficiary\": 200}]}],"
                + "\"cfm_loancontractbill\": [{\"id\": 30, \"org\": 100, \"entry_letterofgua\": [{\"letterofguarantee\": 41}, {}]}]}");
        contract = Host.open("cfm_loancontract_bl_l", 30L);
    }

    private ListView lookup(int row) {
        ((BasedataEdit) contract.getControl("letterofguarantee")).openLookup(row, "click");
        return (ListView) Host.openShown(contract);
    }

    @Test
    void lookupOffersTheDebtorsAuditedFinancingLettersNotUsedOnOtherRows() {
        // Row 1 is offered only 42 because 41 is already on row 0. Row 0 still sees its own 41 and
        // has it preselected.
        assertEquals(Arrays.asList(42L), lookup(1).getRows());
        ListView current = lookup(0);
        assertEquals(Arrays.asList(41L, 42L), current.getRows());
        assertEquals(41L, ((ListShowParameter) current.getFormShowParameter()).getSelectedRow());

        // With the org cleared, all five letters are listed, including 41, which row 0 still
        // holds.
        contract.getModel().setValue("org", null);
        assertEquals(Arrays.asList(41L, 42L, 43L, 44L, 45L), lookup(1).getRows());
    }

    @Test
    void changeApplicationLookupOffersTheSameLetters() {
        // Change application 31 carries the same letters, and its row 1 lookup gives the same
        // single letter.
        Store.loadJson("{\"cfm_contract_apply\": [{\"id\": 31, \"org\": 100, \"entry_letterofgua\": [{\"letterofguarantee\": 41}, {}]}]}");
        contract = Host.open("cfm_contract_apply", 31L);
        assertEquals(Arrays.asList(42L), lookup(1).getRows());
    }

    @Test
    void letterHyperlinkOpensTheLetterReadOnlyInANewTab() {
        ((EntryGrid) contract.getControl("entry_letterofgua")).clickHyperlink("letterofguarantee", 1);
        // The empty row's link opens nothing.
        assertNull(contract.lastShownForm());
        ((EntryGrid) contract.getControl("entry_letterofgua")).clickHyperlink("letterofguarantee", 0);
        // A filled row opens letter 41 for view in a new main tab.
        BillShowParameter p = (BillShowParameter) contract.lastShownForm();
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals(BillOperationStatus.VIEW, p.getBillStatus());
        assertEquals(41L, Host.openShown(contract).getModel().getValue("id"));
    }
}

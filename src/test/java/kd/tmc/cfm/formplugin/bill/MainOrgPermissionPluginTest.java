/*
 * Checks that a cfm_feesharebill list shows only rows whose org is among the loaded bos_org
 * records, and that the org.name column filter offers just those orgs. Store.loadJson returns the
 * record ids in load order, so ids 0–1 are the orgs and 2–4 are the bills of orgs 100, 999 and
 * 200.
 */
package kd.tmc.cfm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class MainOrgPermissionPluginTest {

    @Test
    void listOfAnEntityWithoutMainOrgAndItsOrgColumnShowOnlyPermittedOrgs() {
        Store.clear();
        List<Object> ids = Store.loadJson("{\"bos_org\": [{\"id\": 100}, {\"id\": 200}],"
                + "\"cfm_feesharebill\": [{\"org\": 100}, {\"org\": 999}, {\"org\": 200}]}");
        ListView list = Host.openList("cfm_feesharebill");
        // The bills of orgs 100 and 200 appear, and the bill of org 999 is hidden.
        assertEquals(Arrays.asList(ids.get(2), ids.get(4)), list.getRows());
        assertEquals(Arrays.asList(100L, 200L), list.filterColumn("org.name"));

        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("cfm_feesharebill");
        // When the caller already filters on org.id, the listed rows follow that filter. The bill
        // of org 999 then shows, and the bill of org 200 does not.
        p.getListFilterParameter().getQFilters().add(new QFilter("org.id", "in", Arrays.asList(100L, 999L)));
        assertEquals(Arrays.asList(ids.get(2), ids.get(3)), ((ListView) Host.open(p, null)).getRows());
    }
}

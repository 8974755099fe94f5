/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: base data of orgs. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class TmcBusinessBaseHelper {

    /** The base currency of an accounting org (its bos_org basecurrency), or null. */
    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject org = Store.find("bos_org", orgId);
        return org == null ? null : org.getDynamicObject("basecurrency");
    }

    /** The base currency the org's cash accounts keep: its base currency. */
    public static DynamicObject getCasBaseCurrency(Long orgId) {
        return getBaseCurrency(orgId);
    }
}

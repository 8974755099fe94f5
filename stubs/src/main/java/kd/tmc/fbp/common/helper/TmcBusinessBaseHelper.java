/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: business base data of an org (its base currency is the org's basecurrency). */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class TmcBusinessBaseHelper {

    /** The base currency of the org's accounts, or null. */
    public static DynamicObject getCasBaseCurrency(Long orgId) {
        DynamicObject org = Store.find("bos_org", orgId);
        return org == null ? null : org.getDynamicObject("basecurrency");
    }
}

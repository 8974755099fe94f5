/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the field that holds a bill's main org. */
package kd.tmc.fbp.common.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BillMainOrgHelper {

    public static String getFundBillMainOrgProp(MainEntityType type) {
        return type.getMainOrg();
    }

    public static String getFundBillMainOrgProp(String entityName) {
        return getFundBillMainOrgProp(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The entity's main org field, or null when it has none. */
    public static String getMainOrgProp(String entityId) {
        String mainOrg = EntityMetadataCache.getDataEntityType(entityId).getMainOrg();
        return mainOrg.isEmpty() ? null : mainOrg;
    }
}

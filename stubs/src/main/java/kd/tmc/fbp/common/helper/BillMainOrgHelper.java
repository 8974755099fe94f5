/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the main org field of a bill entity. */
package kd.tmc.fbp.common.helper;

import kd.bos.entity.EntityMetadataCache;

public class BillMainOrgHelper {

    /** The entity's main org field, or null when it has none. */
    public static String getMainOrgProp(String entityId) {
        String mainOrg = EntityMetadataCache.getDataEntityType(entityId).getMainOrg();
        return mainOrg.isEmpty() ? null : mainOrg;
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the field that holds a fund bill's main org. */
package kd.tmc.fbp.common.helper;

import kd.bos.entity.MainEntityType;

public class BillMainOrgHelper {

    public static String getFundBillMainOrgProp(MainEntityType type) {
        return type.getMainOrg();
    }
}

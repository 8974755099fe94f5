/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the bill statuses of a business scene. */
package kd.tmc.fbp.common.helper;

import java.util.Collections;
import java.util.List;

import kd.tmc.fbp.common.enums.BillStatusEnum;

public class BillStatusHelper {

    /** The statuses of the scene: "notInProcess", the bills no longer in process, are the audited ones. */
    public static List<String> getCustomSceneStatusList(String scene, String entityName) {
        if ("notInProcess".equals(scene)) {
            return Collections.singletonList(BillStatusEnum.AUDIT.getValue());
        }
        throw new IllegalArgumentException("unknown bill status scene " + scene);
    }
}

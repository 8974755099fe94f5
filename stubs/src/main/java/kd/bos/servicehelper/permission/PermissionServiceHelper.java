/* Stand-in for the host platform (kd.bos), written from this project's callers: org permissions. A plain stand-in: the one local user may use every org in bos_org. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Store;

public class PermissionServiceHelper {

    public static List<Long> getUserOrgs(long userId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.all("bos_org")) {
            ids.add((Long) org.getPkValue());
        }
        return ids;
    }

    /** The orgs the user may use for the entity's permission item: every org in bos_org, listed. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(false, getUserOrgs(userId));
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the settlement centres a user may work with. */
package kd.tmc.fbp.common.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Store;

public class SettleCenterHelper {

    /** The settlement centres (financial institutions run by an org of the group) whose org the user may use. */
    public static Set<Long> hasPermissionSettleCenter(String appId, String entityId, String permItem) {
        Set<Long> orgs = PermissionServiceHelper.getUserOrgs(RequestContext.get().getCurrUserId()).stream().collect(Collectors.toSet());
        return Store.all("bd_finorginfo").stream().filter(f -> f.getDynamicObject("org") != null
                && orgs.contains(f.getLong("org"))).map(f -> f.getLong("id")).collect(Collectors.toSet());
    }
}

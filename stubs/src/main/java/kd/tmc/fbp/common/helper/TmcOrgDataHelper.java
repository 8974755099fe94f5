/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: org data of bills. */
package kd.tmc.fbp.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {

    /** The accounting org of a funds org: its bos_org accountorg, or the org itself when it keeps its own books. */
    public static DynamicObject getAccountOrgByFundsOrg(DynamicObject fundsOrg) {
        if (fundsOrg == null) {
            return null;
        }
        DynamicObject accountOrg = fundsOrg.getDynamicObject("accountorg");
        return accountOrg == null ? fundsOrg : accountOrg;
    }

    /** The target bills whose main org the current user may use; null when the target has no main org. */
    public static QFilter getOtherBillAuthMainOrgFilter(String appId, String curEntity, String targetEntity) {
        return getAuthMainOrgFilter(appId, targetEntity);
    }

    /** The bills whose main org the current user may use; null when the entity has no main org. */
    public static QFilter getAuthMainOrgFilter(String appId, String entityId) {
        String mainOrg = EntityMetadataCache.getDataEntityType(entityId).getMainOrg();
        if (mainOrg.isEmpty()) {
            return null;
        }
        return new QFilter(mainOrg, "in", PermissionServiceHelper.getUserOrgs(RequestContext.get().getCurrUserId()));
    }
}

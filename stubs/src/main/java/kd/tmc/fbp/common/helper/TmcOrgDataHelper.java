/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: org data of bills. */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Store;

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

    /**
     * The bills whose main org (else whose field "org") the current user may use; null when the entity has neither.
     */
    public static QFilter getAuthMainOrgFilter(String appId, String entityId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        String mainOrg = type.getMainOrg().isEmpty() && type.getProperty("org") != null ? "org" : type.getMainOrg();
        if (mainOrg.isEmpty()) {
            return null;
        }
        return new QFilter(mainOrg, "in", PermissionServiceHelper.getUserOrgs(RequestContext.get().getCurrUserId()));
    }

    /** The main org filter of the user's permission item on the entity. */
    public static QFilter getAuthMainOrgFilter(Long userId, String appId, String entityId, String permItem) {
        return getAuthMainOrgFilter(appId, entityId);
    }

    /** Whether the bills of the entity take their org from the user's permitted orgs: those with a main org. */
    public static boolean dealOrgPermissionExtDev(String entityId) {
        return !EntityMetadataCache.getDataEntityType(entityId).getMainOrg().isEmpty();
    }

    /** The org the user works in when permitted for the item, else the first permitted org; null when there is none. */
    public static DynamicObject getCurrentAuthPermOrg(String appId, String entityId, String permItem, long orgId) {
        List<Long> orgs = PermissionServiceHelper.getUserOrgs(RequestContext.get().getCurrUserId());
        return orgs.isEmpty() ? null : Store.find("bos_org", orgs.contains(orgId) ? orgId : orgs.get(0));
    }

    /** The orgs the user may use for the item (null would mean no limit). */
    public static List<Long> getAuthorizedOrgId(long userId, String appId, String entityId, String permItem) {
        return PermissionServiceHelper.getUserOrgs(userId);
    }

    /** The orgs the user may use for the entity's permission item. */
    public static List<Long> getNewAuthorizedBankOrgIdList(Long userId, String appId, String entityId, String permItem) {
        return PermissionServiceHelper.getUserOrgs(userId);
    }

    /** The orgs the current user may use in the app's entity (a plain stand-in: every org of bos_org). */
    public static List<Long> getAuthorizedOrgId(String appId, String entityId) {
        return PermissionServiceHelper.getUserOrgs(RequestContext.get().getCurrUserId());
    }
}

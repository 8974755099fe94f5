/* Stand-in for the host platform (kd.bos), written from this project's callers: the signed-in user and org of the request. Sign-in is a plain stand-in: one local user (id 1) whose org is the first org in bos_org unless set. */
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;
    private Long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        if (orgId != null) {
            return orgId;
        }
        for (DynamicObject org : Store.all("bos_org")) {
            return (Long) org.getPkValue();
        }
        return 0L;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}

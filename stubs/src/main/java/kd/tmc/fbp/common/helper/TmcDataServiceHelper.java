/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: loading stored records. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;

public class TmcDataServiceHelper {

    /** A copy of the stored record (all its fields); an error when there is none. */
    public static DynamicObject loadSingle(Object id, String entity, String fields) {
        DynamicObject obj = Store.loadCopy(entity, id);
        if (obj == null) {
            throw new KDBizException(entity + " has no record " + id);
        }
        return obj;
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: loading stored records (whole records, whatever fields are asked for). */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.loadCopy(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.loadCopy(entity, pk);
    }

    /** The first record that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> found = Query.find(entity, filters);
        return found.isEmpty() ? null : Store.copy(found.get(0));
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingleFromCache(entity, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Query.find(entity, filters).stream().map(Store::copy).toArray(DynamicObject[]::new);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.find(entity, filters).isEmpty();
    }
}

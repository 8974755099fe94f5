/* Stand-in for the host platform (kd.bos), written from this project's callers: loading whole records from the stand-in store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {

    /** A copy of the first stored record that passes the filters, or null (all its fields are read here). */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Query.find(entityName, filters);
        return found.isEmpty() ? null : Store.copy(found.get(0));
    }

    /** A copy of the stored record (all its fields), or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.loadCopy(entityName, pk);
    }

    /** A new, empty record of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.entity(entityName));
    }

    /** Copies of the records of the ids, in their order; missing ones are left out. */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = Store.loadCopy(type.getName(), id);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }
}

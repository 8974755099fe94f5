/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: loading records from the stand-in store. */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class TmcDataServiceHelper {

    /** Copies of the records that pass the filters (every field is read here). */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return Query.find(entityName, filters).stream().map(Store::copy).toArray(DynamicObject[]::new);
    }

    /** Copies of the records of the ids, in their order; missing ones are left out. */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(ids, type);
    }

    /** A copy of the stored record (all its fields); an error when there is none. */
    public static DynamicObject loadSingle(Object id, String entity, String fields) {
        DynamicObject obj = Store.loadCopy(entity, id);
        if (obj == null) {
            throw new KDBizException(entity + " has no record " + id);
        }
        return obj;
    }

    /** A copy of the first record that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName, selectFields);
    }

    /** Copies of the records that pass the filters, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, null, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    /** A copy of the stored record, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object id, DynamicObjectType type) {
        return loadSingle(id, type.getName(), null);
    }

    /** A copy of the first record that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    /** The value of a multi-basedata field holding the records given (each once). */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, String prop, DynamicObject[] values) {
        DynamicObjectCollection rows = new DynamicObjectCollection(dataEntity.getDynamicObjectCollection(prop).getDynamicObjectType(), dataEntity);
        Arrays.stream(values).map(DynamicObject::getPkValue).distinct().forEach(pk -> rows.addNew().set("fbasedataid", pk));
        return rows;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    /** Copies of the records that pass the filters, in the order given ("id", "a desc"). */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Query.select(entityName, "id", filters, orderBy, -1).stream().map(h -> Store.copy(h.record)).toArray(DynamicObject[]::new);
    }
}

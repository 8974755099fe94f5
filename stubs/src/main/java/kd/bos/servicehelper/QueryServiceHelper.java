/* Stand-in for the host platform (kd.bos), written from this project's callers: read-only queries over the stand-in store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class QueryServiceHelper {

    /**
     * algoKey is not used here, and the rows are collected up front, whereas the platform uses
     * algoKey to name the data set it streams.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Row> rows = new ArrayList<>();
        for (Query.Hit hit : Query.select(entityName, selectFields, filters, orderBys, -1)) {
            rows.add(new Row(hit.values));
        }
        return new DataSet(rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /** Flat rows keyed by the select list's aliases or paths; references read as their ids. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String[] s : Query.parseSelects(selectFields)) {
            type.registerProperty(Query.resultField(entityName, s[0], s[1]));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Query.Hit hit : Query.select(entityName, selectFields, filters, orderBys, top)) {
            DynamicObject row = new DynamicObject(type);
            hit.values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    /** The first row of the query, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.find(entityName, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (Query.Hit hit : Query.select(entityName, "id", filters, orderBys, top)) {
            ids.add(hit.values.get("id"));
        }
        return ids;
    }
}

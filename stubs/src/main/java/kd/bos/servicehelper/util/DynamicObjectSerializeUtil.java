/* Stand-in for the host platform (kd.bos), written from this project's callers: records as JSON text and back (references by id, entries as rows, dates as text). */
package kd.bos.servicehelper.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class DynamicObjectSerializeUtil {

    /** The records as a JSON array, read as the given type (its fields only). */
    public static String serialize(Object[] objs, DynamicObjectType type) {
        JSONArray list = new JSONArray();
        for (Object obj : objs) {
            list.add(toJson((DynamicObject) obj, type));
        }
        return list.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        return JSON.parseArray(text).stream().map(o -> Store.fromJson(type, (JSONObject) o)).toArray();
    }

    private static JSONObject toJson(DynamicObject obj, DynamicObjectType type) {
        JSONObject json = new JSONObject(true);
        obj.values().forEach((name, value) -> {
            if (type.getProperty(name) == null) {
                return;
            }
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid").getPkValue()
                            : toJson(row, row.getDynamicObjectType()));
                }
                json.put(name, rows);
            } else {
                json.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : value);
            }
        });
        return json;
    }
}

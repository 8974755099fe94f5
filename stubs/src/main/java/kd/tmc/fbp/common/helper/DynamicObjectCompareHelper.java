/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the values of records as maps, and where two such maps differ. */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectCompareHelper {

    /** The record's values by property: references as their pk, entries as lists of row maps; ids and row numbers left out. */
    public static Map<String, Object> dynamicObj2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(dynamicObj2Map(row)));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).stripTrailingZeros();
            }
            map.put(name, v);
        }
        return map;
    }

    /** The keys whose values differ, each with its [left, right] values. */
    public static Map<String, List<Object>> entriesDiffering(Map<String, Object> left, Map<String, Object> right) {
        Map<String, List<Object>> diff = new LinkedHashMap<>();
        Set<String> keys = new LinkedHashSet<>(left.keySet());
        keys.addAll(right.keySet());
        for (String key : keys) {
            if (!Objects.equals(left.get(key), right.get(key))) {
                diff.put(key, Arrays.asList(left.get(key), right.get(key)));
            }
        }
        return diff;
    }
}

/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: code rules, a plain stand-in. A rule
 * is a stored bos_coderule record (bizobject = the entity it numbers, prefix, the last sequence number used); the
 * next number is the prefix and the next sequence number.
 */
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class CodeRuleServiceHelper {

    public static boolean isExist(String entityName, DynamicObject dataEntity, String orgId) {
        return rule(entityName) != null;
    }

    /** The next number of the entity's rule, or null when it has none. */
    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = rule(entityName);
        if (rule == null) {
            return null;
        }
        int seq = rule.getInt("seq") + 1;
        rule.set("seq", seq);
        return rule.getString("prefix") + String.format("%04d", seq);
    }

    private static DynamicObject rule(String entityName) {
        List<DynamicObject> rules = Query.find("bos_coderule", new QFilter[]{new QFilter("bizobject", "=", entityName)});
        return rules.isEmpty() ? null : rules.get(0);
    }
}

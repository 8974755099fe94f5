/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: numbers from code rules. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {

    public static String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String defaultNumber) {
        String number = CodeRuleServiceHelper.getNumber(entityName, dataEntity, orgId);
        return number == null ? defaultNumber : number;
    }
}

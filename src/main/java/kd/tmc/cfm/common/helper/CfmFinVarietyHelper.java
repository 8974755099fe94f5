package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * 融资品种
 */
public class CfmFinVarietyHelper {

    /** The credit type a financing variety draws on, or null when it has none. */
    public static Long getCreditTypeByFinVarietyId(Long finVarietyId) {
        DynamicObject variety = QueryServiceHelper.queryOne("cfm_financingvarieties", "credittype",
                new QFilter("id", "=", finVarietyId).toArray());
        return variety == null || variety.getLong("credittype") == 0L ? null : variety.getLong("credittype");
    }
}

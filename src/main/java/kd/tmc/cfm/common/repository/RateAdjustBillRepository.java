/*
 * Runs a single query on rate-adjustment bills with the caller's filter, selected fields and
 * order, and returns flat rows.
 */
package kd.tmc.cfm.common.repository;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利率调整单查询
 */
public class RateAdjustBillRepository {

    public static DynamicObjectCollection queryByFilter(QFilter filter, String selectFields, String orderBy) {
        return QueryServiceHelper.query("cfm_rateadjustbill", selectFields, filter.toArray(), orderBy);
    }
}

/*
 * Queries interest bills by id and returns only the requested comma-separated properties as flat
 * rows.
 */
package kd.tmc.cfm.common.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利息单查询
 */
public class InterestBillRepository {

    public static DynamicObjectCollection queryInterestBillByIds(List<Long> ids, String props) {
        return QueryServiceHelper.query("cfm_interestbill", props, new QFilter("id", "in", ids).toArray());
    }
}

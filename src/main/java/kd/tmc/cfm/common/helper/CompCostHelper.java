/*
 * Totals the interest-plan amounts of audited drawdown bills for each contract, keyed by contract
 * id.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 综合融资成本
 */
public class CompCostHelper {

    /**
     * 合约利息金额：各合同下已审核提款单的利息计划金额合计，按合同id。
     */
    public static Map<Long, BigDecimal> getContractIntAmt(List<Long> contractIds) {
        // A contract without audited drawdown bills is absent from the map rather than mapped to
        // zero.
        Map<Long, BigDecimal> intAmtMap = new HashMap<>();
        QFilter filter = new QFilter("sourcebillid", "in", contractIds).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Selecting an entry field returns one row per interest_entry row, so a bill with three
        // plan rows adds three amounts to its contract.
        for (DynamicObject row : QueryServiceHelper.query("cfm_loanbill",
                "sourcebillid, interest_entry.interestcalamount as intamt", filter.toArray())) {
            intAmtMap.merge(row.getLong("sourcebillid"), row.getBigDecimal("intamt"), BigDecimal::add);
        }
        return intAmtMap;
    }
}

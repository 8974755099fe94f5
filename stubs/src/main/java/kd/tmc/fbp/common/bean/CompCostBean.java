/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the actual comprehensive cost of a bill and the principal-days it was spent on. */
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

public class CompCostBean {

    private final Long billId;
    private final BigDecimal costAmt;
    private final BigDecimal principalDays;

    public CompCostBean(Long billId, BigDecimal costAmt, BigDecimal principalDays) {
        this.billId = billId;
        this.costAmt = costAmt;
        this.principalDays = principalDays;
    }

    public Long getBillId() {
        return billId;
    }

    public BigDecimal getCostAmt() {
        return costAmt;
    }

    /** The sum of each drawn amount times the days it runs. */
    public BigDecimal getPrincipalDays() {
        return principalDays;
    }
}

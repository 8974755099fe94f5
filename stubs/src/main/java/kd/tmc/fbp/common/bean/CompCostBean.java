/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the actual comprehensive cost of a bill and the principal-days it was spent on. */
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

public class CompCostBean {

    private final BigDecimal costAmt;
    private final BigDecimal principalDays;

    public CompCostBean(BigDecimal costAmt, BigDecimal principalDays) {
        this.costAmt = costAmt;
        this.principalDays = principalDays;
    }

    public BigDecimal getCostAmt() {
        return costAmt;
    }

    /** The sum of each drawn amount times the days it runs. */
    public BigDecimal getPrincipalDays() {
        return principalDays;
    }
}

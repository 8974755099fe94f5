/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the actual comprehensive cost rate of a bill (percent a year). */
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

public class CompCostRateBean {

    private final BigDecimal rateAmt;

    public CompCostRateBean(BigDecimal rateAmt) {
        this.rateAmt = rateAmt;
    }

    public BigDecimal getRateAmt() {
        return rateAmt;
    }
}

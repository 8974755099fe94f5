/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the actual comprehensive cost rate of a bill (percent a year). */
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

public class CompCostRateBean {

    private final Long billId;
    private final BigDecimal rateAmt;

    public CompCostRateBean(Long billId, BigDecimal rateAmt) {
        this.billId = billId;
        this.rateAmt = rateAmt;
    }

    public Long getBillId() {
        return billId;
    }

    public BigDecimal getRateAmt() {
        return rateAmt;
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the comprehensive cost of a bill: interest and fees over an amount and a period. */
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

public class CompCostBean {

    private final Long billId;
    private final BigDecimal amount;
    private final BigDecimal costAmt;
    private final int days;
    private final int yearDays;

    public CompCostBean(Long billId, BigDecimal amount, BigDecimal costAmt, int days, int yearDays) {
        this.billId = billId;
        this.amount = amount;
        this.costAmt = costAmt;
        this.days = days;
        this.yearDays = yearDays;
    }

    public Long getBillId() {
        return billId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getCostAmt() {
        return costAmt;
    }

    public int getDays() {
        return days;
    }

    public int getYearDays() {
        return yearDays;
    }
}

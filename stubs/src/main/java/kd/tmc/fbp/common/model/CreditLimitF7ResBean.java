/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: what the credit limit lookup returns (as JSON): the limit, the amount it takes in the limit's currency, and the share of it that counts. */
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

public class CreditLimitF7ResBean {

    private Long creditLimitId;
    private BigDecimal exchangeAmt;
    private Long targetCurrencyId;
    private BigDecimal creditRatio;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public BigDecimal getExchangeAmt() {
        return exchangeAmt;
    }

    public void setExchangeAmt(BigDecimal exchangeAmt) {
        this.exchangeAmt = exchangeAmt;
    }

    public Long getTargetCurrencyId() {
        return targetCurrencyId;
    }

    public void setTargetCurrencyId(Long targetCurrencyId) {
        this.targetCurrencyId = targetCurrencyId;
    }

    public BigDecimal getCreditRatio() {
        return creditRatio;
    }

    public void setCreditRatio(BigDecimal creditRatio) {
        this.creditRatio = creditRatio;
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: one period of a fee share schedule. */
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;
import java.util.Date;

public class CostShareInfo {

    private final BigDecimal ytm;
    private final Date startDate;
    private final Date endDate;
    private final int days;
    private BigDecimal eiInterestAmt;
    private final BigDecimal aiInterestAmt;
    private BigDecimal amAmt;

    public CostShareInfo(BigDecimal ytm, Date startDate, Date endDate, int days, BigDecimal aiInterestAmt, BigDecimal amAmt) {
        this.ytm = ytm;
        this.startDate = startDate;
        this.endDate = endDate;
        this.days = days;
        this.aiInterestAmt = aiInterestAmt;
        setAmAmt(amAmt);
    }

    /** The effective yearly rate (a fraction), null for a straight-line share. */
    public BigDecimal getYtm() {
        return ytm;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getDays() {
        return days;
    }

    /** The interest expense accrued: the loan's interest plus the fee shared. */
    public BigDecimal getEiInterestAmt() {
        return eiInterestAmt;
    }

    /** The loan's interest of the period. */
    public BigDecimal getAiInterestAmt() {
        return aiInterestAmt;
    }

    /** The fee shared in the period. */
    public BigDecimal getAmAmt() {
        return amAmt;
    }

    public void setAmAmt(BigDecimal amAmt) {
        this.amAmt = amAmt;
        this.eiInterestAmt = aiInterestAmt.add(amAmt);
    }
}

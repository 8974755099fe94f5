/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the interest of one stretch of a period at one principal: its place, dates, days, principal, rate, year basis days and kind. */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

import kd.tmc.fbp.common.enums.InterTypeEnum;

public class IntBillDetailInfo {

    private Date beginDate;
    private Date endDate;
    private BigDecimal principle;
    private BigDecimal rate;
    private int days;
    private BigDecimal amount;
    private int seq;
    private int basisDay;
    private InterTypeEnum intType;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /** The day the stretch ends, itself bearing no interest. */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }

    public void setPrinciple(BigDecimal principle) {
        this.principle = principle;
    }

    /** The yearly rate in percent. */
    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** The days of the year the rate is divided by. */
    public int getBasisDay() {
        return basisDay;
    }

    public void setBasisDay(int basisDay) {
        this.basisDay = basisDay;
    }

    public InterTypeEnum getIntType() {
        return intType;
    }

    public void setIntType(InterTypeEnum intType) {
        this.intType = intType;
    }
}

/*
 * Carries the inputs for one interest calculation. Everything except the overdue-interest flag is
 * fixed at build time, and that flag starts false. A typical call is build(loanBill, begin, end,
 * false).setCalcOverInt(true), which works because the setter returns the same object.
 */
package kd.tmc.cfm.common.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 借款单计息请求：借款单、计息起止日（截止日不计息）、是否预提、是否计算逾期利息
 */
public class InterestCalcRequest {

    private final DynamicObject loanBill;
    private final Date beginDate;
    private final Date endDate;
    private final boolean preInt;
    /**
     * This field is not final and the constructor does not set it, so it stays false unless
     * setCalcOverInt is called.
     */
    private boolean calcOverInt;

    /**
     * The constructor is private, so instances come only from build.
     */
    private InterestCalcRequest(DynamicObject loanBill, Date beginDate, Date endDate, boolean preInt) {
        this.loanBill = loanBill;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.preInt = preInt;
    }

    /**
     * @param beginDate 起算日，为空时取借款单未付息部分的起算日
     */
    public static InterestCalcRequest build(DynamicObject loanBill, Date beginDate, Date endDate, boolean isPreInt) {
        return new InterestCalcRequest(loanBill, beginDate, endDate, isPreInt);
    }

    public InterestCalcRequest setCalcOverInt(boolean calcOverInt) {
        this.calcOverInt = calcOverInt;
        return this;
    }

    public DynamicObject getLoanBill() {
        return loanBill;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isPreInt() {
        return preInt;
    }

    public boolean isCalcOverInt() {
        return calcOverInt;
    }
}

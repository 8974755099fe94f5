/*
 * Holds the three values a rate is derived from when it is based on a reference rate: which
 * reference rate, the float sign, and the number of float points. All three are fixed at
 * construction.
 */
package kd.tmc.cfm.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 参考利率计算信息：参考利率编号、浮动方向、浮动点数
 */
public class ReferenceRateCalBean {

    private final String referenceRateNum;
    private final String rateSign;
    private final BigDecimal rateFloatPoint;

    public ReferenceRateCalBean(String referenceRateNum, String rateSign, BigDecimal rateFloatPoint, Date date) {
        this.referenceRateNum = referenceRateNum;
        this.rateSign = rateSign;
        this.rateFloatPoint = rateFloatPoint;
    }

    public String getReferenceRateNum() {
        return referenceRateNum;
    }

    public String getRateSign() {
        return rateSign;
    }

    public BigDecimal getRateFloatPoint() {
        return rateFloatPoint;
    }
}

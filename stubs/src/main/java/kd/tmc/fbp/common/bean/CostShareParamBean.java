/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: what a fee share schedule is computed from. */
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.enums.BasisEnum;

import org.apache.commons.lang3.tuple.Pair;

public class CostShareParamBean {

    private List<Pair<Date, Date>> dateList;
    private BigDecimal amount;
    private BigDecimal initCcbAmt;
    private BigDecimal rate;
    private BasisEnum basisEnum;
    private int amtPrecision;
    private String shareType;
    private Map<Date, BigDecimal> interestAmtMap;

    /** The periods, first and last day of each. */
    public List<Pair<Date, Date>> getDateList() {
        return dateList;
    }

    public void setDateList(List<Pair<Date, Date>> dateList) {
        this.dateList = dateList;
    }

    /** The amount shared: the fee (straight line), or the loan principal (effective rate). */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /** The opening carrying amount: principal less the fee still to share. */
    public BigDecimal getInitCcbAmt() {
        return initCcbAmt;
    }

    public void setInitCcbAmt(BigDecimal initCcbAmt) {
        this.initCcbAmt = initCcbAmt;
    }

    /** The loan's yearly rate, a fraction. */
    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public BasisEnum getBasisEnum() {
        return basisEnum;
    }

    public void setBasisEnum(BasisEnum basisEnum) {
        this.basisEnum = basisEnum;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public String getShareType() {
        return shareType;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    /** The loan's interest of each period, by the period's first day. */
    public Map<Date, BigDecimal> getInterestAmtMap() {
        return interestAmtMap;
    }

    public void setInterestAmtMap(Map<Date, BigDecimal> interestAmtMap) {
        this.interestAmtMap = interestAmtMap;
    }
}

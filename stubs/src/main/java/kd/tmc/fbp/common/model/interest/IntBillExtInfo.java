/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the interest of a loan over one period: its dates, the day it is paid, its kind and its stretches. */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IntBillExtInfo {

    private final Date beginDate;
    private final Date endDate;
    private final BigDecimal amount;
    private Date bizDate;
    private String intWay;
    private final List<IntBillDetailInfo> details = new ArrayList<>();

    /** The period from beginDate up to endDate, which itself bears no interest. */
    public IntBillExtInfo(Date beginDate, Date endDate, BigDecimal amount) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.amount = amount;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /** The day the interest is paid. */
    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    /** The kind of payment (InterestbillctgEnum value). */
    public String getIntWay() {
        return intWay;
    }

    public void setIntWay(String intWay) {
        this.intWay = intWay;
    }

    public List<IntBillDetailInfo> getDetails() {
        return details;
    }
}

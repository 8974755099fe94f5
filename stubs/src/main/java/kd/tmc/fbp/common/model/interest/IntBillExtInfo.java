/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the interest of a loan over one period: its dates, the day it is paid, its kind and its stretches. */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class IntBillExtInfo extends IntBillInfo {

    private final Date beginDate;
    private final Date endDate;
    private String intWay;

    /** The period from beginDate up to endDate, which itself bears no interest. */
    public IntBillExtInfo(Date beginDate, Date endDate, BigDecimal amount) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        setAmount(amount);
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /** The kind of payment (InterestbillctgEnum value). */
    public String getIntWay() {
        return intWay;
    }

    public void setIntWay(String intWay) {
        this.intWay = intWay;
    }
}

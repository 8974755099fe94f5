/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the interest of a loan over one segment of dates. */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class IntBillExtInfo {

    private final Date beginDate;
    private final Date endDate;
    private final BigDecimal amount;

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
}

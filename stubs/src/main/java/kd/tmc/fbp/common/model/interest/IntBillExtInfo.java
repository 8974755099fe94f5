/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the interest of a bill as a calculation gives it (its amount, date and periods), or of a loan over one segment of dates. */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class IntBillExtInfo extends IntBillInfo {

    private Date beginDate;
    private Date endDate;

    public IntBillExtInfo() {
    }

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
}

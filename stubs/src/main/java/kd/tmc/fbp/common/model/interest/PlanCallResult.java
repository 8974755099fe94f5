/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: one period of an interest plan asked for by its settle date. */
package kd.tmc.fbp.common.model.interest;

import java.util.Date;

public class PlanCallResult {

    private Date bizDate;

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: what a bill asks of the credit limit lookup (the limits that can take its amount). */
package kd.tmc.fbp.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class CreditLimitUseBean implements Serializable {

    private Long pkId;
    private Long sourceBillEntryId;
    private String entityName;
    private Long orgId;
    private long finOrgId;
    private Long currencyId;
    private Long creditTypeId;
    private String creditVariety;
    private BigDecimal bizAmt;
    private BigDecimal maxAmt;
    private Date startDate;
    private Date endDate;
    private boolean preOccupy;

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setFinOrgId(long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public void setCreditVariety(String creditVariety) {
        this.creditVariety = creditVariety;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    @Override
    public String toString() {
        return "CreditLimitUseBean{pkId=" + pkId + ", sourceBillEntryId=" + sourceBillEntryId + ", entityName=" + entityName
                + ", orgId=" + orgId + ", finOrgId=" + finOrgId + ", currencyId=" + currencyId + ", creditTypeId=" + creditTypeId
                + ", creditVariety=" + creditVariety + ", bizAmt=" + bizAmt + ", maxAmt=" + maxAmt + ", startDate=" + startDate
                + ", endDate=" + endDate + ", preOccupy=" + preOccupy + "}";
    }
}

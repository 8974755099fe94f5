/*
 * Collects a loan bill id and an ordered list of interest periods, each stored as a pair with the
 * begin date on the left and the end date on the right.
 */
package kd.tmc.cfm.common.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 贷款单分段计息请求：贷款单及各计息段的起止日期（截止日不计息）
 */
public class CalcInterestSegmRequest {

    private Long loanBillId;
    /**
     * The list is final and created with the object, so getDateParams never returns null and
     * always hands out this same list; adding through it changes the request.
     */
    private final List<Pair<Date, Date>> dateParams = new ArrayList<>();

    public Long getLoanBillId() {
        return loanBillId;
    }

    public void setLoanBillId(Long loanBillId) {
        this.loanBillId = loanBillId;
    }

    public List<Pair<Date, Date>> getDateParams() {
        return dateParams;
    }

    public void addDateParam(Date beginDate, Date endDate) {
        dateParams.add(Pair.of(beginDate, endDate));
    }
}

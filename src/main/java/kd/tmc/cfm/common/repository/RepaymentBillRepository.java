/*
 * Gives the total converted repayment amount for one loan bill across audited repayment bills. It
 * returns zero when there are none.
 */
package kd.tmc.cfm.common.repository;

import java.math.BigDecimal;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 还款单查询
 */
public class RepaymentBillRepository {

    /**
     * 借款单已还款的折本金额：已审核还款单中该借款单各行的折本还款金额之和
     */
    public static BigDecimal getRepayAmountByLoanBillId(Long loanBillId) {
        // Only audited bills count, so submitted repayments are left out of this total.
        return QueryServiceHelper.query("cfm_repaymentbill", "loans.e_convertrepayamt", new QFilter[]{
                new QFilter("loans.e_loanbill", "=", loanBillId), new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())})
                .stream().map(o -> o.getBigDecimal("loans.e_convertrepayamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}

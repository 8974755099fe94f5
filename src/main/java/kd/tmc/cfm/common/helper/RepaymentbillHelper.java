/*
 * Supports repayment bills with three independent helpers. One computes the interest due on a
 * repaid principal up to the repay date, as a single detail built through InterestCalcHelper. One
 * sums the amounts already pushed to payment bills. One splits a syndicated loan's repayment
 * across its banks by share.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.InterTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;

/**
 * 还款利息计算
 */
public class RepaymentbillHelper {

    /**
     * 按还款日与还款本金计算借据的应付利息：本金 × 年利率% × 计息天数 / 年基准天数（计息基准、利率与金额精度同付息计划）。
     * 计息自上次付息日起，无上次付息日时自未付息部分的起算日起，至还款日止（截止日不计息）。
     * 利率为 0 的非浮动利率借据免息，返回 null。
     */
    public static IntBillExtInfo getIntBillInfo(DynamicObject contract, DynamicObject loanBill, Date repayDate, BigDecimal amount) {
        // Zero-rate bills that are not floating owe no interest, and null signals that nothing is
        // due. Floating bills are still calculated even when the current rate is zero.
        if (InterestCalcHelper.getRate(loanBill).signum() == 0 && !InterestTypeEnum.isFloat(loanBill.getString("interesttype"))) {
            return null;
        }
        // The start is the last interest pay date when set. Otherwise it is
        // InterestCalcHelper.getCalStartDate, but only when startintdate is set; if neither
        // applies it is null, which throws below.
        Date startDate = loanBill.getDate("lastpayinstdate") != null ? loanBill.getDate("lastpayinstdate")
                : loanBill.getDate("startintdate") == null ? null : InterestCalcHelper.getCalStartDate(loanBill);
        if (startDate == null) {
            throw new TmcBizException(ResManager.loadKDString("合同%1$s的借据%2$s没有起息日，无法计算利息。", "RepaymentbillHelper_0",
                    "tmc-cfm-common", contract.getString("billno"), loanBill.getString("billno")));
        }
        // stretch builds the detail for the principal over the period. Its basis days are then
        // reset from the actual start and repay dates with the bill's day-count basis, and its
        // type is set to normal.
        IntBillDetailInfo detail = InterestCalcHelper.stretch(loanBill, startDate, repayDate, amount);
        detail.setBasisDay(TermHelper.getBasis_YearDay(startDate, repayDate, InterestCalcHelper.getBasis(loanBill)));
        detail.setIntType(InterTypeEnum.normal);
        // The info amount is the single detail's amount, and its business date is the repay date.
        IntBillExtInfo info = new IntBillExtInfo(startDate, repayDate, detail.getAmount());
        info.setBizDate(repayDate);
        info.getDetails().add(detail);
        return info;
    }

    /**
     * 还款单已下推付款的金额：付款单中来源为该还款单的各行应付金额之和，不含 exceptPayBill（正在生成的付款单，可为空）
     */
    public static BigDecimal getAllPayBillAmt(DynamicObject repayBill, DynamicObject exceptPayBill) {
        // Rows of every payment-bill status count, and no rows give zero. With exceptPayBill null,
        // the id is compared with 0 instead.
        return QueryServiceHelper.query("cas_paybill", "entry.e_payableamt", new QFilter[]{
                new QFilter("entry.e_sourcebillid", "=", repayBill.getPkValue()),
                new QFilter("id", "!=", exceptPayBill == null ? 0L : exceptPayBill.getPkValue())})
                .stream().map(o -> o.getBigDecimal("entry.e_payableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 银团借据的还款按各银行的份额分摊：还款明细（loans）每行的 loanField 金额，按借据银团分录的份额金额（e_shareamount）
     * 比例分到银团还款分录（slbank_entry）该借据各银行行的 bankField，尾差计入最后一家银行
     */
    public static void setSlBankRepayDefaultEntrys(DynamicObject repayBill, String loanField, String bankField) {
        DynamicObjectCollection bankRows = repayBill.getDynamicObjectCollection("slbank_entry");
        for (DynamicObject loanRow : repayBill.getDynamicObjectCollection("loans")) {
            DynamicObject loanBill = loanRow.getDynamicObject("e_loanbill");
            List<DynamicObject> banks = loanBill.getDynamicObjectCollection("banksyndicate_entry");
            BigDecimal totalShare = banks.stream().map(o -> o.getBigDecimal("e_shareamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Non-syndicated loans, and syndicates whose shares total zero, are skipped; the zero
            // check also keeps the division below from dividing by zero.
            if (!LoanTypeEnum.isBanksLoan(loanBill.getString("loantype")) || totalShare.signum() == 0) {
                continue;
            }
            BigDecimal amount = loanRow.getBigDecimal(loanField);
            BigDecimal rest = amount;
            for (int i = 0; i < banks.size(); i++) {
                DynamicObject bank = banks.get(i);
                // An existing bank row for this loan and bank is reused, so a second run
                // overwrites the same field instead of adding rows.
                DynamicObject row = bankRows.stream().filter(o -> o.getLong("s_loanbill") == loanBill.getLong("id")
                        && o.getLong("s_bank") == bank.getLong("e_bank")).findFirst().orElse(null);
                if (row == null) {
                    row = bankRows.addNew();
                    row.set("s_loanbill", loanBill);
                    row.set("s_bank", bank.get("e_bank"));
                }
                // Each bank except the last gets amount × share / total, rounded to 2 decimals.
                // The last bank takes what is left, so the rows add up to amount. Example: 100
                // over shares 1, 1 and 1 gives 33.33, 33.33 and 33.34.
                BigDecimal share = i == banks.size() - 1 ? rest
                        : amount.multiply(bank.getBigDecimal("e_shareamount")).divide(totalShare, 2, RoundingMode.HALF_UP);
                row.set(bankField, share);
                rest = rest.subtract(share);
            }
        }
    }
}

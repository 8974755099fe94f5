package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 借款单与合同的期限、预付利息
 */
public class LoanBillHelper {

    /**
     * 无固定期限的合同按一百年计期限
     */
    private static final String NO_FIXED_TERM = "100y";

    /**
     * 未冲销的预付利息：已审核预付利息单的实付利息减已冲销金额。合同取其全部借款单的预付利息单
     */
    public static BigDecimal getNoWriteOffPreInstAmt(DynamicObject bill, boolean isContract) {
        List<Object> loanBillIds = isContract
                ? QueryServiceHelper.queryPrimaryKeys("cfm_loanbill", new QFilter("loancontractbill", "=", bill.getPkValue()).toArray(), null, -1)
                : Arrays.asList(bill.getPkValue());
        QFilter filter = new QFilter("sourcebillid", "in", loanBillIds)
                .and("instbillctg", "=", InterestbillctgEnum.PREPAYINT.getValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return QueryServiceHelper.query("cfm_interestbill", "actualinstamt,writeoffamt", filter.toArray()).stream()
                .map(r -> r.getBigDecimal("actualinstamt").subtract(r.getBigDecimal("writeoffamt")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public static String getTermYMDByNoFixed(DynamicObject bill) {
        return NO_FIXED_TERM;
    }

    /**
     * 无固定期限的到期日：起始日加期限
     */
    public static Date getExpireDateByNoFixed(DynamicObject bill, Date startDate, String termYMD) {
        return startDate == null ? null : TermHelper.getDateByBaseDate4ymd(termYMD, startDate);
    }

    /**
     * 是否等额还款（等额本息、等额本金、等本等息），其还款与付息计划由系统按期排定
     */
    public static boolean isHbfx(DynamicObject loanBill) {
        return RepaymentWayEnum.isHbfx(loanBill.getString("repaymentway"));
    }

    /**
     * 是否预扣息：放款时即扣收至到期日的利息
     */
    public static boolean isYkx(DynamicObject bill) {
        return SettleIntModeEnum.isYkx(bill.getString("settleintmode"));
    }

    /**
     * 付息计划行是否预扣息
     */
    public static boolean isPrePayint(String intWay) {
        return InterestbillctgEnum.isPrePayint(intWay);
    }

    /**
     * 还款日不能早于借据已结息至的日期（结息日）；通过时返回空串
     */
    public static String verifyLastEntIntDate(DynamicObject loanBill, Date repayDate) {
        Date endIntDate = loanBill.getDate("endinstdate");
        if (endIntDate != null && repayDate.before(endIntDate)) {
            return ResManager.loadKDString("借据%1$s已结息至%2$s，还款日不能早于该日期。", "LoanBillHelper_0", "tmc-cfm-common",
                    loanBill.getString("billno"), DateUtils.formatString(endIntDate, "yyyy-MM-dd"));
        }
        return "";
    }
}

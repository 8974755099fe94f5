package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

/**
 * 借款合同的还款控制
 */
public class CfmContractBillHelper {

    /**
     * 合同是否按还款计划还款：债权人为结算中心，且合同的融资模型要求按计划还款
     */
    public static boolean isRepayByPlan(DynamicObject contract) {
        DynamicObject productFactory = contract.getDynamicObject("productfactory");
        return CreditorTypeEnum.SETTLECENTER.getValue().equals(contract.getString("creditortype"))
                && productFactory != null && productFactory.getBoolean("isrepaybyplan");
    }

    /**
     * 按计划还款时多笔借据能否一起还款：各借据最早的待还计划日期不一致（或有借据无待还计划）则不能
     */
    public static boolean isCanNotRepay(DynamicObject[] loanBills) {
        return Arrays.stream(loanBills).map(CfmContractBillHelper::nextPlanDate).distinct().count() > 1;
    }

    private static Date nextPlanDate(DynamicObject loanBill) {
        return loanBill.getDynamicObjectCollection("repayplan_entry").stream()
                .filter(o -> o.getBigDecimal("enotrepayamount").compareTo(BigDecimal.ZERO) > 0)
                .filter(o -> o.getInt("repaystate") == 0)
                .map(o -> o.getDate("exrepaymentdate")).min(Comparator.naturalOrder()).orElse(null);
    }
}

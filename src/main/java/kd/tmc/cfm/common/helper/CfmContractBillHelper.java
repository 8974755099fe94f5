package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 融资合同与借款单的业务参数
 */
public class CfmContractBillHelper {

    /**
     * 组织的融资参数“通过变更申请修改计划”：开启后借款单的还款、付息计划只能经变更单修改
     */
    public static boolean isChangePlanByApply(DynamicObject loanBill) {
        return isChangePlanByApply(loanBill.getLong("org"));
    }

    static boolean isChangePlanByApply(long orgId) {
        return QueryServiceHelper.query("cfm_param", "changeplanbyapply",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("changeplanbyapply", "=", Boolean.TRUE)}).size() > 0;
    }
}

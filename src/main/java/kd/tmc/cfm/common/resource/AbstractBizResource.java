package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 按单据来源区分的业务提示信息
 */
public abstract class AbstractBizResource {

    public String getLoanStatusByApply() {
        return ResManager.loadKDString("只有放款状态为已提款或部分还款的单据才能变更。", "AbstractBizResource_7", "tmc-cfm-common");
    }

    /**
     * 行号以 %s 填入
     */
    public String getExRepaymentDateNull() {
        return ResManager.loadKDString("还款计划第%s行的预计还款日期不能为空。", "AbstractBizResource_8", "tmc-cfm-common");
    }

    /**
     * 行号以 %s 填入
     */
    public String getLbPreInstDateIsNotnull() {
        return ResManager.loadKDString("付息计划第%s行的付息日期不能为空。", "AbstractBizResource_9", "tmc-cfm-common");
    }
}

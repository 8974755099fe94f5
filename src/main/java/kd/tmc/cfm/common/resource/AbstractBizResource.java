package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 合同操作的提示信息，按单据来源（融资、结算中心、投资、债券、租赁）称呼合同
 */
public abstract class AbstractBizResource {

    /**
     * 合同的称呼，如“借款合同”
     */
    protected abstract String getContractName();

    public String getCbStatusError() {
        return ResManager.loadKDString("只有已审核的%s才能执行此操作。", "AbstractBizResource_0", "tmc-cfm-common", getContractName());
    }

    public String getCbContractStatusError() {
        return ResManager.loadKDString("只有合同状态为登记或执行中的%s才能执行此操作。", "AbstractBizResource_1", "tmc-cfm-common", getContractName());
    }

    public String getCbBondContractStatusError() {
        return ResManager.loadKDString("只有状态为登记或执行中的债券发行计划才能执行此操作。", "AbstractBizResource_2", "tmc-cfm-common");
    }

    public String getConfirmStatusError() {
        return ResManager.loadKDString("%s尚未确认，不能执行此操作。", "AbstractBizResource_3", "tmc-cfm-common", getContractName());
    }

    public String getCbNotDrawamount() {
        return ResManager.loadKDString("%s的可提款金额为0，不能提款。", "AbstractBizResource_4", "tmc-cfm-common", getContractName());
    }

    public String getDiffCurrencyRepayMsg() {
        return ResManager.loadKDString("%s下存在与合同币种不一致的已审核放款单，不能发起合同还款。", "AbstractBizResource_5", "tmc-cfm-common", getContractName());
    }

    public String checkContractBillsAdjustOp() {
        return ResManager.loadKDString("来源为投资的%s不能调整利率。", "AbstractBizResource_6", "tmc-cfm-common", getContractName());
    }

    public String getCbFinancingTypeNotNull() {
        return ResManager.loadKDString("融资品种不能为空。", "AbstractBizResource_7", "tmc-cfm-common");
    }

    public String getCbCurrencyNotNull() {
        return ResManager.loadKDString("%s的币别不能为空。", "AbstractBizResource_8", "tmc-cfm-common", getContractName());
    }

    public String getInbStartdateNotNull() {
        return ResManager.loadKDString("%s的开始日期不能为空。", "AbstractBizResource_9", "tmc-cfm-common", getContractName());
    }

    public String getInbEnddateNotNull() {
        return ResManager.loadKDString("%s的结束日期不能为空。", "AbstractBizResource_10", "tmc-cfm-common", getContractName());
    }

    public String getLbCreditamountCheckNull() {
        return ResManager.loadKDString("授信占用金额不能为空。", "AbstractBizResource_11", "tmc-cfm-common");
    }

    public String getLbCurrencyNotNull() {
        return ResManager.loadKDString("请先选择币别。", "AbstractBizResource_12", "tmc-cfm-common");
    }

    public String getLbLoanCurrencyNotNull() {
        return ResManager.loadKDString("请先选择%s的币别。", "AbstractBizResource_13", "tmc-cfm-common", getContractName());
    }
}

package kd.tmc.cfm.formplugin.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 表单插件多语言文本
 */
public enum CfmFormResourceEnum {
    ContractBaseEdit_20("存在申请中或处理中的合同变更申请，不能发起还款。"),
    ContractBaseEdit_21("存在申请中或处理中的合同变更申请，不能发起租金支付。"),
    FeeShareEdit_0("存在未锁定的调整金额，确定清除吗？"),
    FeeShareEdit_1("没有需要清除的调整金额。"),
    FeeShareEdit_2("分摊计算成功。"),
    InitBillCreditLimitEdit_0("请从列表中选择授信额度。"),
    InitBillEdit_7("已还款的还款计划不能删除。"),
    LoanApplyEditPlugin_5("保贴银行");

    private final String text;

    CfmFormResourceEnum(String text) {
        this.text = text;
    }

    public String loadKDString(Object... args) {
        return ResManager.loadKDString(text, name(), "tmc-cfm-formplugin", args);
    }
}

package kd.tmc.cfm.formplugin.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 表单插件资源文本
 */
public enum CfmFormResourceEnum {
    LoanApplyEditPlugin_5("保贴银行"),
    ContractBaseEdit_20("存在申请中或处理中的合同变更申请，不能发起还款。"),
    ContractBaseEdit_21("存在申请中或处理中的合同变更申请，不能发起租金支付。");

    private final String text;

    CfmFormResourceEnum(String text) {
        this.text = text;
    }

    public String loadKDString(Object... args) {
        return ResManager.loadKDString(text, name(), "tmc-cfm-formplugin", args);
    }
}

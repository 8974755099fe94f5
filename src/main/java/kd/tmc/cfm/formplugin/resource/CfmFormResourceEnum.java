package kd.tmc.cfm.formplugin.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 表单插件的提示信息，键为常量名
 */
public enum CfmFormResourceEnum {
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

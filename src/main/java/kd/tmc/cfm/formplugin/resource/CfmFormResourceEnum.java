package kd.tmc.cfm.formplugin.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 表单插件资源文本
 */
public enum CfmFormResourceEnum {
    LoanApplyEditPlugin_5("保贴银行");

    private final String text;

    CfmFormResourceEnum(String text) {
        this.text = text;
    }

    public String loadKDString(Object... args) {
        return ResManager.loadKDString(text, name(), "tmc-cfm-formplugin", args);
    }
}

/*
 * Localized common texts: each constant holds its default text, uses its own name as the resource
 * key and formats the caller's arguments into it.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 公共资源文本
 */
public enum CfmCommonResourceEnum {
    LoanApplyCardEdit_0("当前选中方案：%s");

    private final String text;

    CfmCommonResourceEnum(String text) {
        this.text = text;
    }

    public String loadKDString(Object... args) {
        return ResManager.loadKDString(text, name(), "tmc-cfm-common", args);
    }
}

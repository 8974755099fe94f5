/*
 * Repayment plan states with localized display names; only the repaid state is defined.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 还款计划的还款状态
 */
public enum RepayStateEnum {
    PAYED("已还款", "RepayStateEnum_1");

    private final String name;
    private final String resourceId;

    RepayStateEnum(String name, String resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    /**
     * The text is looked up under the resource id on every call, so the name follows the current
     * language.
     */
    public String getName() {
        return ResManager.loadKDString(name, resourceId, "tmc-cfm-common");
    }
}

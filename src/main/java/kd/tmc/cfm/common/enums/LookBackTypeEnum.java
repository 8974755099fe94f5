/*
 * Look-back types for interest calculation; only the no-observation value is defined.
 */
package kd.tmc.cfm.common.enums;

/**
 * 回溯类型
 */
public enum LookBackTypeEnum {
    NOOBSERVE("noobserve");

    private final String value;

    LookBackTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

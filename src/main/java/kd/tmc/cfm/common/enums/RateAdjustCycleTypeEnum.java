/*
 * Rate reset cycle types; only "D" is defined, and the constant's name is the same letter.
 */
package kd.tmc.cfm.common.enums;

/**
 * 利率重置周期类型
 */
public enum RateAdjustCycleTypeEnum {
    D("D");

    private final String value;

    RateAdjustCycleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

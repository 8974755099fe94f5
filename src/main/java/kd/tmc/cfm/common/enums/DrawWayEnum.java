/*
 * Drawdown ways; only the one-time drawdown value is defined.
 */
package kd.tmc.cfm.common.enums;

/**
 * 提款方式
 */
public enum DrawWayEnum {
    ONCE("once");

    private final String value;

    DrawWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

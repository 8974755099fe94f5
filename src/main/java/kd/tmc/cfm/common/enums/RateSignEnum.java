/*
 * Float direction signs, stored as "+" and "-".
 */
package kd.tmc.cfm.common.enums;

/**
 * 浮点符号
 */
public enum RateSignEnum {
    ADD("+"), SUBTRACT("-");

    private final String value;

    RateSignEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only "-" gives true; "+", null and any other value give false.
     */
    public static boolean isSubtract(String value) {
        return SUBTRACT.value.equals(value);
    }
}

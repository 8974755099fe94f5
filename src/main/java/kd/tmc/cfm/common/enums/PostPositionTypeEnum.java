/*
 * Kinds of postposition interest calculation, look-back or standard, each with an exact-match
 * predicate that returns false for null or any other value.
 */
package kd.tmc.cfm.common.enums;

/**
 * 后置计息类型
 */
public enum PostPositionTypeEnum {
    LOOKBACK("lookback"), STANDARD("standard");

    private final String value;

    PostPositionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isLookback(String value) {
        return LOOKBACK.value.equals(value);
    }

    public static boolean isStandard(String value) {
        return STANDARD.value.equals(value);
    }
}

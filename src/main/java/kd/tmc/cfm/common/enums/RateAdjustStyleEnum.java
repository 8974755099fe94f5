/*
 * Rate adjustment styles, cycle-based or after interest settlement, stored as strings, with a
 * predicate for each that returns false for null.
 */
package kd.tmc.cfm.common.enums;

/**
 * 利率调整方式：周期调整、结息后调整
 */
public enum RateAdjustStyleEnum {
    CYCLE("cycle"), AFTERINT("afterint");

    private final String value;

    RateAdjustStyleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCycle(String value) {
        return CYCLE.value.equals(value);
    }

    public static boolean isAfterint(String value) {
        return AFTERINT.value.equals(value);
    }
}

package kd.tmc.cfm.common.enums;

/**
 * 利率浮动方向
 */
public enum RateSignEnum {
    ADD("add"), SUBTRACT("subtract");

    private final String value;

    RateSignEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSubtract(String value) {
        return SUBTRACT.value.equals(value);
    }
}

/*
 * Interest calculation ways. Only postposition is defined, and with no getter its value can be
 * reached only through isPostposition.
 */
package kd.tmc.cfm.common.enums;

/**
 * 计息方式
 */
public enum CalcIntWayEnum {
    POSTPOSITION("postposition");

    private final String value;

    CalcIntWayEnum(String value) {
        this.value = value;
    }

    public static boolean isPostposition(String value) {
        return POSTPOSITION.value.equals(value);
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: how a fee is shared over a loan's periods: straight line by days, or at the effective interest rate. */
package kd.tmc.fbp.common.enums;

public enum ShareTypeEnum {
    STRAIGHT("straight"), EFFECTIVE("effective");

    private final String value;

    ShareTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isStraight(String value) {
        return STRAIGHT.value.equals(value);
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: how a loan settles its interest: ykx, interest deducted in advance. */
package kd.tmc.fbp.common.enums;

public enum SettleIntModeEnum {
    ykx("ykx");

    private final String value;

    SettleIntModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isYkx(String value) {
        return ykx.value.equals(value);
    }
}

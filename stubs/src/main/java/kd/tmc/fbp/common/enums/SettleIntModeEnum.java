/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: how interest is settled: with the principal (lsbq), at a fixed frequency (gdpljx) or deducted in advance (ykx). */
package kd.tmc.fbp.common.enums;

public enum SettleIntModeEnum {
    lsbq("lsbq"), gdpljx("gdpljx"), ykx("ykx");

    private final String value;

    SettleIntModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isLsbq(String value) {
        return lsbq.value.equals(value);
    }

    public static boolean isGdpljx(String value) {
        return gdpljx.value.equals(value);
    }

    public static boolean isYkx(String value) {
        return ykx.value.equals(value);
    }
}

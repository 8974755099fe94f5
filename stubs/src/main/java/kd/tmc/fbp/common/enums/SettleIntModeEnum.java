/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: how interest is settled: with the principal (lsbq) or at a fixed frequency (gdpljx). */
package kd.tmc.fbp.common.enums;

public enum SettleIntModeEnum {
    lsbq("lsbq"), gdpljx("gdpljx");

    private final String value;

    SettleIntModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

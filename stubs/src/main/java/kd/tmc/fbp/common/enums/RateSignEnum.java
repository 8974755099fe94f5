/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the sign of a floating rate's points over its reference rate. */
package kd.tmc.fbp.common.enums;

public enum RateSignEnum {
    ADD("+"), SUBTRACT("-");

    private final String value;

    RateSignEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the repayment way of a loan. */
package kd.tmc.fbp.common.enums;

public enum RepaymentWayEnum {
    bqhblsbq("bqhblsbq"), dqhblsbq("dqhblsbq"), bqhbdqhx("bqhbdqhx"), dqhbdqhx("dqhbdqhx"), zdyhk("zdyhk"), debx("debx"), debj("debj"), dbdx("dbdx");

    private final String value;

    RepaymentWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The way of the value, or null. */
    public static RepaymentWayEnum getByValue(String value) {
        for (RepaymentWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way;
            }
        }
        return null;
    }
}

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

    /** The equal-instalment ways (equal total, equal principal, equal principal and interest), whose plans follow from the terms. */
    public static boolean isHbfx(String value) {
        return debx.value.equals(value) || debj.value.equals(value) || dbdx.value.equals(value);
    }

    public static boolean isDqhblsbq(String value) {
        return dqhblsbq.value.equals(value);
    }

    public static boolean isDqhbdqhx(String value) {
        return dqhbdqhx.value.equals(value);
    }
}

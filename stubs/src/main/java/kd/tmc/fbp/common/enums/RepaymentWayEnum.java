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

    /** Whether principal and interest are repaid together in equal instalments (debx, debj, dbdx). */
    public static boolean isHbfx(String value) {
        return debx.value.equals(value) || debj.value.equals(value) || dbdx.value.equals(value);
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: how a loan's principal and interest are repaid. */
package kd.tmc.fbp.common.enums;

public enum RepaymentWayEnum {
    bqhblsbq("分期还本，利随本清"), dqhblsbq("到期还本，利随本清"), bqhbdqhx("分期还本，定期还息"), dqhbdqhx("到期还本，定期还息"),
    zdyhk("自定义还款"), debx("等额本息"), debj("等额本金"), dbdx("等本等息");

    private final String name;

    RepaymentWayEnum(String name) {
        this.name = name;
    }

    public String getValue() {
        return name();
    }

    public String getName() {
        return name;
    }

    /** The way of the value, or null. */
    public static RepaymentWayEnum getByValue(String value) {
        for (RepaymentWayEnum way : values()) {
            if (way.name().equals(value)) {
                return way;
            }
        }
        return null;
    }

    /** The equal-instalment ways (equal total, equal principal, equal principal and interest), whose plans follow from the terms. */
    public static boolean isHbfx(String value) {
        return debx.name().equals(value) || debj.name().equals(value) || dbdx.name().equals(value);
    }

    public static boolean isBqhblsbq(String value) {
        return bqhblsbq.name().equals(value);
    }

    public static boolean isDqhblsbq(String value) {
        return dqhblsbq.name().equals(value);
    }

    public static boolean isDqhbdqhx(String value) {
        return dqhbdqhx.name().equals(value);
    }

    public static boolean isBqhbdqhx(String value) {
        return bqhbdqhx.name().equals(value);
    }

    public static boolean isZdyhk(String value) {
        return zdyhk.name().equals(value);
    }
}

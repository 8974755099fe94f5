/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the kind of an investment variety (fixed or notice deposit). */
package kd.tmc.fbp.common.enums;

public enum InvestTypeEnum {
    FIXED("fixed"), NOTICE("notice");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isFixed(String value) {
        return FIXED.value.equals(value);
    }

    public static boolean isNotice(String value) {
        return NOTICE.value.equals(value);
    }
}

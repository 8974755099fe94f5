/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the interest type of a loan. */
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {
    FIXED("fixed"), FLOAT("float"), AGREE("agree");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAgree(String value) {
        return AGREE.value.equals(value);
    }

    public static boolean isFloat(String value) {
        return FLOAT.value.equals(value);
    }

    public static boolean isFixed(String value) {
        return FIXED.value.equals(value);
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the kind of a loan's creditor. */
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    BANK("bank"), FINORG("finorg"), SETTLECENTER("settlecenter"), INNERUNIT("innerunit"), CUSTOM("custom"), OTHER("other");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCustom(String value) {
        return CUSTOM.value.equals(value);
    }

    public static boolean isInnerUnit(String value) {
        return INNERUNIT.value.equals(value);
    }
}

/*
 * Business states of an application bill as stored strings, with a predicate for the not-handled
 * state.
 */
package kd.tmc.cfm.common.enums;

/**
 * 申请单业务状态：申请、办理中、未办理
 */
public enum ApplyBusinessStatusEnum {
    APPLY("apply"), HANDING("handing"), NOTHAND("nothand");

    private final String value;

    ApplyBusinessStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns false for null and for any value other than "nothand".
     */
    public static boolean isNotHand(String value) {
        return NOTHAND.value.equals(value);
    }
}

package kd.tmc.cfm.common.enums;

/**
 * 融资申请业务状态
 */
public enum ApplyBusinessStatusEnum {
    NOTHAND("nothand");

    private final String value;

    ApplyBusinessStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isNotHand(String value) {
        return NOTHAND.value.equals(value);
    }
}

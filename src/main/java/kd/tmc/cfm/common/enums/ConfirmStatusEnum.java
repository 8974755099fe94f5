/*
 * Registration and confirmation states of a bill, kept as stored strings.
 */
package kd.tmc.cfm.common.enums;

/**
 * 登记确认状态
 */
public enum ConfirmStatusEnum {
    REGISTRYING("registrying"), YETCONFIRM("yetconfirm");

    private final String value;

    ConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * True only for "yetconfirm"; null or "registrying" gives false.
     */
    public static boolean isYetconfirm(String value) {
        return YETCONFIRM.value.equals(value);
    }
}

package kd.tmc.cfm.common.enums;

/**
 * 登记确认状态
 */
public enum ConfirmStatusEnum {
    YETCONFIRM("yetconfirm");

    private final String value;

    ConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

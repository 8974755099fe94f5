/*
 * Business states of a contract change application, kept as stored strings; only the value is
 * exposed.
 */
package kd.tmc.cfm.common.enums;

/**
 * 合同变更申请业务状态
 */
public enum ApplyBizStatusEnum {
    APPLYING("applying"), HANDING("handing");

    private final String value;

    ApplyBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

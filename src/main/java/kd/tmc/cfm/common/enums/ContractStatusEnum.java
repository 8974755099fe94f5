/*
 * Contract states. The constant names differ from the stored values: REGISTRATION is stored as
 * "registered" and DONE as "closed".
 */
package kd.tmc.cfm.common.enums;

/**
 * 合同状态
 */
public enum ContractStatusEnum {
    REGISTRATION("registered"), EXECUTING("executing"), DONE("closed");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isDone(String value) {
        return DONE.value.equals(value);
    }
}

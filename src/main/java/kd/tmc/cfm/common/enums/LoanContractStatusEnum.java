/*
 * States of a loan contract, with one predicate per state that returns false for null.
 */
package kd.tmc.cfm.common.enums;

/**
 * 借款合同状态（与合同状态同值）
 */
public enum LoanContractStatusEnum {
    REGISTER("registered"), EXECUTING("executing"), CLOSED("closed");

    /** 已登记（REGISTER 的另一名称） */
    public static final LoanContractStatusEnum REGISTERED = REGISTER;

    private final String value;

    LoanContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isRegistered(String value) {
        return REGISTER.value.equals(value);
    }

    public static boolean isExecuting(String value) {
        return EXECUTING.value.equals(value);
    }

    public static boolean isClosed(String value) {
        return CLOSED.value.equals(value);
    }
}

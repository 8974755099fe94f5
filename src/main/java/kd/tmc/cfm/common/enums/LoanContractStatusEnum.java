package kd.tmc.cfm.common.enums;

/**
 * 借款合同状态：已登记、执行中
 */
public enum LoanContractStatusEnum {
    REGISTERED("registered"), EXECUTING("executing");

    private final String value;

    LoanContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Repayment selection ways, by contract or by loan receipt, as stored strings.
 */
package kd.tmc.cfm.common.enums;

/**
 * 还款选择方式：按合同还款、按借据还款
 */
public enum RepaySelectWayEnum {
    CONTRACTREPAY("contractrepay"), LOANREPAY("loanrepay");

    private final String value;

    RepaySelectWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Loan type values. Besides the financing business types, they include deposit, which the deposit
 * views use. The names differ from the values (LINKLEND is stored as "ec" and BANKSLOAN as "sl"),
 * so compare through the predicates or getValue, not name().
 */
package kd.tmc.cfm.common.enums;

/**
 * 借款类型（与融资业务分类取值一致）
 */
public enum LoanTypeEnum {
    BANKLOAN("loan"), BANKSLOAN("sl"), ENTRUSTLOAN("entrust"), LINKLEND("ec"), FINLEASE("finlease"), BOND("bond"), DEPOSIT("deposit");

    private final String value;

    LoanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isBankLoan(String value) {
        return BANKLOAN.value.equals(value);
    }

    public static boolean isBanksLoan(String value) {
        return BANKSLOAN.value.equals(value);
    }

    public static boolean isLinklend(String value) {
        return LINKLEND.value.equals(value);
    }

    public static boolean isDeposit(String value) {
        return DEPOSIT.value.equals(value);
    }

    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }

    public static boolean isEntrustLoan(String value) {
        return ENTRUSTLOAN.value.equals(value);
    }
}

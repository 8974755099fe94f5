package kd.tmc.cfm.common.enums;

/**
 * 借款类型
 */
public enum LoanTypeEnum {
    BANKLOAN("loan"), BANKSLOAN("sl"), LINKLEND("ec"), ENTRUSTLOAN("entrust"), BOND("bond");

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

    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }
}

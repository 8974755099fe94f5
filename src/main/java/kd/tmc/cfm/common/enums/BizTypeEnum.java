package kd.tmc.cfm.common.enums;

/**
 * 融资业务分类：银行借款、银团借款、关联借款（企业往来）、委托贷款、债券
 */
public enum BizTypeEnum {
    LOAN("loan"), SL("sl"), EC("ec"), ENTRUST("entrust"), BOND("bond");

    private final String value;

    BizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSL(String value) {
        return SL.value.equals(value);
    }

    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }
}

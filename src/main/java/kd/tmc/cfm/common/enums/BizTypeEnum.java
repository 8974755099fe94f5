/*
 * Financing business types with their stored values, a reverse lookup, and one predicate per type.
 * Every comparison puts the constant first, so a null value matches nothing.
 */
package kd.tmc.cfm.common.enums;

/**
 * 融资业务类型
 */
public enum BizTypeEnum {
    LOAN("loan"), SL("sl"), ENTRUST("entrust"), EC("ec"), BOND("bond"), FINLEASE("finlease");

    private final String value;

    BizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * A linear scan of the constants; an unknown or null value gives null.
     */
    public static BizTypeEnum getByValue(String value) {
        for (BizTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isLoan(String value) {
        return LOAN.value.equals(value);
    }

    public static boolean isSL(String value) {
        return SL.value.equals(value);
    }

    public static boolean isEntrust(String value) {
        return ENTRUST.value.equals(value);
    }

    public static boolean isEC(String value) {
        return EC.value.equals(value);
    }

    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }

    /**
     * 同类业务：银行借款与银团借款、委托贷款与企业往来各为一类，其他自成一类
     */
    public static String[] getSameTypeComb(String value) {
        // For example, "sl" gives {"loan","sl"}, "ec" gives {"entrust","ec"} and "bond" gives
        // {"bond"}. A null value falls through to a one-element array holding null.
        if (LOAN.value.equals(value) || SL.value.equals(value)) {
            return new String[]{LOAN.value, SL.value};
        }
        if (ENTRUST.value.equals(value) || EC.value.equals(value)) {
            return new String[]{ENTRUST.value, EC.value};
        }
        return new String[]{value};
    }
}

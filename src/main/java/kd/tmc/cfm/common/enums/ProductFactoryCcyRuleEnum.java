/*
 * Currency rules of a financing product model. The value is private and has no getter, so callers
 * can only test a stored value with the three predicates, each an exact comparison that returns
 * false for null.
 */
package kd.tmc.cfm.common.enums;

/**
 * 融资模型币种规则：不限币种、本位币、指定币种
 */
public enum ProductFactoryCcyRuleEnum {
    NOCURRENCY("nocurrency"), BASECURRENCY("basecurrency"), ASSIGNCURRENCY("assigncurrency");

    private final String value;

    ProductFactoryCcyRuleEnum(String value) {
        this.value = value;
    }

    public static boolean isNoCurrency(String value) {
        return NOCURRENCY.value.equals(value);
    }

    public static boolean isBaseCurrency(String value) {
        return BASECURRENCY.value.equals(value);
    }

    public static boolean isAssignCurrency(String value) {
        return ASSIGNCURRENCY.value.equals(value);
    }
}

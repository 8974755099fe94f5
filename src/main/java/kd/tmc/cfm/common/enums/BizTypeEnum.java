package kd.tmc.cfm.common.enums;

/**
 * 融资业务分类
 */
public enum BizTypeEnum {
    SL("sl"), BOND("bond"), FINLEASE("finlease");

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
}

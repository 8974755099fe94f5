/*
 * Bond type values; the floating-rate bond is the only one defined.
 */
package kd.tmc.cfm.common.enums;

/**
 * 债券类型
 */
public enum BondTypeEnum {
    FLOATRATEBOND("floatratebond");

    private final String value;

    BondTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

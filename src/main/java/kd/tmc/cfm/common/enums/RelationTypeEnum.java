/*
 * Trade finance relation types, stored as the codes IL and EL.
 */
package kd.tmc.cfm.common.enums;

/**
 * 贸易融资关联类型：到证、开证
 */
public enum RelationTypeEnum {
    IL("IL"), EL("EL");

    private final String value;

    RelationTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

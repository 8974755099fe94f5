/*
 * Operation-type values of batch interest bills; these are the same strings BatchIntViewInfoEnum
 * keeps as operateType.
 */
package kd.tmc.cfm.common.enums;

/**
 * 结息批单的业务类型：活期结息、预提、付息
 */
public enum BillTypeEnum {
    CURRENTINT("currentint"), PREINT("preint"), LOAN("loan");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

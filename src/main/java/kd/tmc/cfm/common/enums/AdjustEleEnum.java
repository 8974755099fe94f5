/*
 * Maps the two targets of a rate adjustment, the contract or the drawdown, to their stored string
 * values.
 */
package kd.tmc.cfm.common.enums;

/**
 * 利率调整要素：调整合同、调整提款
 */
public enum AdjustEleEnum {
    ADJUSTCONTRACT("adjustcontract"), ADJUSTLOAN("adjustloan");

    private final String value;

    AdjustEleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

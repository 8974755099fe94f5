/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the kind of counterparty a payee is (the base data entity it is read from). */
package kd.tmc.fbp.common.enums;

public enum OppUnitTypeEnum {
    SUPPLIER("bd_supplier");

    private final String value;

    OppUnitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

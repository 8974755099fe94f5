/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the kind of party that grants a credit limit. */
package kd.tmc.fbp.common.enums;

public enum CreditFinTypeEnum {
    BIZPARTNER("bizpartner"), ORG("org"), FINORG("finorg");

    private final String value;

    CreditFinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

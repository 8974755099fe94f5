/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the type of a financial institution. */
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    BANK("bank"), FINCOMP("fincomp");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

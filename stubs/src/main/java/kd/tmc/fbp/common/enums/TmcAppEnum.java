/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the treasury applications. */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    CFM("cfm"), CIM("cim");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

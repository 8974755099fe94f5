/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the status of a guarantee use row. */
package kd.tmc.fbp.common.enums;

public enum GuaUseStatusEnum {
    GUARANTEEING("A"), SETTLED("B"), RELIEVED("C");

    private final String value;

    GuaUseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

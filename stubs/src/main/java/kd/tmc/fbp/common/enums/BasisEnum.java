/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the day-count basis of interest. */
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    Actual_365("Actual_365"), Actual_360("Actual_360"), Actual_Actual("Actual_Actual");

    private final String value;

    BasisEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The basis of a stored value, or null. */
    public static BasisEnum getEnum(String value) {
        for (BasisEnum basis : values()) {
            if (basis.value.equals(value)) {
                return basis;
            }
        }
        return null;
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the day-count basis of interest (the days of a year and how days between two dates count). */
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    Actual_365("实际天数/365"), Actual_360("实际天数/360"), Actual_Actual("实际天数/实际天数"), Thirty_360("30/360");

    private final String name;

    BasisEnum(String name) {
        this.name = name;
    }

    public String getValue() {
        return name();
    }

    public String getName() {
        return name;
    }

    /** The basis of a stored value, or null. */
    public static BasisEnum getEnum(String value) {
        for (BasisEnum basis : values()) {
            if (basis.name().equals(value)) {
                return basis;
            }
        }
        return null;
    }
}

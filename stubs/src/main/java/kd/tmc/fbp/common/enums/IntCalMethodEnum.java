/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: how interest is calculated (compound, once, per period, on the total). */
package kd.tmc.fbp.common.enums;

public enum IntCalMethodEnum {
    compcallint("复利计息"), onecallint("一次性计息"), periodcallint("分期计息"), totalcallint("累计计息");

    private final String name;

    IntCalMethodEnum(String name) {
        this.name = name;
    }

    public String getValue() {
        return name();
    }

    public String getName() {
        return name;
    }
}

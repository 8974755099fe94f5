/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: how interest is calculated: once, per period, on the total, or compounded. */
package kd.tmc.fbp.common.enums;

public enum IntCalMethodEnum {
    onecallint("onecallint"), periodcallint("periodcallint"), totalcallint("totalcallint"), compcallint("compcallint");

    private final String value;

    IntCalMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

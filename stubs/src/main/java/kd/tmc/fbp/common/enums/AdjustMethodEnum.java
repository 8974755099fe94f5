/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: how a date that is not a work day is moved (constant names equal their values). */
package kd.tmc.fbp.common.enums;

public enum AdjustMethodEnum {
    no_adjust("no_adjust"), following("following"), preceding("preceding"), modifiedfollowing("modifiedfollowing");

    private final String value;

    AdjustMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the kind of interest of a calculated period; constants are named as the interest bills store them. */
package kd.tmc.fbp.common.enums;

public enum InterTypeEnum {
    normal
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the error codes of treasury business exceptions. */
package kd.tmc.fbp.common.errorcode;

public enum TmcErrorCode {
    COMMON
}

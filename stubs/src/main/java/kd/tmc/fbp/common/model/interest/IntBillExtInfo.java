/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the interest of a bill as a calculation gives it. */
package kd.tmc.fbp.common.model.interest;

public class IntBillExtInfo extends IntBillInfo {
}

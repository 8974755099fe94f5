/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the base of the treasury bill lists that open their bills. */
package kd.tmc.fbp.formplugin.list;

public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: the base of base data edit plug-ins. */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}

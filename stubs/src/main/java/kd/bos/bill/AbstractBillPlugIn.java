/* Stand-in for the host platform (kd.bos), written from this project's callers: the base of bill edit plug-ins. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}

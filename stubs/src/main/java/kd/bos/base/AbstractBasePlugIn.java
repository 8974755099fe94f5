/* Stand-in for the host platform (kd.bos), written from this project's callers: the base of base-data and bill edit plug-ins. */
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}

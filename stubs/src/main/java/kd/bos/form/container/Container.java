/* Stand-in for the host platform (kd.bos), written from this project's callers: a panel of a form that can be collapsed. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    private Boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    @Override
    public String describe() {
        return collapse == null ? null : "collapsed=" + collapse;
    }
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: a listener of a list's rows before they are shown. */
package kd.bos.form.events;

public interface BeforePackageDataListener {

    void beforePackageData(BeforePackageDataEvent e);
}

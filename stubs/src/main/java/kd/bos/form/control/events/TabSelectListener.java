/* Stand-in for the host platform (kd.bos), written from this project's callers: a listener of a tab container's page selection. */
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}

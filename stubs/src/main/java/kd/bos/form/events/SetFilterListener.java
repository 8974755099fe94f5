/* Stand-in for the host platform (kd.bos), written from this project's callers: a listener that adds filters to a list about to be read. */
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}

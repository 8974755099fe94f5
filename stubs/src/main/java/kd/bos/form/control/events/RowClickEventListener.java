/* Stand-in for the host platform (kd.bos), written from this project's callers: a listener of entry grid row clicks. */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}

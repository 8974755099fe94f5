/* Stand-in for the host platform (kd.bos), written from this project's callers: a listener of toolbar item clicks. */
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}

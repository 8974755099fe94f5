/* Stand-in for the host platform (kd.bos), written from this project's callers: a listener of control clicks. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void click(EventObject evt) {
    }
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: a row of an entry grid was clicked. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    public RowClickEvent(Object source) {
        super(source);
    }
}

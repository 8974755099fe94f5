/* Stand-in for the host platform (kd.bos), written from this project's callers: the button the user pressed in a message box. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel, None;

    public int getValue() {
        return ordinal();
    }
}

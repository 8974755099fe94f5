/* Stand-in for the host platform (kd.bos), written from this project's callers: the kind of a message box. */
package kd.bos.form;

public enum MessageTypes {
    Default
}

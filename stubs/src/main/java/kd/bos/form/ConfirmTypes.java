/* Stand-in for the host platform (kd.bos), written from this project's callers: the kind of a confirm. */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}

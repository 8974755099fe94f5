/* Stand-in for the host platform (kd.bos), written from this project's callers: a form's editing status. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: the status a bill form opens its bill in. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: opening a bill form, new or for a stored pk. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        return super.toString().replace("{formId", "{pkId=" + pkId + ", status=" + getStatus() + ", formId");
    }
}

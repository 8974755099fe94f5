/* Stand-in for the host platform (kd.bos), written from this project's callers: opening the list of a bill form (form bos_list). */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString().replace("{formId", "{billFormId=" + billFormId
                + (listFilterParameter.getQFilters().isEmpty() ? "" : ", filters=" + listFilterParameter.getQFilters())
                + (listFilterParameter.getFilter() == null ? "" : ", filter=" + listFilterParameter.getFilter()) + ", formId");
    }
}

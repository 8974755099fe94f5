/* Stand-in for the host platform (kd.bos), written from this project's callers: opening the list of a bill form (form bos_list). */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect = true;
    private Object selectedRow;
    private Long useOrgId;
    private boolean isolationOrg;
    private String selectedEntity;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The row the lookup opens with selected. */
    public Object getSelectedRow() {
        return selectedRow;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    /** The org whose base data the lookup lists, isolated to that org when isolationOrg is set. */
    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    /** The entity whose rows the list selects (a bill's header, or one of its entries). */
    public void setSelectedEntity(String selectedEntity) {
        this.selectedEntity = selectedEntity;
    }

    /** Whether the list shows its filter panel and its quick filter. */
    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString().replace("{formId", "{billFormId=" + billFormId
                + (listFilterParameter.getFilter() == null ? "" : ", filter=" + listFilterParameter.getFilter())
                + (listFilterParameter.getQFilters().isEmpty() ? "" : ", filters=" + listFilterParameter.getQFilters())
                + (useOrgId == null ? "" : ", useOrgId=" + useOrgId + (isolationOrg ? " isolated" : ""))
                + (showFilter && showQuickFilter ? "" : ", filters hidden") + ", formId");
    }
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: the parameter of a bill list opened as a lookup (form bos_listf7, modal). */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}

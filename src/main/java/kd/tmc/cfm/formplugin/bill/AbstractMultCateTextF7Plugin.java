/*
 * A counterparty picked from one of several lists: the type field (creditor type) decides which base data the text
 * field's lookup lists: financial institutions for banks, other financial institutions and settlement centres,
 * organisations for inner units, business partners for customers; the type "other" takes free text. The pick writes
 * the name into the text field and the record's id into the id field; a new type clears both.
 */
package kd.tmc.cfm.formplugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractMultCateTextF7Plugin extends AbstractBillPlugIn {

    protected abstract String getTypePropName();

    protected abstract String getTextPropName();

    protected abstract String getIdPropName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(getTextPropName());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control && getTextPropName().equals(((Control) evt.getSource()).getKey())) {
            showF7();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (getTypePropName().equals(e.getProperty().getName())) {
            this.getModel().setValue(getIdPropName(), 0L);
            this.getModel().setValue(getTextPropName(), null);
        }
    }

    /**
     * Sets the lender nature that follows the counterparty (type, party, loan type, syndicate banks). The contract forms
     * keep no lender nature field, so there is nothing to set here; a form that keeps one overrides this.
     */
    protected void setLenderNature() {
    }

    /** Filters the subclass adds to the list of the type's base data. */
    protected void addCustomFilter(String type, ListShowParameter lsp) {
    }

    private void showF7() {
        String type = (String) this.getModel().getValue(getTypePropName());
        if (EmptyUtil.isEmpty(type)) {
            FieldEdit typeEdit = this.getControl(getTypePropName());
            this.getView().showTipNotification(ResManager.loadKDString("请先选择%s。", "AbstractMultCateTextF7Plugin_0",
                    "tmc-cfm-formplugin", typeEdit.getDisplayName().getLocaleValue()));
            return;
        }
        String entity = getBaseEntity(type);
        if (entity == null) {
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(entity);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCloseCallBack(new CloseCallBack(this, getTextPropName()));
        addCustomFilter(type, lsp);
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object data = evt.getReturnData();
        if (!getTextPropName().equals(evt.getActionId()) || !(data instanceof ListSelectedRowCollection)
                || ((ListSelectedRowCollection) data).isEmpty()) {
            return;
        }
        Object id = ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue();
        String entity = getBaseEntity((String) this.getModel().getValue(getTypePropName()));
        DynamicObject picked = QueryServiceHelper.queryOne(entity, "id,name", new QFilter("id", "=", id).toArray());
        this.getModel().setValue(getIdPropName(), id);
        this.getModel().setValue(getTextPropName(), picked == null ? null : picked.getString("name"));
    }

    /** The base data a type lists, or null for the free-text type "other". */
    private static String getBaseEntity(String type) {
        if (CreditorTypeEnum.INNERUNIT.getValue().equals(type)) {
            return "bos_org";
        }
        if (CreditorTypeEnum.CUSTOM.getValue().equals(type)) {
            return "bd_bizpartner";
        }
        return CreditorTypeEnum.OTHER.getValue().equals(type) ? null : "bd_finorginfo";
    }
}

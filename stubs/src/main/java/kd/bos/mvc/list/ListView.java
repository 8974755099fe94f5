/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: an open bill list (form bos_list of a
 * bill form). Its rows are the stored records of the bill's entity that pass the list's filters, the filters its
 * plug-ins add in setFilter, and the main org permission filter. The grid is the BillList control "billlistap";
 * operations act on its selected rows; a hyperlink opens the row's bill unless a plug-in cancels.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;
import kd.bos.standin.Query;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

public class ListView extends FormView implements IListView {

    public static final String BILL_LIST = "billlistap";

    private final List<Object> rows = new ArrayList<>();

    public ListView(ListShowParameter parameter, Meta.FormMeta meta) {
        super(parameter, meta);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    public BillList getBillList() {
        return getControl(BILL_LIST);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    /** The pks of the list's rows, in order. */
    public List<Object> getRows() {
        return rows;
    }

    /** Reads the rows again through the list's filters. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        QFilter own = ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getFilter();
        if (own != null) {
            filters.add(own);
        }
        SetFilterEvent e = new SetFilterEvent(filters, Meta.entity(getEntityId()).getMainOrg().isEmpty() ? null
                : TmcOrgDataHelper.getAuthMainOrgFilter(null, getEntityId()));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.add(e.getMainOrgQFilter());
        rows.clear();
        for (DynamicObject record : Query.find(getEntityId(), all.toArray(new QFilter[0]))) {
            rows.add(record.getPkValue());
        }
    }

    /**
     * The user opens the choices of a filter column of the list's filter container (a field path, "org.name"): the
     * plug-ins add their filters, and the choices are the pks of the field's base data records that pass them.
     */
    public List<Object> filterColumn(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(fieldName);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterColumnSetFilter(e);
            }
        });
        String field = fieldName.substring(0, fieldName.indexOf('.'));
        String baseEntity = ((FieldProp) Meta.entity(getEntityId()).getProperty(field)).getBaseEntityId();
        List<Object> choices = new ArrayList<>();
        for (DynamicObject record : Query.find(baseEntity, e.getQFilters().toArray(new QFilter[0]))) {
            choices.add(record.getPkValue());
        }
        return choices;
    }

    /** The user selects rows of the list by pk. */
    public void selectRows(Object... pks) {
        getBillList().selectRows(pks);
    }

    /** The user clicks a hyperlink cell of a row: the plug-ins hear it, then the row's bill opens unless cancelled. */
    public void clickHyperlink(String fieldName, int rowIndex) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getBillList(), fieldName, rowIndex));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            showBill(rows.get(rowIndex));
        }
    }

    /** Opens a bill of the list, as a double click on its row does. */
    public void showBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(e);
            }
        });
        if (!e.isCancel()) {
            showForm(p);
        }
    }

    @Override
    protected ListSelectedRowCollection selectedData() {
        return getSelectedRows();
    }

    @Override
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        OperationResult result;
        if ("refresh".equals(operateKey)) {
            result = new OperationResult();
        } else {
            List<DynamicObject> targets = new ArrayList<>();
            for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
                targets.add(Store.loadCopy(getEntityId(), pk));
            }
            result = Operations.execute(operateKey, getEntityId(), targets.toArray(new DynamicObject[0]), option);
        }
        refresh();
        return result;
    }

    @Override
    public String screen() {
        StringBuilder sb = new StringBuilder(super.screen());
        sb.append("list of ").append(getBillFormId()).append(": ").append(rows.size()).append(" rows\n");
        for (Object pk : rows) {
            DynamicObject record = Store.find(getEntityId(), pk);
            sb.append("  ").append(pk);
            if (record != null && record.containsProperty("billno")) {
                sb.append(' ').append(record.getString("billno"));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}

/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: an open bill list (form bos_list of a
 * bill form). Its rows are the stored records of the bill's entity that pass the list's filters, the filters its
 * plug-ins add in setFilter, the values of the columns of its filter panel "filtercontainerap" (its plug-ins'
 * filterContainerInit presets them, then the user chooses; a common column on a reference's field, "org.name", holds
 * the records' pks, a fast search column the text), and the main org permission filter; its data provider (a plug-in
 * may hand its own in beforeCreateListDataProvider) reads the first page of them with the list's columns. The grid is
 * the BillList control "billlistap"; operations act on its selected rows (a push shows the new bills it built, a
 * push-and-save saves them); a hyperlink opens the row's bill unless a plug-in cancels.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Convert;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;
import kd.bos.standin.Query;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

public class ListView extends FormView implements IListView {

    public static final String BILL_LIST = "billlistap";
    public static final String FILTER_PANEL = "filtercontainerap";
    public static final int PAGE_SIZE = 20;

    private ListDataProvider provider;
    private DynamicObjectCollection page;


    public ListView(ListShowParameter parameter, Meta.FormMeta meta) {
        super(parameter, meta);
        for (String column : meta.listColumns) {
            Map<String, Object> c = new HashMap<>();
            c.put("listFieldKey", column);
            c.put("visible", 15);
            getBillList().getListFieldsControlColumns().add(c);
        }
        FilterContainer panel = getControl(FILTER_PANEL);
        if (panel != null) {
            panel.addFilterContainerInitListener(e -> fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerInit(new FilterContainerInitArgs(e));
                }
            }));
        }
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
        return getBillList().getRows();
    }

    /** The rows of the first page as the data provider gave them. */
    public DynamicObjectCollection getPage() {
        return page;
    }

    /** The user shows or hides a column of the list (in every display mode); the list is read again. */
    public void setColumnVisible(String column, boolean visible) {
        getBillList().getListFieldsControlColumns().stream().filter(c -> column.equals(c.get("listFieldKey")))
                .forEach(c -> c.put("visible", visible ? 15 : 0));
        refresh();
    }

    /** Reads the rows again through the list's filters. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        QFilter own = ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getFilter();
        if (own != null) {
            filters.add(own);
        }
        for (FilterColumn c : getFilterColumns()) {
            if (!c.getDefaultValues().isEmpty()) {
                String field = c.getFieldName().split("\\.")[0];
                IDataEntityProperty prop = Meta.entity(getEntityId()).getProperty(field);
                boolean ref = c instanceof CommonFilterColumn && prop instanceof FieldProp && ((FieldProp) prop).getBaseEntityId() != null;
                filters.add(new QFilter(ref ? field : c.getFieldName(), "in", c.getDefaultValues()));
            }
        }
        SetFilterEvent e = new SetFilterEvent(filters, Meta.entity(getEntityId()).getMainOrg().isEmpty() ? null
                : TmcOrgDataHelper.getAuthMainOrgFilter(null, getEntityId()));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        getBillList().read(e);
        if (provider == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(getBillList());
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
                }
            });
            provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
            provider.entityType = Meta.entity(getEntityId());
            provider.rows = getBillList().getRows();
            getBillList().getListFieldsControlColumns().forEach(c -> provider.listFields.add(new ListField((String) c.get("listFieldKey"))));
        }
        page = provider.getData(0, PAGE_SIZE);
    }

    /** The columns of the filter panel, common then fast search (none when the list has none). */
    public List<FilterColumn> getFilterColumns() {
        FilterContainer panel = getControl(FILTER_PANEL);
        return panel == null ? new ArrayList<>() : panel.getColumns();
    }

    /** The values chosen in a common column of the filter panel (its defaults until the user chooses). */
    public List<Object> getFilterValues(String fieldName) {
        return getFilterColumns().stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst()
                .map(FilterColumn::getDefaultValues).orElse(new ArrayList<>());
    }

    /** The user chooses values in a common column of the filter panel (for base data, their pks) and searches. */
    public void filter(String fieldName, Object... values) {
        getFilterColumns().stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("the filter panel has no column " + fieldName))
                .setDefaultValues(Arrays.asList(values));
        refresh();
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
        return choices(fieldName.substring(0, fieldName.lastIndexOf('.')), e.getQFilters());
    }

    /**
     * The user opens the lookup of a field of the list's filter container: the plug-ins add their filters, and the
     * choices are the pks of the field's base data records that pass them.
     */
    public List<Object> filterF7(String field) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, field, baseEntity(field));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(e);
            }
        });
        return choices(field, e.getQfilters());
    }

    /** The entity a field path of the list's entity refers to ("loancontractbill.finproduct"). */
    private String baseEntity(String field) {
        String entity = getEntityId();
        for (String seg : field.split("\\.")) {
            entity = ((FieldProp) Meta.entity(entity).getProperty(seg)).getBaseEntityId();
        }
        return entity;
    }

    private List<Object> choices(String field, List<QFilter> filters) {
        return Query.pks(baseEntity(field), filters);
    }

    /** The user selects rows of the list by pk. */
    public void selectRows(Object... pks) {
        if (pks.length > 1 && !((ListShowParameter) getFormShowParameter()).isMultiSelect()) {
            throw new IllegalArgumentException("the list takes one row");
        }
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
            showBill(getRows().get(rowIndex));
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
        showForm(p);
    }

    @Override
    protected ListSelectedRowCollection selectedData() {
        return getSelectedRows();
    }

    @Override
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        OperationResult result;
        String op = Meta.operationType(getEntityId(), operateKey);
        if ("refresh".equals(operateKey)) {
            result = new OperationResult();
        } else if (op.startsWith("pushandsave:")) {
            result = Convert.pushAndSave(getEntityId(), op.substring("pushandsave:".length()), getSelectedRows().getPrimaryKeyValues());
        } else if (op.startsWith("push:")) {
            String target = op.substring("push:".length());
            result = Convert.pushToShow(getEntityId(), target, getSelectedRows().getPrimaryKeyValues());
            for (Object pk : result.getSuccessPkIds()) {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(target);
                p.setPkId(pk);
                p.setStatus(OperationStatus.ADDNEW);
                p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showForm(p);
            }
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
        sb.append("list of ").append(getBillFormId()).append(": ").append(getRows().size()).append(" rows\n");
        for (DynamicObject row : page) {
            sb.append("  ").append(row.getPkValue());
            if (row.containsProperty("billno")) {
                sb.append(' ').append(row.getString("billno"));
            }
            for (Map<String, Object> c : getBillList().getListFieldsControlColumns()) {
                Object value = row.get((String) c.get("listFieldKey"));
                if (!"billno".equals(c.get("listFieldKey")) && !Integer.valueOf(0).equals(c.get("visible"))) {
                    sb.append(' ').append(c.get("listFieldKey")).append('=')
                            .append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}

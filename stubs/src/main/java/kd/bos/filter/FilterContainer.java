/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: the filter panel of a form. Its
 * common columns are the field paths its metadata lists ("filtercontainer:company.number,createtime"), then after ";"
 * its fast search columns ("filtercontainer:drawtype;billno"); a combo field's column offers the field's items. The
 * host sets it up once the form is bound (init); the user searches with values per field (search) and opens a
 * column's lookup (openLookup).
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Query;

public class FilterContainer extends Control {

    private final List<Consumer<FilterContainerInitEvent>> initListeners = new ArrayList<>();
    private final List<Consumer<SearchClickEvent>> searchListeners = new ArrayList<>();
    private final List<Consumer<BeforeFilterF7SelectEvent>> f7Listeners = new ArrayList<>();
    private final List<FilterColumn> columns = new ArrayList<>();

    public void addFilterContainerInitListener(Consumer<FilterContainerInitEvent> listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(Consumer<SearchClickEvent> listener) {
        searchListeners.add(listener);
    }

    public void addBeforeF7SelectListener(Consumer<BeforeFilterF7SelectEvent> listener) {
        f7Listeners.add(listener);
    }

    /** Sets up the common columns, then the fast search ones (after ";"), and lets the listeners shape them. */
    public void init() {
        columns.clear();
        String[] spec = (((FormView) view).getMeta().controls.get(key) + ";").split(":", 2)[1].split(";", -1);
        List<FilterColumn> fast = new ArrayList<>();
        Arrays.stream(spec[1].split(",")).filter(f -> !f.isEmpty()).forEach(f -> fast.add(new FilterColumn(f)));
        for (String path : spec[0].split(",")) {
            CommonFilterColumn column = new CommonFilterColumn(path);
            IDataEntityProperty prop = getModel().getProperty(path.split("\\.")[0]);
            if (prop instanceof ComboProp) {
                for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                    column.getComboItems().add(new ComboItem(item.getName(), item.getValue()));
                }
            }
            columns.add(column);
        }
        FilterContainerInitEvent e = new FilterContainerInitEvent(this, columns, fast);
        new ArrayList<>(initListeners).forEach(l -> l.accept(e));
        columns.addAll(fast);
    }

    /** The user searches with the values chosen per field path (two values give a range). */
    public void search(Map<String, List<Object>> values) {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        values.forEach((field, v) -> {
            Map<String, List<Object>> item = new LinkedHashMap<>();
            item.put("FieldName", List.of(field));
            item.put("Value", new ArrayList<>(v));
            custom.add(item);
        });
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", custom);
        SearchClickEvent e = new SearchClickEvent(this, filterValues);
        new ArrayList<>(searchListeners).forEach(l -> l.accept(e));
    }

    /** The user opens the lookup of a column (a field path, "company.number"): the pks of the records it offers. */
    public List<Object> openLookup(String fieldName) {
        String baseEntity = ((FieldProp) getModel().getProperty(fieldName.split("\\.")[0])).getBaseEntityId();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName, baseEntity);
        new ArrayList<>(f7Listeners).forEach(l -> l.accept(e));
        return Query.pks(baseEntity, e.getQfilters());
    }

    public List<FilterColumn> getColumns() {
        return columns;
    }

    @Override
    public String describe() {
        return columns.isEmpty() ? null : "columns=" + columns;
    }
}

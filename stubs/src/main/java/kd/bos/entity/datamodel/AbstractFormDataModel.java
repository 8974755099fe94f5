/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: the model of an open form. It holds
 * the header record; an entry field is read in a row of its entry (a sub-entry's rows are those under the current row
 * of its parent entry) and reads null in no row (-1, an empty entry's current row); a header field ignores the row it
 * is given. Setting a value that differs fires propertyChanged to the form's plug-ins (a header field's change has
 * row -1) unless the model is between beginInit and endInit; clearing a decimal field sets 0; a multi-basedata field
 * set to an array of ids holds a row for each id. A new record's main org is the user's current org, and its entries
 * start with their default rows.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.standin.Store;

public abstract class AbstractFormDataModel implements IBillModel {

    /** Who hears the model's events: the form view, which hands them to its plug-ins. */
    public interface Listener {
        void propertyChanged(PropertyChangedArgs e);

        void afterAddRow(AfterAddRowEventArgs e);

        void beforeDeleteRow(BeforeDeleteRowEventArgs e);

        void afterDeleteRow(AfterDeleteRowEventArgs e);
    }

    private final MainEntityType type;
    private final Listener listener;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type, Listener listener) {
        this.type = type;
        this.listener = listener;
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        addDefaultRows(dataEntity);
        long orgId = RequestContext.get().getOrgId();
        if (!type.getMainOrg().isEmpty() && orgId != 0L) {
            dataEntity.set(type.getMainOrg(), orgId);
        }
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void load(Object pkValue) {
        DynamicObject stored = Store.loadCopy(type.getName(), pkValue);
        if (stored == null) {
            throw new IllegalArgumentException(type.getName() + " has no record " + pkValue);
        }
        dataEntity = stored;
        currentRows.clear();
        dataChanged = false;
    }

    /** Shows the new record a push built (not saved) as it is. */
    public void loadPushed(DynamicObject target) {
        dataEntity = target;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        EntryProp entry = type.findEntryOfField(name);
        IDataEntityProperty prop = entry == null ? type.getProperty(name)
                : entry.getDynamicCollectionItemPropertyType().getProperty(name);
        return prop != null ? prop : type.findEntry(name);
    }

    /** The record a field is read in: the header, or the row of the field's entry. */
    private DynamicObject owner(String name, int rowIndex, int parentRowIndex) {
        EntryProp entry = type.findEntryOfField(name);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = rows(entry, parentRowIndex);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new IndexOutOfBoundsException("entry " + entry.getName() + " has no row " + rowIndex + " for field " + name);
        }
        return rows.get(rowIndex);
    }

    /** The rows of an entry; for a sub-entry, those under the given (or else the current) row of its parent. */
    private DynamicObjectCollection rows(EntryProp entry, int parentRowIndex) {
        DynamicObjectType parentType = entry.getDynamicCollectionItemPropertyType().getParent();
        if (parentType == type) {
            return dataEntity.getDynamicObjectCollection(entry.getName());
        }
        String parentEntry = parentType.getName();
        int parentRow = parentRowIndex >= 0 ? parentRowIndex : getEntryCurrentRowIndex(parentEntry);
        DynamicObjectCollection parentRows = rows(type.findEntry(parentEntry), -1);
        if (parentRow < 0 || parentRow >= parentRows.size()) {
            return new DynamicObjectCollection(entry.getDynamicCollectionItemPropertyType(), null);
        }
        return parentRows.get(parentRow).getDynamicObjectCollection(entry.getName());
    }

    private EntryProp entry(String entryName) {
        EntryProp entry = type.findEntry(entryName);
        if (entry == null) {
            throw new IllegalArgumentException(type.getName() + " has no entry " + entryName);
        }
        return entry;
    }

    private int currentRow(String name) {
        EntryProp entry = type.findEntryOfField(name);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry.getName());
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, currentRow(name), -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return getValue(name, rowIndex, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex, int parentRowIndex) {
        if (rowIndex < 0 && type.findEntryOfField(name) != null) {
            return null;
        }
        return owner(name, rowIndex, parentRowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, currentRow(name), -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        setValue(name, value, rowIndex, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        DynamicObject owner = owner(name, rowIndex, parentRowIndex);
        Object oldValue = owner.get(name);
        IDataEntityProperty prop = owner.getDynamicObjectType().getProperty(name);
        if (value instanceof Object[] && prop instanceof FieldProp && "mulbasedata".equals(((FieldProp) prop).getKind())) {
            DynamicObjectCollection rows = new DynamicObjectCollection(Store.mulBasedataRowType((FieldProp) prop), owner);
            for (Object pk : (Object[]) value) {
                rows.addNew().set("fbasedataid", pk);
            }
            value = rows;
        }
        owner.set(name, value == null && prop instanceof FieldProp && "decimal".equals(((FieldProp) prop).getKind()) ? BigDecimal.ZERO : value);
        Object newValue = owner.get(name);
        if (same(oldValue, newValue) || initDepth > 0) {
            return;
        }
        dataChanged = true;
        boolean header = owner == dataEntity;
        ChangeData change = new ChangeData(header ? -1 : rowIndex, oldValue, newValue);
        listener.propertyChanged(new PropertyChangedArgs(owner.getDynamicObjectType().getProperty(name), new ChangeData[]{change}));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return rows(entry(entryName), -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        return getEntryRowEntity(entryName, rowIndex, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex, int parentRowIndex) {
        DynamicObjectCollection rows = rows(entry(entryName), parentRowIndex);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        int count = rows(entry(entryName), -1).size();
        Integer row = currentRows.get(entryName);
        if (row == null || row >= count) {
            return count == 0 ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        return insertEntryRow(entryName, getEntryRowCount(entryName));
    }

    @Override
    public int insertEntryRow(String entryName, int rowIndex) {
        EntryProp entry = entry(entryName);
        DynamicObjectCollection rows = rows(entry, -1);
        int index = Math.max(0, Math.min(rowIndex, rows.size()));
        DynamicObject row = new DynamicObject(entry.getDynamicCollectionItemPropertyType());
        rows.add(index, row);
        addDefaultRows(row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        currentRows.put(entryName, index);
        dataChanged = true;
        listener.afterAddRow(new AfterAddRowEventArgs(entry, new RowDataEntity[]{new RowDataEntity(index)}));
        return index;
    }

    /** Appends the rows of the setter to the entry, their values set with no change events; afterAddRow is heard unless the model is between beginInit and endInit. */
    public void batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
        EntryProp entry = entry(entryName);
        DynamicObjectCollection rows = rows(entry, -1);
        RowDataEntity[] added = new RowDataEntity[setter.getRows().size()];
        for (int r = 0; r < added.length; r++) {
            DynamicObject row = new DynamicObject(entry.getDynamicCollectionItemPropertyType());
            for (int f = 0; f < setter.getFields().size(); f++) {
                row.set(setter.getFields().get(f), setter.getRows().get(r)[f]);
            }
            rows.add(row);
            row.set("seq", rows.size());
            addDefaultRows(row);
            added[r] = new RowDataEntity(rows.size() - 1);
        }
        dataChanged = true;
        if (initDepth == 0) {
            listener.afterAddRow(new AfterAddRowEventArgs(entry, added));
        }
    }

    /** Gives a new record or row the rows its entries start with. */
    private static void addDefaultRows(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < ((EntryProp) p).getDefaultRows(); i++) {
                    DynamicObject row = rows.addNew();
                    row.set("seq", rows.size());
                    addDefaultRows(row);
                }
            }
        }
    }

    /** The new record the copy operation makes of a stored one: its ids, number and status are not copied. */
    public void copy(Object pkValue) {
        load(pkValue);
        clearIds(dataEntity);
        dataEntity.values().remove("billno");
        dataEntity.values().remove("billstatus");
    }

    private static void clearIds(DynamicObject obj) {
        obj.values().remove("id");
        obj.values().values().forEach(v -> {
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getParent() == obj) {
                ((DynamicObjectCollection) v).forEach(AbstractFormDataModel::clearIds);
            }
        });
    }

    /** The rows of the collection become the rows of its entry, in its order. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        DynamicObjectCollection cached = getEntryEntity(rows.getDynamicObjectType().getName());
        if (cached != rows) {
            cached.clear();
            cached.addAll(rows);
        }
    }

    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        deleteEntryRows(entryName, new int[]{rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexs) {
        EntryProp entry = entry(entryName);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, rowIndexs);
        listener.beforeDeleteRow(before);
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = rows(entry, -1);
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        dataChanged = true;
        listener.afterDeleteRow(new AfterDeleteRowEventArgs(entry));
    }

    @Override
    public void deleteEntryData(String entryName) {
        rows(entry(entryName), -1).clear();
        currentRows.remove(entryName);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}

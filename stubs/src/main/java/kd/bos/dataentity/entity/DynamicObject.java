/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: a record (bill header, entry row or
 * base data) whose values are kept by property name. Unset values read as their field's default; a basedata field
 * set to an id reads as the stored record of that id; a dotted name ("currency.id") reads through references; a
 * bill's "number" is its billno.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.standin.Store;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        IDataEntityProperty prop = type.getProperty(name);
        int dot = name.indexOf('.');
        if (prop == null && dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (prop == null && "number".equals(name) && type.getProperty("billno") != null) {
            return get("billno");
        }
        if (prop == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                DynamicObject ref = getDynamicObject(name.substring(0, name.length() - 3));
                return ref == null ? 0L : ref.getPkValue();
            }
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        if (!(prop instanceof FieldProp)) {
            return values.get(name);
        }
        FieldProp field = (FieldProp) prop;
        Object value = values.get(name);
        if (field instanceof EntryProp || "mulbasedata".equals(field.getKind())) {
            if (value == null) {
                DynamicObjectType rowType = field instanceof EntryProp
                        ? ((EntryProp) field).getDynamicCollectionItemPropertyType() : Store.mulBasedataRowType(field);
                value = new DynamicObjectCollection(rowType, this);
                values.put(name, value);
            }
            return value;
        }
        if ("basedata".equals(field.getKind()) && value != null && !(value instanceof DynamicObject)) {
            value = Store.reference(field.getBaseEntityId(), value);
            values.put(name, value);
        }
        return values.containsKey(name) ? value : field.getDefaultValue();
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        if (prop instanceof FieldProp) {
            FieldProp field = (FieldProp) prop;
            value = field.convert(value);
            if ("basedata".equals(field.getKind()) && value instanceof Number && ((Number) value).longValue() == 0L) {
                value = null;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        ((DynamicObjectCollection) value).getDynamicObjectType(), this);
                rows.addAll((DynamicObjectCollection) value);
                value = rows;
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : "1".equals(v) || "true".equals(v);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The values set on this object, by property name (the store and the screen read them). */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

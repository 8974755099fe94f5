/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: a field of an entity type.
 * The kind (text, combo, mulcombo, decimal, int, long, bool, date, basedata, mulbasedata, entry) decides the value's
 * Java type and its default: decimals read 0, booleans false, numbers 0, text and combos "" unless the metadata gives
 * a default.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private String name;
    private String kind;
    private String baseEntityId;
    private Object defaultValue;
    private LocaleString displayName;

    public FieldProp() {
        this(null, "text");
    }

    public FieldProp(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : IDataEntityProperty.super.getDisplayName();
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getKind() {
        return kind;
    }

    /** The entity a basedata or multi-basedata field points to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = convert(defaultValue);
    }

    /** The value of an unset field. */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (kind) {
            case "decimal": return BigDecimal.ZERO;
            case "int": return 0;
            case "long": return 0L;
            case "bool": return Boolean.FALSE;
            case "text": case "combo": case "mulcombo": return "";
            default: return null;
        }
    }

    /** The value in this field's Java type, as the platform converts what is assigned to a field. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "decimal":
                return value instanceof BigDecimal ? value
                        : "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "int":
                return value instanceof Number ? ((Number) value).intValue()
                        : "".equals(value) ? 0 : Integer.valueOf(value.toString());
            case "long":
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).getPkValue();
                }
                return value instanceof Number ? ((Number) value).longValue()
                        : "".equals(value) ? 0L : Long.valueOf(value.toString());
            case "bool":
                return value instanceof Boolean ? value : "1".equals(value) || "true".equals(value);
            case "date":
                return value instanceof Date ? value : parseDate(value.toString());
            case "text": case "combo": case "mulcombo":
                return value instanceof String ? value : value.toString();
            default:
                return value;
        }
    }

    /** A date written "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; null for "". */
    public static Date parseDate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return name + ":" + kind;
    }
}

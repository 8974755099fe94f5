/*
 * Stand-in host: queries over the store. QFilters are evaluated for real on each record: dotted paths read through
 * references ("org.id") and entries ("entry.e_sourcebillid": any row matches, or the row a query is expanding);
 * a chain of and/or joins each condition to all that is chained before it, left to right. A select list
 * ("a, b.c as d, entry.f") gives flat rows keyed by the alias (with or without "as") or the path; selecting fields of an
 * entry gives one row per entry row.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    /** One result row: its values by select key, with the record (and entry row) it came from. */
    public static final class Hit {
        public final DynamicObject record;
        public final Map<String, DynamicObject> pinned;
        public final Map<String, Object> values = new LinkedHashMap<>();

        Hit(DynamicObject record, Map<String, DynamicObject> pinned) {
            this.record = record;
            this.pinned = pinned;
        }
    }

    private Query() {
    }

    /** The stored records of the entity that pass every filter (null filters are skipped). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : Store.all(entity)) {
            if (matches(record, filters, Collections.emptyMap())) {
                result.add(record);
            }
        }
        return result;
    }

    /** The pks of the stored records of the entity that pass every filter. */
    public static List<Object> pks(String entity, List<QFilter> filters) {
        List<Object> pks = new ArrayList<>();
        find(entity, filters.toArray(new QFilter[0])).forEach(r -> pks.add(r.getPkValue()));
        return pks;
    }

    /** Runs a query: one hit per matching record, or per matching row of the entry whose fields are selected. */
    public static List<Hit> select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Meta.entity(entity);
        List<String[]> selects = parseSelects(selectFields);
        String expand = null;
        for (String[] s : selects) {
            String first = s[0].split("\\.")[0];
            if (s[0].contains(".") && type.getProperty(first) instanceof EntryProp) {
                expand = first;
                break;
            }
        }
        List<Hit> hits = new ArrayList<>();
        for (DynamicObject record : Store.all(entity)) {
            List<Map<String, DynamicObject>> pins = new ArrayList<>();
            if (expand == null) {
                pins.add(Collections.emptyMap());
            } else {
                for (DynamicObject row : record.getDynamicObjectCollection(expand)) {
                    pins.add(Collections.singletonMap(expand, row));
                }
            }
            for (Map<String, DynamicObject> pin : pins) {
                if (matches(record, filters, pin)) {
                    Hit hit = new Hit(record, pin);
                    for (String[] s : selects) {
                        hit.values.put(s[1], first(values(record, s[0], pin)));
                    }
                    hits.add(hit);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            hits.sort(comparator(orderBy));
        }
        return top >= 0 && hits.size() > top ? new ArrayList<>(hits.subList(0, top)) : hits;
    }

    /** The Java kind of a selected path, for typed result rows ("long" for a reference). */
    public static FieldProp resultField(String entity, String path, String key) {
        DynamicObjectType type = Meta.entity(entity);
        IDataEntityProperty prop = null;
        for (String seg : path.split("\\.")) {
            prop = type == null ? null : type.getProperty(seg);
            if (prop instanceof EntryProp) {
                type = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
            } else if (prop instanceof FieldProp && ((FieldProp) prop).getBaseEntityId() != null) {
                type = Meta.hasEntity(((FieldProp) prop).getBaseEntityId()) ? Meta.entity(((FieldProp) prop).getBaseEntityId()) : null;
            } else {
                type = null;
            }
        }
        String kind = prop instanceof FieldProp ? ((FieldProp) prop).getKind() : "text";
        return new FieldProp(key, "basedata".equals(kind) || "entry".equals(kind) ? "long" : kind);
    }

    /** Each item of a select list as {path, key}. */
    public static List<String[]> parseSelects(String selectFields) {
        List<String[]> selects = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            selects.add(new String[]{words[0], words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words.length == 2 ? words[1] : words[0]});
        }
        return selects;
    }

    private static Comparator<Hit> comparator(String orderBy) {
        Comparator<Hit> result = null;
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Hit> c = (a, b) -> compareNullable(sortValue(a, path), sortValue(b, path));
            c = desc ? c.reversed() : c;
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    private static Object sortValue(Hit hit, String path) {
        return hit.values.containsKey(path) ? hit.values.get(path) : first(values(hit.record, path, hit.pinned));
    }

    private static int compareNullable(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return compare(a, b);
    }

    public static boolean matches(DynamicObject record, QFilter[] filters, Map<String, DynamicObject> pinned) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(record, f, pinned)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A filter with its joined conditions, left to right: each and/or joins all that is chained before it. */
    public static boolean matches(DynamicObject record, QFilter filter, Map<String, DynamicObject> pinned) {
        boolean result = test(record, filter, pinned);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            result = "or".equals(nest.getOp()) ? result || matches(record, nest.getFilter(), pinned)
                    : result && matches(record, nest.getFilter(), pinned);
        }
        return result;
    }

    private static boolean test(DynamicObject record, QFilter f, Map<String, DynamicObject> pinned) {
        if ("1".equals(f.getProperty())) {
            return compare(1, f.getCP(), f.getValue());
        }
        Object right = f.getValue();
        if (right instanceof QFilter.FieldRef) {
            right = first(values(record, ((QFilter.FieldRef) right).name, pinned));
        }
        boolean emptyRefIsZero = right instanceof Number && isRef(record.getDynamicObjectType(), f.getProperty());
        for (Object left : values(record, f.getProperty(), pinned)) {
            if (compare(left == null && emptyRefIsZero ? 0L : left, f.getCP(), right)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object left, String cp, Object right) {
        switch (cp) {
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "in":
            case "not in":
                if (left == null) {
                    return false;
                }
                boolean found = false;
                for (Object item : QFilter.toList(right)) {
                    found |= item != null && compare(left, item) == 0;
                }
                return found == "in".equals(cp);
            case "like":
                return left != null && right != null && Pattern.compile(
                        Pattern.quote(right.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                        Pattern.DOTALL).matcher(left.toString()).matches();
            default:
                if (left == null || right == null) {
                    return false;
                }
                int c = compare(left, right);
                switch (cp) {
                    case "=": return c == 0;
                    case "!=": case "<>": return c != 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    default: throw new IllegalArgumentException("unsupported compare operator " + cp);
                }
        }
    }

    /** A reference field or its id ("org", "org.id"), which the platform's tables hold as 0 when it is empty. */
    private static boolean isRef(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        IDataEntityProperty prop = type.getProperty(segs[0]);
        return prop instanceof FieldProp && "basedata".equals(((FieldProp) prop).getKind())
                && (segs.length == 1 || segs.length == 2 && "id".equals(segs[1]));
    }

    /** Compares two values after the conversions SQL would do: numbers, dates, booleans, else text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(toDate(a).getTime(), toDate(b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean toBool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equals(v.toString());
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return FieldProp.parseDate(v.toString());
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** The values a path reads on a record: one, or one per entry row when the path goes through an entry. */
    public static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> pinned) {
        List<Object> out = new ArrayList<>();
        collect(record, path.split("\\."), 0, pinned, out);
        return out;
    }

    private static void collect(Object current, String[] segs, int i, Map<String, DynamicObject> pinned, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row.getDynamicObjectType().getProperty("fbasedataid") != null && i == segs.length
                        ? row.get("fbasedataid") : row, segs, i, pinned, out);
            }
            return;
        }
        if (i == segs.length || current == null) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(segs[i]);
        if (prop instanceof EntryProp && pinned.containsKey(segs[i])) {
            collect(pinned.get(segs[i]), segs, i + 1, pinned, out);
        } else {
            collect(obj.get(segs[i]), segs, i + 1, pinned, out);
        }
    }
}

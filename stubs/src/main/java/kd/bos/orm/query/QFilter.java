/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: a query condition (property, compare
 * operator, value) with conditions joined to it by and/or, each joining all that is chained before it (printed grouped
 * so). The stand-in store evaluates it (kd.bos.standin.Query); toSerializedString/fromSerializedString carry it through
 * page caches and form parameters as JSON.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {

    /** A property compared with another property (QFilter.of("a != b")). */
    public static final class FieldRef implements Serializable {
        public final String name;

        public FieldRef(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A condition joined to this one. */
    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern SIMPLE = Pattern.compile("\\s*([\\w.]+)\\s*(!=|<>|>=|<=|=|>|<|not in|in|like)\\s*(.+?)\\s*");

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A condition written as text: "1=1", "field op ?" with a parameter, "field op literal" or "field op field". */
    public static QFilter of(String expression, Object... params) {
        String text = expression.replace(" ", "");
        if ("1=1".equals(text)) {
            return new QFilter("1", "=", 1);
        }
        Matcher m = SIMPLE.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        String cp = "<>".equals(m.group(2)) ? "!=" : m.group(2);
        String rhs = m.group(3);
        Object value;
        if ("?".equals(rhs)) {
            value = params[0];
        } else if (rhs.startsWith("'")) {
            value = rhs.substring(1, rhs.length() - 1);
        } else if (rhs.matches("-?\\d+(\\.\\d+)?")) {
            value = rhs.contains(".") ? new java.math.BigDecimal(rhs) : Long.valueOf(rhs);
        } else {
            value = new FieldRef(rhs);
        }
        return new QFilter(m.group(1), cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public String getProperty() {
        return property;
    }

    /** Renames the field the condition is on. */
    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The conditions joined to this one, in order. */
    public List<QFilterNest> getNests(boolean recursive) {
        return nests;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", valueToJson(value));
        JSONArray list = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject n = new JSONObject(true);
            n.put("op", nest.op);
            n.put("f", nest.filter.toJson());
            list.add(n);
        }
        json.put("nests", list);
        return json;
    }

    private static Object valueToJson(Object v) {
        if (v instanceof Date) {
            JSONObject d = new JSONObject();
            d.put("date", new SimpleDateFormat(DATE_FORMAT).format((Date) v));
            return d;
        }
        if (v instanceof FieldRef) {
            JSONObject f = new JSONObject();
            f.put("field", ((FieldRef) v).name);
            return f;
        }
        if (v instanceof String[]) {
            JSONObject strings = new JSONObject();
            strings.put("strings", Arrays.asList((String[]) v));
            return strings;
        }
        if (v instanceof Collection || (v != null && v.getClass().isArray())) {
            JSONArray list = new JSONArray();
            for (Object item : toList(v)) {
                list.add(valueToJson(item));
            }
            return list;
        }
        return v;
    }

    private static Object valueFromJson(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey("field")) {
                return new FieldRef(o.getString("field"));
            }
            if (o.containsKey("strings")) {
                return o.getJSONArray("strings").toArray(new String[0]);
            }
            try {
                return new SimpleDateFormat(DATE_FORMAT).parse(o.getString("date"));
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) v) {
                list.add(valueFromJson(item));
            }
            return list;
        }
        return v;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), valueFromJson(json.get("v")));
        JSONArray list = json.getJSONArray("nests");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject n = list.getJSONObject(i);
                filter.nests.add(new QFilterNest(n.getString("op"), fromJson(n.getJSONObject("f"))));
            }
        }
        return filter;
    }

    /** The elements of an "in" value: a collection, an array or a single value. */
    public static List<Object> toList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ').append(value.getClass().isArray() ? toList(value) : value);
        }
        String op = null;
        for (QFilterNest nest : nests) {
            if (op != null && !op.equals(nest.op)) {
                sb.insert(0, '(').append(')');
            }
            op = nest.op;
            sb.append(' ').append(op).append(' ').append(nest.filter);
        }
        return "(" + sb + ")";
    }
}

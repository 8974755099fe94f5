/*
 * Stand-in host: the in-memory store, one table of records per entity id, loaded from JSON files
 * ({"entityId": [{field: value, entryName: [{...}], mulBasedataField: [id, ...]}, ...]}). Records are kept as
 * DynamicObjects; loading hands out deep copies, so a form's edits reach the store only when saved. Entities of the
 * same table (alias) see each other's records, as an entity built on another one does in the platform.
 */
package kd.bos.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, DynamicObjectType> MUL_BASEDATA_TYPES = new HashMap<>();

    private Store() {
    }

    /** The table an entity's records are kept in: its alias, which entities built on another entity share with it. */
    private static String table(String entity) {
        return Meta.hasEntity(entity) ? Meta.entity(entity).getAlias() : entity;
    }

    public static void clear() {
        TABLES.clear();
    }

    /** Loads the records of a JSON data file into the store. */
    public static void load(String path) {
        try {
            loadJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    /** Loads records given as JSON text; returns the ids given to them, in order. */
    public static List<Object> loadJson(String json) {
        List<Object> ids = new ArrayList<>();
        JSON.parseObject(json).forEach((entity, records) -> {
            for (Object record : (JSONArray) records) {
                ids.add(save(fromJson(Meta.entity(entity), (JSONObject) record)));
            }
        });
        return ids;
    }

    /** A record built from its JSON form (entries and multi-basedata values as lists, rows as maps). */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        json.forEach((name, value) -> {
            IDataEntityProperty prop = type.getProperty(name);
            if (prop instanceof EntryProp || (prop instanceof FieldProp && "mulbasedata".equals(((FieldProp) prop).getKind()))) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object item : (List<Object>) value) {
                    if (item instanceof Map) {
                        rows.add(fromJson(rows.getDynamicObjectType(), new JSONObject((Map<String, Object>) item)));
                    } else {
                        rows.addNew().set("fbasedataid", item);
                    }
                }
            } else {
                obj.set(name, value);
            }
        });
        return obj;
    }

    /** Saves a copy of the record (new ids for the header and rows that have none); returns its id. */
    public static Object save(DynamicObject obj) {
        assignIds(obj);
        DynamicObject copy = copy(obj);
        TABLES.computeIfAbsent(table(obj.getDynamicObjectType().getName()), k -> new LinkedHashMap<>())
                .put(((Number) obj.getPkValue()).longValue(), copy);
        return obj.getPkValue();
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", DB.genLongId(obj.getDynamicObjectType().getName()));
        }
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    row.set("seq", seq++);
                    assignIds(row);
                }
            }
        }
    }

    /** The stored record itself (not a copy), or null. */
    public static DynamicObject find(String entity, Object id) {
        Map<Long, DynamicObject> table = TABLES.get(table(entity));
        return table == null || id == null ? null : table.get(toLong(id));
    }

    /** A copy of the stored record, or null. */
    public static DynamicObject loadCopy(String entity, Object id) {
        DynamicObject stored = find(entity, id);
        return stored == null ? null : copy(stored);
    }

    /** The stored records of an entity (not copies), in the order they were first saved. */
    public static List<DynamicObject> all(String entity) {
        Map<Long, DynamicObject> table = TABLES.get(table(entity));
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    public static boolean delete(String entity, Object id) {
        Map<Long, DynamicObject> table = TABLES.get(table(entity));
        return table != null && table.remove(toLong(id)) != null;
    }

    /** What a basedata field set to an id reads: the stored record, or a record holding only that id. */
    public static DynamicObject reference(String entity, Object id) {
        long pk = toLong(id);
        if (pk == 0L) {
            return null;
        }
        DynamicObject stored = find(entity, pk);
        if (stored != null) {
            return stored;
        }
        DynamicObject ref = new DynamicObject(Meta.entity(entity));
        ref.set("id", pk);
        return ref;
    }

    /** The row type of a multi-basedata field: rows hold the picked record in "fbasedataid". */
    public static DynamicObjectType mulBasedataRowType(FieldProp field) {
        return MUL_BASEDATA_TYPES.computeIfAbsent(field.getBaseEntityId() + "#" + field.getName(), k -> {
            DynamicObjectType type = new DynamicObjectType(field.getName());
            type.registerProperty(new FieldProp("id", "long"));
            FieldProp ref = new FieldProp("fbasedataid", "basedata");
            ref.setBaseEntityId(field.getBaseEntityId());
            type.registerProperty(ref);
            return type;
        });
    }

    /** A deep copy: entry rows are copied, references to other records are kept. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        obj.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row));
                }
            } else {
                copy.values().put(name, value);
            }
        });
        return copy;
    }

    public static long toLong(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        return id == null || "".equals(id) ? 0L : id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString());
    }
}

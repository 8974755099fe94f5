/*
 * Stand-in host: the form and entity metadata, read from the JSON files under metadata/ on the class path
 * (src/main/resources/metadata). Each file maps entity ids to their definition:
 *   "alias", "mainOrg", "fields": {name: "kind[:baseEntity][=default]"}, "entries": {name: {"fields", "entries"}},
 *   "forms": {formId: {"kind": bill|base|form|card|list, "plugins": [...], "listPlugins": [...], "listColumns": [...],
 *   "controls": {key: type}, "params": {name: value}}}
 * A combo field lists its items after the colon ("combo:a,b,c"); an entry may give "defaultRows".
 * Every header and entry row has the long field "id"; entry rows also have the int field "seq". An entity with
 * "base": otherEntityId is built on that entity: it has its fields and entries (its own added or overriding) and
 * shares its table (alias). An entity's "operations": {opKey: type} give the type of its own operations (see Operations;
 * "push:targetEntity" pushes a list's selected rows by the target's convert rule and opens the new bills unsaved,
 * "pushandsave:targetEntity" pushes and saves them, "newentry:entryName" adds a row to the entry on a form); a target
 * entity's "converts": {sourceEntity: rule} give its convert rules (see Convert); an entity built on another one
 * has its rules too, as target and as source.
 */
package kd.bos.standin;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public final class Meta {

    /** A form: its entity, kind, plug-in classes in order, the list plug-ins of its list, and control types. */
    public static final class FormMeta {
        public final String entityId;
        public final String kind;
        public final List<String> plugins;
        public final List<String> listPlugins;
        /** The columns of its list, by field name. */
        public final List<String> listColumns;
        public final Map<String, String> controls;
        /** The form's parameters, handed to it as custom parameters unless its opener gives them. */
        public final Map<String, Object> params = new HashMap<>();

        FormMeta(String entityId, JSONObject json) {
            this.entityId = entityId;
            this.kind = json.getString("kind");
            this.plugins = strings(json, "plugins");
            this.listPlugins = strings(json, "listPlugins");
            this.listColumns = strings(json, "listColumns");
            Map<String, String> c = new HashMap<>();
            JSONObject cj = json.getJSONObject("controls");
            if (cj != null) {
                cj.forEach((k, v) -> c.put(k, v.toString()));
            }
            this.controls = c;
            Optional.ofNullable(json.getJSONObject("params")).ifPresent(params::putAll);
        }

        private static List<String> strings(JSONObject json, String key) {
            return json.getJSONArray(key) == null ? Collections.emptyList() : json.getJSONArray(key).toJavaList(String.class);
        }
    }

    private static Map<String, MainEntityType> entities;
    private static Map<String, FormMeta> forms;
    private static final Map<String, String> operationTypes = new HashMap<>();
    private static final Map<String, JSONObject> CONVERTS = new HashMap<>();
    private static final Map<String, String> BASES = new HashMap<>();

    private Meta() {
    }

    public static MainEntityType entity(String entityId) {
        load();
        MainEntityType type = entities.get(entityId);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entityId);
        }
        return type;
    }

    /** Every entity of the metadata. */
    public static java.util.Collection<MainEntityType> entities() {
        load();
        return entities.values();
    }

    /** The type of an entity's operation: the one its metadata gives, else the operation key itself. */
    public static String operationType(String entityId, String operateKey) {
        load();
        return operationTypes.getOrDefault(entityId + "/" + operateKey, operateKey);
    }

    public static boolean hasEntity(String entityId) {
        load();
        return entities.containsKey(entityId);
    }

    public static FormMeta form(String formId) {
        load();
        FormMeta form = forms.get(formId);
        if (form == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        return form;
    }

    /** The convert rule from a source entity (or the entity it is built on) to a target entity. */
    public static JSONObject convertRule(String srcEntity, String tgtEntity) {
        load();
        JSONObject rule = CONVERTS.get(srcEntity + ">" + tgtEntity);
        for (String src = BASES.get(srcEntity); rule == null && src != null; src = BASES.get(src)) {
            rule = CONVERTS.get(src + ">" + tgtEntity);
        }
        if (rule == null) {
            throw new IllegalArgumentException("no convert rule from " + srcEntity + " to " + tgtEntity);
        }
        return rule;
    }

    /**
     * The list of a bill form (form bos_list, or the lookup bos_listf7 of an entity): the bill form's entity and its
     * list plug-ins; the grid is the BillList "billlistap".
     */
    public static FormMeta listForm(String billFormId) {
        load();
        FormMeta bill = forms.get(billFormId);
        JSONObject json = new JSONObject();
        json.put("kind", "list");
        json.put("plugins", bill == null ? Collections.emptyList() : bill.listPlugins);
        json.put("listColumns", bill == null ? Collections.emptyList() : bill.listColumns);
        JSONObject controls = new JSONObject();
        if (bill != null) {
            controls.putAll(bill.controls);
        }
        controls.put("billlistap", "billlist");
        json.put("controls", controls);
        return new FormMeta(bill == null ? entity(billFormId).getName() : bill.entityId, json);
    }

    private static synchronized void load() {
        if (entities != null) {
            return;
        }
        Map<String, JSONObject> defs = new LinkedHashMap<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                Path dir = Paths.get(dirs.nextElement().toURI());
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                        if (file.toString().endsWith(".json")) {
                            JSONObject json = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                            json.forEach((id, def) -> defs.put(id, (JSONObject) def));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read the metadata", e);
        }
        Map<String, MainEntityType> types = new HashMap<>();
        Map<String, FormMeta> formMap = new HashMap<>();
        defs.forEach((id, def) -> {
            String base = def.getString("base");
            if (base != null) {
                BASES.put(id, base);
                JSONObject b = defs.get(base);
                JSONObject merged = new JSONObject(new LinkedHashMap<>(b));
                merged.remove("forms");
                merged.putAll(def);
                merged.putIfAbsent("alias", "t_" + base);
                for (String part : new String[]{"fields", "entries"}) {
                    JSONObject m = new JSONObject(new LinkedHashMap<>());
                    Optional.ofNullable(b.getJSONObject(part)).ifPresent(m::putAll);
                    Optional.ofNullable(def.getJSONObject(part)).ifPresent(m::putAll);
                    merged.put(part, m);
                }
                def = merged;
            }
            MainEntityType type = new MainEntityType(id);
            type.setAlias(def.getString("alias") == null ? "t_" + id : def.getString("alias"));
            type.setMainOrg(def.getString("mainOrg"));
            fill(type, def, false);
            types.put(id, type);
            Optional.ofNullable(def.getJSONObject("operations")).ifPresent(o -> o.forEach((k, v) -> operationTypes.put(id + "/" + k, v.toString())));
            Optional.ofNullable(def.getJSONObject("converts")).ifPresent(c -> c.forEach((src, rule) -> CONVERTS.put(src + ">" + id, (JSONObject) rule)));
            JSONObject formDefs = def.getJSONObject("forms");
            if (formDefs != null) {
                formDefs.forEach((formId, f) -> formMap.put(formId, new FormMeta(id, (JSONObject) f)));
            }
        });
        entities = types;
        forms = formMap;
    }

    private static void fill(DynamicObjectType type, JSONObject def, boolean isEntry) {
        type.registerProperty(new FieldProp("id", "long"));
        if (isEntry) {
            type.registerProperty(new FieldProp("seq", "int"));
        }
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((name, spec) -> type.registerProperty(field(name, spec.toString())));
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((name, entryDef) -> {
                DynamicObjectType rowType = new DynamicObjectType(name);
                fill(rowType, (JSONObject) entryDef, true);
                EntryProp entry = new EntryProp(name, rowType);
                entry.setDefaultRows(((JSONObject) entryDef).getIntValue("defaultRows"));
                type.registerProperty(entry);
            });
        }
    }

    /** A field from its spec "kind[:baseEntity][=default]". */
    static FieldProp field(String name, String spec) {
        String defaultValue = null;
        int eq = spec.indexOf('=');
        if (eq >= 0) {
            defaultValue = spec.substring(eq + 1);
            spec = spec.substring(0, eq);
        }
        String[] parts = spec.split(":");
        String kind = "amount".equals(parts[0]) ? "decimal" : parts[0];
        FieldProp field = "decimal".equals(kind) ? new DecimalProp(name)
                : kind.endsWith("combo") ? new ComboProp(name, kind) : new FieldProp(name, kind);
        if (parts.length > 1 && field instanceof ComboProp) {
            ((ComboProp) field).setItems(parts[1]);
        } else if (parts.length > 1) {
            field.setBaseEntityId(parts[1]);
        }
        if (defaultValue != null) {
            field.setDefaultValue(defaultValue);
        }
        return field;
    }
}

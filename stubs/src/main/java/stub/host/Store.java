// Stand-in for the host platform's database: one in-memory store per process, rows by entity and
// id, with the snapshots that TX rolls back to.
package stub.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {

    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static Map<String, Map<Object, Map<String, Object>>> tables = new LinkedHashMap<>();

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Removes every row of every entity. */
    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    private static Map<Object, Map<String, Object>> table(String entity) {
        Schema.entity(entity);
        return tables.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    /** null, "" or zero (doubleValue, so that a fraction such as 0.5 is not zero). */
    static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).doubleValue() == 0d);
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        Map<String, Object> row = table(entity).get(key(id));
        return row == null ? null : fromRow(Schema.entity(entity), row, null);
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        EntityType type = Schema.entity(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> row : new ArrayList<>(table(entity).values())) {
            list.add(fromRow(type, row, null));
        }
        return list;
    }

    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (isEmptyId(obj.rawValues().get("id"))) {
            obj.set("id", newId());
        }
        table(entity).put(key(obj.getPkValue()), toRow(obj));
        obj.changedProperties().clear();
    }

    /** Writes only the properties set on the object into the stored row of the same id. */
    public static synchronized void update(DynamicObject obj) {
        Map<String, Object> row = table(obj.getDataEntityType().getName()).get(key(obj.getPkValue()));
        if (row == null) {
            return;
        }
        List<String> changed = new ArrayList<>(obj.changedProperties());
        for (EntityType.Prop prop : obj.getDataEntityType().getSchema().props.values()) {
            if ("entry".equals(prop.kind) && obj.rawValues().get(prop.name) instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) obj.rawValues().get(prop.name)).stream()
                    .anyMatch(entryRow -> !entryRow.changedProperties().isEmpty())) {
                changed.add(prop.name);
            }
        }
        Map<String, Object> given = toRow(obj);
        Map<String, Object> merged = new LinkedHashMap<>(row);
        for (String name : changed) {
            merged.put(name, given.get(name));
        }
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), merged);
        obj.changedProperties().clear();
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(key(id)) != null;
    }

    /** Removes the entry rows of these ids from every stored row that holds an entry of that name. */
    @SuppressWarnings("unchecked")
    public static synchronized void deleteEntryRows(String entry, Object[] ids) {
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            keys.add(key(id));
        }
        for (Map<Object, Map<String, Object>> table : tables.values()) {
            for (Map.Entry<Object, Map<String, Object>> stored : table.entrySet()) {
                if (stored.getValue().get(entry) instanceof List) {
                    List<Map<String, Object>> rows = new ArrayList<>((List<Map<String, Object>>) stored.getValue().get(entry));
                    rows.removeIf(r -> keys.contains(key(r.get("id"))));
                    Map<String, Object> copy = new LinkedHashMap<>(stored.getValue());
                    copy.put(entry, rows);
                    stored.setValue(copy);
                }
            }
        }
    }

    /** A copy of every table, for TX to roll back to. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, Map<String, Object>>> copy = new LinkedHashMap<>();
        tables.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Object, Map<String, Object>>>) snapshot;
    }

    private static Map<String, Object> toRow(DynamicObject obj) {
        EntityType type = obj.getDataEntityType().getSchema();
        Map<String, Object> row = new LinkedHashMap<>();
        int seq = 0;
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            EntityType.Prop prop = type.prop(e.getKey());
            Object value = e.getValue();
            if (prop == null || value == null) {
                row.put(e.getKey(), value);
            } else if ("ref".equals(prop.kind)) {
                row.put(e.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            } else if ("mulref".equals(prop.kind)) {
                List<Object> ids = new ArrayList<>();
                for (Object item : (Collection<?>) value) {
                    Object id = item instanceof DynamicObject ? ((DynamicObject) item).rawValues().get("fbasedataid") : item;
                    ids.add(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
                }
                row.put(e.getKey(), ids);
            } else if ("entry".equals(prop.kind)) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    if (isEmptyId(entryRow.rawValues().get("id"))) {
                        entryRow.set("id", newId());
                    }
                    entryRow.set("seq", ++seq);
                    rows.add(toRow(entryRow));
                    entryRow.changedProperties().clear();
                }
                row.put(e.getKey(), rows);
            } else {
                row.put(e.getKey(), value);
            }
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromRow(EntityType type, Map<String, Object> row, DynamicObjectCollection owner) {
        DynamicObject obj = owner == null ? new DynamicObject(new DynamicObjectType(type)) : owner.addNew();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            EntityType.Prop prop = type.prop(e.getKey());
            Object value = e.getValue();
            if (prop != null && "entry".equals(prop.kind) && value != null) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Map<String, Object> entryRow : (List<Map<String, Object>>) value) {
                    fromRow(prop.entryType, entryRow, rows);
                }
            } else if (prop != null && "mulref".equals(prop.kind) && value != null) {
                obj.rawValues().put(e.getKey(), new ArrayList<>((List<Object>) value));
            } else {
                obj.rawValues().put(e.getKey(), value);
            }
        }
        obj.changedProperties().clear();
        return obj;
    }
}

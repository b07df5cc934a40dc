// Stand-in for the host platform's data entity: a row of an entity of the schema (or a plain query
// row without one). References read back as the referenced object, entries as row collections,
// dotted names follow references and entries.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import stub.host.EntityType;
import stub.host.Store;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> changed = new HashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A plain row, as queries return it: any property name may be set and read. */
    public DynamicObject() {
        this(null);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && (type == null ? !values.containsKey(name) : true)) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (type != null && "id".equals(name)) {
            return getPkValue();
        }
        if (type == null || "id".equals(name) || "seq".equals(name)) {
            return values.get(name);
        }
        EntityType.Prop prop = prop(name);
        if (prop == null) {
            return refId(name.substring(0, name.length() - 3));
        }
        Object value = values.get(name);
        switch (prop.kind) {
            case "ref":
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                DynamicObject target = Store.load(prop.refEntity, value);
                if (target != null) {
                    // a missing target reads as null and keeps the saved id
                    values.put(name, target);
                }
                return target;
            case "mulref":
                if (!(value instanceof DynamicObjectCollection)) {
                    DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                            new DynamicObjectType(EntityType.mulRowType(prop.refEntity)));
                    if (value instanceof Collection) {
                        for (Object id : (Collection<?>) value) {
                            rows.addNew().set("fbasedataid", id);
                        }
                    }
                    values.put(name, rows);
                    value = rows;
                }
                return value;
            case "locale":
                if (value instanceof String) {
                    value = new OrmLocaleValue((String) value);
                    values.put(name, value);
                }
                return value;
            case "entry":
                if (value == null) {
                    value = new DynamicObjectCollection(new DynamicObjectType(prop.entryType));
                    values.put(name, value);
                }
                return value;
            default:
                return values.containsKey(name) ? value : EntityType.defaultValue(prop);
        }
    }

    public void set(String name, Object value) {
        if (type != null && !"id".equals(name) && !"seq".equals(name)) {
            EntityType.Prop prop = prop(name);
            if (prop == null) {
                if (name.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
                    set(name.substring(0, name.length() - 3), value);
                    return;
                }
                throw new IllegalArgumentException(type.getName() + " has no property " + name);
            }
            value = convert(prop, value);
        }
        values.put(name, value);
        changed.add(name);
    }

    private EntityType.Prop prop(String name) {
        EntityType.Prop prop = type.getSchema().prop(name);
        if (prop == null && !(name.endsWith("_id") && isRef(name.substring(0, name.length() - 3)))) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return prop;
    }

    private boolean isRef(String name) {
        EntityType.Prop prop = type.getSchema().prop(name);
        return prop != null && "ref".equals(prop.kind);
    }

    private Object refId(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : value;
    }

    private Object convert(EntityType.Prop prop, Object value) {
        if (value == null) {
            return null;
        }
        switch (prop.kind) {
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case "bool":
                return EntityType.bool(value);
            case "text":
                return value.toString();
            case "locale":
                OrmLocaleValue locale = value instanceof OrmLocaleValue ? new OrmLocaleValue(((OrmLocaleValue) value).getItems())
                        : values.get(prop.name) instanceof OrmLocaleValue
                        ? new OrmLocaleValue(((OrmLocaleValue) values.get(prop.name)).getItems()) : new OrmLocaleValue();
                if (!(value instanceof OrmLocaleValue)) {
                    locale.setLocaleValue(value.toString());
                }
                return locale;
            case "ref":
                return value instanceof Number && ((Number) value).longValue() == 0L ? null : value;
            case "mulref":
                // a collection of the referenced objects themselves (not of fbasedataid rows) is read as their ids
                if (value instanceof MulBasedataDynamicObjectCollection || value instanceof DynamicObjectCollection
                        && !((DynamicObjectCollection) value).isEmpty()
                        && ((DynamicObjectCollection) value).get(0).containsProperty("fbasedataid")) {
                    return value;
                }
                java.util.List<Object> ids = new java.util.ArrayList<>();
                for (Object o : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value) {
                    ids.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
                }
                return ids;
            case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(prop.entryType));
                for (Object row : (Collection<?>) value) {
                    rows.add((DynamicObject) row);
                }
                return rows;
            default:
                return value;
        }
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return "".equals(value) ? null : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && EntityType.bool(value);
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

    public boolean containsProperty(String name) {
        return type == null ? values.containsKey(name) : type.getSchema().prop(name) != null;
    }

    /** For the stand-in's store: the values as set, references as set (object or id). */
    public Map<String, Object> rawValues() {
        return values;
    }

    /** For the stand-in's store: the properties set since the object was loaded or saved. */
    public Set<String> changedProperties() {
        return changed;
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.getName()) + values.keySet();
    }
}

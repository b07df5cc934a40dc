// Stand-in for the host platform's entity metadata: one entity (or entry) and its properties.
package stub.host;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EntityType {

    /** Property kinds: text, int, long, decimal, bool, date, locale, ref, mulref, entry. */
    public static final class Prop {
        public final String name;
        public final String kind;
        public final String refEntity;
        public final EntityType entryType;
        public final Map<String, String> items;

        Prop(String name, String kind, String refEntity, EntityType entryType, Map<String, String> items) {
            this.name = name;
            this.kind = kind;
            this.refEntity = refEntity;
            this.entryType = entryType;
            this.items = items;
        }
    }

    public final String name;
    public final boolean entry;
    public final Map<String, Prop> props = new LinkedHashMap<>();

    EntityType(String name, JSONObject json, boolean entry) {
        this.name = name;
        this.entry = entry;
        for (String key : json.keySet()) {
            Object def = json.get(key);
            if (def instanceof JSONObject) {
                JSONObject obj = (JSONObject) def;
                if (obj.containsKey("combo")) {
                    Map<String, String> items = new LinkedHashMap<>();
                    JSONObject combo = obj.getJSONObject("combo");
                    combo.keySet().forEach(k -> items.put(k, combo.getString(k)));
                    props.put(key, new Prop(key, "text", null, null, items));
                } else {
                    props.put(key, new Prop(key, "entry", null, new EntityType(key, obj, true), null));
                }
            } else {
                String text = def.toString();
                int colon = text.indexOf(':');
                String kind = colon < 0 ? text : text.substring(0, colon);
                props.put(key, new Prop(key, kind, colon < 0 ? null : text.substring(colon + 1), null, null));
            }
        }
    }

    private static final Map<String, EntityType> MUL_ROWS = new java.util.concurrent.ConcurrentHashMap<>();

    /** The row type of a multi-reference: each row carries the referenced object in fbasedataid. */
    public static EntityType mulRowType(String refEntity) {
        return MUL_ROWS.computeIfAbsent(refEntity, e -> {
            JSONObject json = new JSONObject();
            json.put("fbasedataid", "ref:" + e);
            return new EntityType(e, json, true);
        });
    }

    public Prop prop(String name) {
        return props.get(name);
    }

    /** The entry property whose rows hold the given property, or null when no entry holds it. */
    public Prop entryHolding(String name) {
        for (Prop prop : props.values()) {
            if ("entry".equals(prop.kind) && prop.entryType.prop(name) != null) {
                return prop;
            }
        }
        return null;
    }

    /** A bool property's reading of a (non-null) value: a Boolean as it is, else true for "1" and "true". */
    public static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equals(value.toString());
    }

    /** The value a property reads before anything was set. */
    public static Object defaultValue(Prop prop) {
        switch (prop.kind) {
            case "text":
                return "";
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return java.math.BigDecimal.ZERO;
            case "bool":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}

// Stand-in for the host platform's query engine: evaluates QFilter over stored rows, selects
// fields as plain rows and sorts, as the query and load helpers need.
package stub.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from the in-memory store instead of a database: find loads every stored object
 * of an entity, keeps those that all filters match, sorts them and cuts the list to top, and
 * select flattens objects into plain rows of the named fields. Both rely on resolve to turn a
 * dotted path into every value it reaches and on compare to match values. A comparison that
 * involves null gives MIN_VALUE, so every ordering operator is false for it.
 */
public final class Rows {

    private Rows() {
    }

    /** The stored objects of an entity that every filter matches, sorted, at most top (top < 0: all). */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : Store.loadAll(entity)) {
            if (matchesAll(obj, filters)) {
                found.add(obj);
            }
        }
        sort(found, orderBy);
        return top >= 0 && found.size() > top ? new ArrayList<>(found.subList(0, top)) : found;
    }

    public static boolean matchesAll(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(obj, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject obj, QFilter filter) {
        boolean result = test(resolve(obj, filter.getProperty()), filter.getCP(), filter.getValue());
        for (Object[] nest : filter.getNests()) {
            boolean next = matches(obj, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Every value a (dotted) property path reaches: references by id, entries row by row. */
    public static List<Object> resolve(DynamicObject obj, String path) {
        if (obj == null) {
            return Collections.singletonList(null);
        }
        if (obj.getDataEntityType() == null) {
            return Collections.singletonList(obj.rawValues().get(path));
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        EntityType.Prop prop = obj.getDataEntityType().getSchema().prop(head);
        if (prop == null || "id".equals(head)) {
            return Collections.singletonList(obj.get(head));
        }
        if (rest == null && "ref".equals(prop.kind)) {
            // the stored id, as a database column holds it, whether or not its row still exists
            Object raw = obj.rawValues().get(head);
            return Collections.singletonList(raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue()
                    : Store.isEmptyId(raw) ? null : raw);
        }
        Object value = obj.get(head);
        if (rest == null) {
            if (value instanceof DynamicObject) {
                return Collections.singletonList(((DynamicObject) value).getPkValue());
            }
            if (value instanceof DynamicObjectCollection) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    ids.add("mulref".equals(prop.kind) ? row.rawValues().get("fbasedataid") instanceof DynamicObject
                            ? ((DynamicObject) row.rawValues().get("fbasedataid")).getPkValue()
                            : row.rawValues().get("fbasedataid") : row.getPkValue());
                }
                return ids;
            }
            return Collections.singletonList(value);
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                boolean viaBase = "mulref".equals(prop.kind) && !rest.startsWith("fbasedataid");
                all.addAll(resolve(viaBase ? row.getDynamicObject("fbasedataid") : row, rest));
            }
            return all;
        }
        return resolve(value instanceof DynamicObject ? (DynamicObject) value : null, rest);
    }

    private static boolean test(List<Object> values, String cp, Object target) {
        String op = cp.trim().toLowerCase();
        switch (op) {
            // null, "" and 0 are empty (as an unset id is); "is not null" is the opposite per value
            case "is null":
                return values.stream().anyMatch(Store::isEmptyId);
            case "is not null":
                return values.stream().anyMatch(v -> !Store.isEmptyId(v));
            case "!=":
            case "<>":
                return values.stream().noneMatch(v -> compare(v, target) == 0);
            case "not in":
                return values.stream().noneMatch(v -> items(target).stream().anyMatch(t -> compare(v, t) == 0));
            case "in":
                return values.stream().anyMatch(v -> items(target).stream().anyMatch(t -> compare(v, t) == 0));
            case "like":
                String regex = "\\Q" + String.valueOf(target).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
                return values.stream().anyMatch(v -> v != null && v.toString().matches(regex));
            default:
                return values.stream().anyMatch(v -> {
                    int c = compare(v, target);
                    switch (op) {
                        case "=":
                            return c == 0;
                        case ">":
                            return c != Integer.MIN_VALUE && c > 0;
                        case "<":
                            return c != Integer.MIN_VALUE && c < 0;
                        case ">=":
                            return c != Integer.MIN_VALUE && c >= 0;
                        case "<=":
                            return c != Integer.MIN_VALUE && c <= 0;
                        default:
                            throw new IllegalArgumentException("operator not supported: " + cp);
                    }
                });
        }
    }

    private static Collection<?> items(Object target) {
        if (target instanceof Collection) {
            return (Collection<?>) target;
        }
        if (target instanceof Object[]) {
            return Arrays.asList((Object[]) target);
        }
        if (target instanceof long[]) {
            return Arrays.stream((long[]) target).boxed().toList();
        }
        return Collections.singletonList(target);
    }

    /** Compares as numbers when both sides are numeric, as dates, else as text; MIN_VALUE: not comparable. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : Integer.MIN_VALUE;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return EntityType.bool(a) == EntityType.bool(b) ? 0 : 1;
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (p, q) -> {
                Object a = first(p, words[0]);
                Object b = first(q, words[0]);
                if (a == null || b == null) {
                    return a == b ? 0 : a == null ? -1 : 1;
                }
                int c = compare(a, b);
                return c == Integer.MIN_VALUE ? 0 : c;
            };
            one = desc ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    /** The object as if its entry held only the given row. */
    private static DynamicObject pinned(DynamicObject obj, String entry, DynamicObject entryRow) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        copy.rawValues().putAll(obj.rawValues());
        copy.rawValues().put(entry, new DynamicObjectCollection(
                obj.getDynamicObjectCollection(entry).getDynamicObjectType(), List.of(entryRow)));
        return copy;
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> values = resolve(obj, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Plain rows of the selected fields ("a, b.c as d, ref_id"), one per entry row when an entry
     * field is selected, keeping only the entry rows that the filters match (as the query joins entry rows).
     */
    public static DynamicObjectCollection select(List<DynamicObject> objects, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        List<String[]> columns = new ArrayList<>();
        String entry = null;
        for (String field : fields.split(",")) {
            String[] words = field.trim().split("\\s+(?i:as)\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            columns.add(new String[] {words[0].trim(), words.length > 1 ? words[1].trim() : words[0].trim()});
        }
        for (DynamicObject obj : objects) {
            if (entry == null) {
                for (String[] column : columns) {
                    int dot = column[0].indexOf('.');
                    EntityType.Prop prop = dot < 0 ? null : obj.getDataEntityType().getSchema().prop(column[0].substring(0, dot));
                    if (prop != null && "entry".equals(prop.kind)) {
                        entry = prop.name;
                    }
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                if (entryRow != null && filters != null && !matchesAll(pinned(obj, entry, entryRow), filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject();
                for (String[] column : columns) {
                    String path = column[0];
                    DynamicObject from = obj;
                    if (entryRow != null && path.startsWith(entry + ".")) {
                        from = entryRow;
                        path = path.substring(entry.length() + 1);
                    }
                    if (path.endsWith("_id") && from.getDataEntityType().getSchema().prop(path) == null) {
                        path = path.substring(0, path.length() - 3);
                    }
                    row.rawValues().put(column[1], first(from, path));
                }
                result.add(row);
            }
        }
        return result;
    }
}

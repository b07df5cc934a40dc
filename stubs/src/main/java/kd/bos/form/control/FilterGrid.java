// Stand-in for the host platform's filter grid: its columns are taken from the schema of the entity
// set on it (header fields, entry fields with their entry, references as .number and .name, combo
// items), and it keeps the condition the user enters (SetValue, getFilterGridState) and the F7
// listeners that the host driver fires.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import stub.host.EntityType;
import stub.host.Schema;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns;
    private final FilterGridState filterGridState = new FilterGridState();
    private final List<kd.bos.form.field.events.BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<kd.bos.form.field.events.BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        this.filterColumns = null;
    }

    /**
     * Columns are built lazily from stub.host.Schema rather than the platform's entity metadata,
     * and are rebuilt after setEntityNumber clears them. The caption of each column is its field
     * name.
     */
    public List<Map<String, Object>> getFilterColumns() {
        if (filterColumns == null) {
            filterColumns = new ArrayList<>();
            if (entityNumber != null) {
                addColumns(Schema.entity(entityNumber), null);
            }
        }
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void SetValue(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition;
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    private void addColumns(EntityType type, String entry) {
        for (EntityType.Prop prop : type.props.values()) {
            if ("entry".equals(prop.kind)) {
                addColumns(prop.entryType, prop.name);
            } else if ("ref".equals(prop.kind)) {
                addColumn(prop.name + ".number", "basedata", prop, type, entry);
                addColumn(prop.name + ".name", "basedata", prop, type, entry);
            } else if (!"mulref".equals(prop.kind)) {
                String group = prop.items != null ? "enum"
                        : "decimal".equals(prop.kind) || "int".equals(prop.kind) || "long".equals(prop.kind) ? "number"
                        : "date".equals(prop.kind) || "bool".equals(prop.kind) ? prop.kind : "text";
                addColumn(prop.name, group, prop, type, entry);
            }
        }
    }

    private void addColumn(String fieldName, String group, EntityType.Prop prop, EntityType type, String entry) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", fieldName);
        column.put("type", group);
        column.put("fieldType", prop.kind);
        column.put("compareGroupID", group);
        column.put("compareTypes", compareTypes(group));
        column.put("entityId", type.name);
        if (entry != null) {
            column.put("entryEntity", entry);
        }
        if (prop.items != null) {
            List<Map<String, Object>> items = new ArrayList<>();
            prop.items.forEach((value, caption) -> items.add(new LinkedHashMap<>(Map.of("value", value, "caption", caption))));
            column.put("items", items);
        }
        filterColumns.add(column);
    }

    private static List<String> compareTypes(String group) {
        switch (group) {
            case "number":
            case "date":
                return List.of("=", "!=", ">", ">=", "<", "<=");
            case "enum":
            case "bool":
                return List.of("=", "!=", "in", "not in");
            default:
                return List.of("=", "!=", "like", "in", "is null", "is not null");
        }
    }

    /** What the user has entered in the grid. */
    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}

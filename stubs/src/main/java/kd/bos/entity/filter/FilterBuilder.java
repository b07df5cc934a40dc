// Stand-in for the host platform's filter builder: builds the QFilter of a filter condition on the
// entity, refusing a field that the entity (or one of its entries) does not have.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import stub.host.EntityType;

public class FilterBuilder {
    private final DynamicObjectType entityType;
    private final FilterCondition condition;

    public FilterBuilder(DynamicObjectType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        QFilter filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter next = new QFilter(path(row.getFieldName()), row.getCompareType(), row.getValue());
            if (filter == null) {
                filter = next;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                filter.or(next);
            } else {
                filter.and(next);
            }
        }
    }

    private String path(String fieldName) {
        EntityType schema = entityType.getSchema();
        String head = fieldName.split("\\.")[0];
        if (schema.prop(head) != null || "id".equals(head)) {
            return fieldName;
        }
        for (EntityType.Prop prop : schema.props.values()) {
            if ("entry".equals(prop.kind) && prop.entryType.prop(head) != null) {
                return prop.name + "." + fieldName;
            }
        }
        throw new KDBizException(entityType.getName() + " has no field " + fieldName);
    }
}

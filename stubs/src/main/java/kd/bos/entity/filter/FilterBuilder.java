// Stand-in for the host platform's filter builder: buildFilter checks every field of a filter
// condition, refusing one that the entity (or one of its entries) does not have.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import stub.host.EntityType;

public class FilterBuilder {
    private final DynamicObjectType entityType;
    private final FilterCondition condition;

    public FilterBuilder(DynamicObjectType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        EntityType schema = entityType.getSchema();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String head = row.getFieldName().split("\\.")[0];
            if (schema.prop(head) == null && !"id".equals(head) && schema.entryHolding(head) == null) {
                throw new KDBizException(entityType.getName() + " has no field " + row.getFieldName());
            }
        }
    }
}

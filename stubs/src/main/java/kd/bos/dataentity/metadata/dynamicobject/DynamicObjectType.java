// Stand-in for the host platform's entity type: names an entity (or entry) of the schema.
package kd.bos.dataentity.metadata.dynamicobject;

import stub.host.EntityType;

public class DynamicObjectType {

    private final EntityType entityType;

    public DynamicObjectType(EntityType entityType) {
        this.entityType = entityType;
    }

    public String getName() {
        return entityType.name;
    }

    public EntityType getSchema() {
        return entityType;
    }
}

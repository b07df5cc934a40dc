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

    /** The names of the entity's entries. */
    public java.util.Set<String> getEntryNames() {
        java.util.Set<String> names = new java.util.HashSet<>();
        entityType.props.values().stream().filter(p -> "entry".equals(p.kind)).forEach(p -> names.add(p.name));
        return names;
    }

    /** The entity's properties (named as the schema names them). */
    public java.util.List<kd.bos.entity.property.IDataEntityProperty> getProperties() {
        java.util.List<kd.bos.entity.property.IDataEntityProperty> list = new java.util.ArrayList<>();
        entityType.props.keySet().forEach(name -> list.add(() -> name));
        return list;
    }
}

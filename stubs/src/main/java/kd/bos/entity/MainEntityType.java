// Stand-in for the host platform's main entity type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import stub.host.EntityType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(EntityType entityType) {
        super(entityType);
    }
}

// Stand-in for the host platform's metadata cache, answered from the schema.
package kd.bos.entity;

import stub.host.Schema;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(Schema.entity(entityName));
    }
}

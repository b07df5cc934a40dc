// Stand-in for the host platform's value of a multi-basedata property: rows carrying the referenced
// object in fbasedataid.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType) {
        super(rowType);
    }
}

// Stand-in for the host platform's collection of data entities (entry rows, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Collection<DynamicObject> rows) {
        this(rowType);
        addAll(rows);
    }

    public int getRowCount() {
        return size();
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Adds a new empty row of this collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}

// Stand-in for the host platform's collection of data entities (entry rows, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;
    private final DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent, Collection<DynamicObject> rows) {
        this(rowType, parent);
        addAll(rows);
    }

    public int getRowCount() {
        return size();
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Adds a new empty row of this collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.setParent(parent);
        add(row);
        return row;
    }
}

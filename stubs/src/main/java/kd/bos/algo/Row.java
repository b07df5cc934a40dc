// Stand-in for the host platform's data set row.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String field) {
        return values.get(field) == null ? null : values.getLong(field);
    }
}

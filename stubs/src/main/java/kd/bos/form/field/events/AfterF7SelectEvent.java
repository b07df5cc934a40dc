// Stand-in for the host platform's event after an F7 selection: the chosen rows.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection rows;
    private final List<Object> inputValues = new ArrayList<>();

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.rows = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }

    public ListSelectedRow getListSelectedRow() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<Object> getInputValues() {
        return inputValues;
    }
}

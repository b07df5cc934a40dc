// Stand-in for the host platform's bill list control: the rows the user selected in the list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = list().getCurrentSelectedRowInfo();
        return rows.isEmpty() ? null : rows.get(0);
    }
}

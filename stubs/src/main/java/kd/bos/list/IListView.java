// Stand-in for the host platform's list view: the selected rows and the list's filter.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentSelectedRowInfo();

    void refresh();

    void clearSelection();

    String getBillFormId();
}

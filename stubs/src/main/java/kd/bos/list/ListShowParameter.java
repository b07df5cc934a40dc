// Stand-in for the host platform's list show parameter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private Object[] selectedRows;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /** The rows selected when the list opens. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    private String billFormId;
    private boolean multiSelect = true;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}

// Stand-in for the host platform's form data model: a DynamicObject of the form's entity; setValue
// fires propertyChanged on the form's plug-ins when the value changes, as the host does.
package stub.host;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {

    private final FormView view;
    private DynamicObject data;
    private boolean dataChanged;

    FormModel(FormView view) {
        this.view = view;
    }

    void setData(DynamicObject data) {
        this.data = data;
    }

    /**
     * An entry field read without a row index goes straight to the header object here; it does not
     * go to the entry's current row as setValue(key, value) does.
     */
    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return row(key, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        if (data.getDataEntityType() != null && data.getDataEntityType().getSchema().prop(key) == null
                && !"id".equals(key) && !key.endsWith("_id")) {
            setValue(key, value, currentRow(key));
            return;
        }
        Object old = data.get(key);
        data.set(key, value);
        changed(key, data, -1, old);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject row = row(key, rowIndex);
        Object old = row.get(key);
        row.set(key, value);
        changed(key, row, rowIndex, old);
    }

    private void changed(String key, DynamicObject owner, int rowIndex, Object old) {
        Object now = owner.get(key);
        if (Rows.compare(old, now) == 0 || Objects.equals(old, now)) {
            return;
        }
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key,
                new ChangeData[] {new ChangeData(rowIndex, old, now)});
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.propertyChanged(args);
        }
    }

    /** An entry field set without a row goes to the entry's current row: the grid's first selected row, or 0. */
    private int currentRow(String key) {
        EntityType.Prop entry = data.getDataEntityType().getSchema().entryHolding(key);
        if (entry == null) {
            throw new IllegalArgumentException(data.getDataEntityType().getName() + " has no property " + key);
        }
        kd.bos.form.control.Control grid = view.getControl(entry.name);
        if (grid instanceof kd.bos.form.control.EntryGrid && ((kd.bos.form.control.EntryGrid) grid).getSelectRows().length > 0) {
            return ((kd.bos.form.control.EntryGrid) grid).getSelectRows()[0];
        }
        return 0;
    }

    /** The entry row that holds the given property. */
    private DynamicObject row(String key, int rowIndex) {
        EntityType.Prop entry = data.getDataEntityType().getSchema().entryHolding(key);
        if (entry == null) {
            throw new IllegalArgumentException("no entry holds " + key);
        }
        return data.getDynamicObjectCollection(entry.name).get(rowIndex);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    /**
     * Only appends an empty row and returns its index; no add-row events reach the plug-ins,
     * whereas the host's createNewEntryRow raises its before- and after-add-row events.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}

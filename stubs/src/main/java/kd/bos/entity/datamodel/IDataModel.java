// Stand-in for the host platform's form data model; stub.host.FormModel holds it in a DynamicObject
// of the form's entity and fires propertyChanged on the form's plug-ins.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int createNewEntryRow(String entryKey);

    int getEntryRowCount(String entryKey);

    void setDataChanged(boolean changed);

    boolean getDataChanged();
}

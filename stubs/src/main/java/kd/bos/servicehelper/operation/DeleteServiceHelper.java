// Stand-in for the host platform's delete service over the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import stub.host.Rows;
import stub.host.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Rows.find(entityName, filters, null, -1)) {
            count += Store.delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        if (type.getSchema().entry) {
            Store.deleteEntryRows(type.getName(), pks);
            return;
        }
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}

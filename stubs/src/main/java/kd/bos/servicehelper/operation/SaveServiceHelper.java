// Stand-in for the host platform's save service: save writes the whole object (a new id when it has
// none), update writes only the properties that were set on the given object.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import stub.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.save(obj);
        }
        return objects;
    }

    public static void update(DynamicObject obj) {
        Store.update(obj);
    }

    public static void update(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.update(obj);
        }
    }
}

// Stand-in for the host platform's business data service: full objects from the in-memory store
// (the field list is not used to trim them).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import stub.host.Rows;
import stub.host.Schema;
import stub.host.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(Schema.entity(entityName)));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Rows.find(entityName, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Unlike the platform's cached read, this stub has no cache: each call reads the store through
     * loadSingle, so a change saved a moment before is always seen.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /**
     * Likewise, this stub has no cache: the filters go straight to the store and the first match
     * comes back, as in loadSingle.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return Rows.find(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    /** One page of the matching objects: at most limit, from index start. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int start, int limit) {
        List<DynamicObject> found = Rows.find(entityName, filters, orderBy, -1);
        return found.subList(Math.min(start, found.size()), Math.min(start + limit, found.size()))
                .toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(type.getName(), pk);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }
}

/*
 * Thin wrappers over the platform save service that accept an array, a list or a single object.
 * Every save overload ends in the same array-based save and returns its result array, or only its
 * first element in the single-object case.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存服务
 */
public class ImcSaveServiceHelper {

    /**
     * 批量保存
     */
    public static Object[] save(DynamicObject[] dynamicObjects) {
        return SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * 批量保存，返回保存后的对象
     */
    public static Object[] save(List<DynamicObject> objects) {
        // The list is copied into a new array before saving; an empty list gives a save call with
        // an empty array.
        return SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * 只更新对象上已赋值的属性
     */
    public static void update(DynamicObject dynamicObject) {
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * 保存单个对象，返回保存后的对象
     */
    public static Object save(DynamicObject dynamicObject) {
        // Wraps the object in a one-element array and returns element 0 of the service's result.
        return SaveServiceHelper.save(new DynamicObject[] {dynamicObject})[0];
    }

    /**
     * 只更新对象上已赋值的属性
     */
    public static void update(DynamicObject[] objects) {
        SaveServiceHelper.update(objects);
    }
}

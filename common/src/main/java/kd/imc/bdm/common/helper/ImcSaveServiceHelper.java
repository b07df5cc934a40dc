package kd.imc.bdm.common.helper;

/**
 * 保存服务
 */
public class ImcSaveServiceHelper {

    /**
     * 批量保存
     */
    public static Object[] save(kd.bos.dataentity.entity.DynamicObject[] dynamicObjects) {
        return kd.bos.servicehelper.operation.SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * 批量保存，返回保存后的对象
     */
    public static Object[] save(java.util.List<kd.bos.dataentity.entity.DynamicObject> objects) {
        return kd.bos.servicehelper.operation.SaveServiceHelper.save(
                objects.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    /**
     * 只更新对象上已赋值的属性
     */
    public static void update(kd.bos.dataentity.entity.DynamicObject dynamicObject) {
        kd.bos.servicehelper.operation.SaveServiceHelper.update(dynamicObject);
    }

    /**
     * 保存单个对象，返回保存后的对象
     */
    public static Object save(kd.bos.dataentity.entity.DynamicObject dynamicObject) {
        return kd.bos.servicehelper.operation.SaveServiceHelper.save(
                new kd.bos.dataentity.entity.DynamicObject[] {dynamicObject})[0];
    }

    /**
     * 只更新对象上已赋值的属性
     */
    public static void update(kd.bos.dataentity.entity.DynamicObject[] objects) {
        kd.bos.servicehelper.operation.SaveServiceHelper.update(objects);
    }
}

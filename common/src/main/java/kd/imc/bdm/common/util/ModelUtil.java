/*
 * Copies values by matching property names between a form's data model and a standalone entity
 * object, in either direction. Only names present on both sides are copied. Values that are
 * DynamicObjectCollections, such as entries and multi-select references, are skipped, so entry
 * rows have to be copied separately.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IDataEntityProperty;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表单模型与实体对象之间按同名字段赋值（分录、多选基础资料除外）
 */
public class ModelUtil {

    private ModelUtil() {
    }

    /**
     * 实体对象的值写入表单模型中的同名字段
     */
    public static void setModelValueFromDynamicObject(DynamicObject dynamicObject, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        // The loop walks the form model's properties, so fields that exist only on the object are
        // ignored, and each value is written through model.setValue.
        for (IDataEntityProperty property : model.getDataEntity().getDataEntityType().getProperties()) {
            String name = property.getName();
            if (dynamicObject.containsProperty(name) && !(dynamicObject.get(name) instanceof DynamicObjectCollection)) {
                model.setValue(name, dynamicObject.get(name));
            }
        }
    }

    /**
     * 新建实体对象，取表单模型中的同名字段值
     */
    public static DynamicObject getModelValue2DynamicObject(String entityName, AbstractFormPlugin plugin) {
        // The new object is filled from the model and returned unsaved.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        getModelValue2DynamicObject(dynamicObject, plugin);
        return dynamicObject;
    }

    /**
     * 表单模型中的同名字段值写入实体对象
     */
    public static void getModelValue2DynamicObject(DynamicObject dynamicObject, AbstractFormPlugin plugin) {
        DynamicObject data = plugin.getModel().getDataEntity();
        // Iteration runs over the target object's properties, the reverse of the method above, and
        // each value is set exactly as the model's data entity holds it.
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (data.containsProperty(name) && !(data.get(name) instanceof DynamicObjectCollection)) {
                dynamicObject.set(name, data.get(name));
            }
        }
    }
}

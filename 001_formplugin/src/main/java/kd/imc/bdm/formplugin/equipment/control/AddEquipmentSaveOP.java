/*
 * Save-operation plugin that registers one validator over the entities being saved. For each
 * entity it checks the equipment number format by type, skipping the check for types "3" and "5",
 * then loads every stored bdm_tax_equipment record with the same number and reports at most one
 * conflict. Types "8" and "4" may share a number with records of the same epinfo number if
 * terminalno or fjh respectively differs; every other type needs a unique number. Errors are
 * attached per entity, so one entity's failure does not stop the checking of the others.
 */
package kd.imc.bdm.formplugin.equipment.control;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 保存增加税控组件时的校验
 *
 */
public class AddEquipmentSaveOP extends AbstractOperationServicePlugIn {

    /**
     * Allowed number lengths for types that get no stricter rule below.
     */
    private static final ImmutableSet<Integer> DEV_NO_LENGTHS =ImmutableSet.of(12,14,16);


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    String equipmentType=dynamicObject.getString("equipmenttype");
                    String devNo=dynamicObject.getString("equipmentno");
                    // Type "2" needs 14 characters starting with "44", type "1" 14 characters
                    // starting with "33", any other checked type a length of 12, 14 or 16. For
                    // example a type "1" number of 13 characters fails, and a 16-character number
                    // of another checked type passes.
                    if(!"3".equals(equipmentType)&&!"5".equals(equipmentType)){
                        if("2".equals(equipmentType)&&(devNo.length()!=14||!devNo.startsWith("44"))) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("设备编号填写错误，金税盘长度为14位且以44开头",
                                    "AddEquipmentSaveOP_0", "imc-bdm-formplugin", new Object[0]));
                            // continue skips the duplicate lookup, so the entity gets only the
                            // format error.
                            continue;
                        } else if("1".equals(equipmentType)&&(devNo.length()!=14||!devNo.startsWith("33"))){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("设备编号填写错误，税控盘长度为14位且以33开头",
                                    "AddEquipmentSaveOP_0", "imc-bdm-formplugin", new Object[0]));
                            continue;
                        }else if(!DEV_NO_LENGTHS.contains(devNo.length())){
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("设备编号长度不符（设备编号长度限制为12，14，16位）",
                                    "AddEquipmentSaveOP_0","imc-bdm-formplugin",new Object[0]));
                            continue;
                        }
                    }
                    // Read before the loop; for types "8" and "4" its number is compared with each
                    // matching record's epinfo.number.
                    DynamicObject epInfo=dynamicObject.getDynamicObject("epinfo");
                    // Loads all properties of every stored record with the same equipmentno, which
                    // can include the record being edited.
                    DynamicObject[] equipmentDOs = BusinessDataServiceHelper.load("bdm_tax_equipment",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_tax_equipment"),new QFilter("equipmentno","=",devNo).toArray());
                    // Every other record with this number is compared; the first conflict found is
                    // the entity's one error.
                    for (DynamicObject equipmentDO : equipmentDOs) {
                        // A match that is this same record (re-saving an edit) means no conflict.
                        if(Objects.equal(dynamicObject.getPkValue(), equipmentDO.getPkValue())){
                            continue;
                        }
                        // For types other than "8" and "4" any other record with this number is a
                        // conflict.
                        if(!"8".equals(equipmentType)&&!"4".equals(equipmentType)){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format("设备编号%s已存在",devNo),
                                    "AddEquipmentSaveOP_0", "imc-bdm-formplugin", new Object[0]));
                            break;
                        } else if(!equipmentDO.getString("epinfo.number").equals(epInfo.getString("number"))){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format("设备编号%s已被其他税号使用",devNo),
                                    "AddEquipmentSaveOP_0", "imc-bdm-formplugin", new Object[0]));
                            break;
                        }else if("8".equals(equipmentType) && dynamicObject.getString("terminalno").equals(equipmentDO.getString("terminalno"))){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format("终端编号%s已存在",dynamicObject.getString("terminalno")),
                                    "AddEquipmentSaveOP_0", "imc-bdm-formplugin", new Object[0]));
                            break;
                        }else if("4".equals(equipmentType) && dynamicObject.getString("fjh").equals(equipmentDO.getString("fjh"))){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format("分机号%s已存在",dynamicObject.getString("fjh")),
                                    "AddEquipmentSaveOP_0", "imc-bdm-formplugin", new Object[0]));
                            break;
                        }
                    }

                }
            }
        });
    }
}

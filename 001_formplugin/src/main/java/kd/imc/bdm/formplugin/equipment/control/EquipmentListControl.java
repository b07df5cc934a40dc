/*
 * Sets an equipment record's authorization status after an activation request and saves it in one
 * update: "2" when EquipmentType.isLyServer accepts its equipment type, otherwise "1".
 */
package kd.imc.bdm.formplugin.equipment.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

public class EquipmentListControl {

    /**
     * 设备激活请求成功后更新授权状态：LY服务器托管激活需等待结果，置为激活中（2），
     * 由列表刷新时查询其激活状态；其余设备置为已激活（1）
     */
    public void activeEquipment(DynamicObject equipmentDO) {
        equipmentDO.set("authstatus", EquipmentType.isLyServer(equipmentDO.getString("equipmenttype")) ? "2" : "1");
        ImcSaveServiceHelper.update(new DynamicObject[] {equipmentDO});
    }
}

package kd.imc.bdm.common.util;

/**
 * 税控设备工具
 */
public class EquipmentUtil {

    /**
     * 税号下设备编号对应的设备，没有时为 null
     */
    public static kd.bos.dataentity.entity.DynamicObject getEquipmentDynamicObjectByDevNo(String devNo, String taxNo) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("equipmentno", "=", devNo)
                .and("epinfo.number", "=", taxNo);
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "id,equipmentno",
                filter.toArray());
    }

    /**
     * 组织所属企业的全部设备
     */
    public static kd.bos.dataentity.entity.DynamicObject[] getEquipmentDynamicObjectsByOrg(
            kd.bos.dataentity.entity.DynamicObject org) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("epinfo", "=",
                DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")));
        return kd.bos.servicehelper.BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno,authstatus",
                filter.toArray());
    }

    /**
     * 设备编号与税号对应的设备（百望服务器一个设备编号下可有多个终端，每个终端一条）
     */
    public static kd.bos.dataentity.entity.DynamicObject[] getEquipmentListByDevNo(String devNo, String taxNo) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("equipmentno", "=", devNo)
                .and("epinfo.number", "=", taxNo);
        return kd.bos.servicehelper.BusinessDataServiceHelper.load("bdm_tax_equipment",
                "equipmentno,equipmenttype,terminalno", filter.toArray());
    }

    /**
     * 组织所属企业的设备编号绑定到下拉框，并选中组织的默认设备
     * @param filter 附加的设备过滤条件，可为空
     */
    public static void bindDevNoByOrg(kd.bos.form.plugin.AbstractFormPlugin plugin, String key, Long orgId,
            kd.bos.orm.query.QFilter filter) {
        kd.bos.dataentity.entity.DynamicObject org = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        kd.bos.orm.query.QFilter devFilter = new kd.bos.orm.query.QFilter("epinfo", "=",
                DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")));
        if (filter != null) {
            devFilter.and(filter);
        }
        java.util.Map<String, String> devNos = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject equipment : kd.bos.servicehelper.BusinessDataServiceHelper.load(
                "bdm_tax_equipment", "equipmentno", devFilter.toArray(), "equipmentno")) {
            devNos.put(equipment.getString("equipmentno"), equipment.getString("equipmentno"));
        }
        ViewUtil.setDropDownViewData(plugin, key, devNos);
        String defaultDev = org.getString("defaultdev");
        plugin.getModel().setValue(key, devNos.containsKey(defaultDev) ? defaultDev : null);
    }

    /**
     * 组织编辑页的默认终端：默认设备为百望服务器（类型 8）时显示其终端下拉框，否则隐藏并清空
     * @param isInit 初始化时选中组织保存的默认终端，切换设备时清空
     */
    public static void showOrgEditTerminalNo(kd.bos.form.plugin.AbstractFormPlugin plugin, String devNo, String taxNo,
            String terminalKey, kd.bos.dataentity.entity.DynamicObject org, boolean isInit) {
        kd.bos.dataentity.entity.DynamicObject[] equipments = kd.bos.dataentity.utils.StringUtils.isEmpty(devNo)
                ? new kd.bos.dataentity.entity.DynamicObject[0] : getEquipmentListByDevNo(devNo, taxNo);
        if (equipments.length == 0 || !"8".equals(equipments[0].getString("equipmenttype"))) {
            plugin.getView().setVisible(Boolean.FALSE, terminalKey);
            plugin.getModel().setValue(terminalKey, null);
            return;
        }
        java.util.Map<String, String> terminals = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject equipment : equipments) {
            terminals.put(equipment.getString("terminalno"), equipment.getString("terminalno"));
        }
        ViewUtil.setDropDownViewData(plugin, terminalKey, terminals);
        plugin.getView().setVisible(Boolean.TRUE, terminalKey);
        plugin.getModel().setValue(terminalKey, isInit ? org.getString("defaultterminal") : null);
    }
}

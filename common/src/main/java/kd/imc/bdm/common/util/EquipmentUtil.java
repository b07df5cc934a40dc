/*
 * Loads tax equipment records from bdm_tax_equipment, either by equipment number plus tax number
 * or by the organisation's enterprise, and fills organisation edit-page dropdowns from them.
 * bindDevNoByOrg lists the enterprise's equipment numbers and selects the organisation's default
 * device. showOrgEditTerminalNo then uses the chosen device's records to decide whether the
 * terminal dropdown is shown and filled. Enterprise matching uses the epinfo key read through
 * DynamicObjectUtil, so an organisation without an enterprise filters on 0.
 */
package kd.imc.bdm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税控设备工具
 */
public class EquipmentUtil {

    /**
     * 税号下设备编号对应的设备，没有时为 null
     */
    public static DynamicObject getEquipmentDynamicObjectByDevNo(String devNo, String taxNo) {
        QFilter filter = new QFilter("equipmentno", "=", devNo).and("epinfo.number", "=", taxNo);
        // Only id and equipmentno are loaded, so other fields of the returned object are not
        // filled.
        return BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "id,equipmentno", filter.toArray());
    }

    /**
     * 组织所属企业的全部设备
     */
    public static DynamicObject[] getEquipmentDynamicObjectsByOrg(DynamicObject org) {
        // The org object must already carry epinfo; only equipmentno and authstatus are loaded for
        // each device.
        QFilter filter = new QFilter("epinfo", "=", DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")));
        return BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno,authstatus", filter.toArray());
    }

    /**
     * 设备编号与税号对应的设备（托管服务器一个设备编号下可有多个终端，每个终端一条）
     */
    public static DynamicObject[] getEquipmentListByDevNo(String devNo, String taxNo) {
        QFilter filter = new QFilter("equipmentno", "=", devNo).and("epinfo.number", "=", taxNo);
        return BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno,equipmenttype,terminalno",
                filter.toArray());
    }

    /**
     * 组织所属企业的设备编号绑定到下拉框，并选中组织的默认设备
     * @param filter 附加的设备过滤条件，调用方都传 null（不附加）
     */
    public static void bindDevNoByOrg(AbstractFormPlugin plugin, String key, Long orgId, QFilter filter) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        QFilter devFilter = new QFilter("epinfo", "=", DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")));
        Map<String, String> devNos = new LinkedHashMap<>();
        for (DynamicObject equipment : BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno",
                devFilter.toArray(), "equipmentno")) {
            // Equipment numbers serve as both caption and value. Duplicate numbers, such as one
            // hosted server with several terminal rows, collapse into one entry, and the query's
            // sort on equipmentno sets the dropdown order.
            devNos.put(equipment.getString("equipmentno"), equipment.getString("equipmentno"));
        }
        ViewUtil.setDropDownViewData(plugin, key, devNos);
        String defaultDev = org.getString("defaultdev");
        // The default device is selected only if it is among the listed numbers; otherwise the
        // field is cleared, so a default that no longer matches a device is not shown.
        plugin.getModel().setValue(key, devNos.containsKey(defaultDev) ? defaultDev : null);
    }

    /**
     * 组织编辑页的默认终端：默认设备为托管服务器（类型 8）时显示其终端下拉框，否则隐藏并清空
     * @param isInit 初始化时选中组织保存的默认终端，切换设备时清空
     */
    public static void showOrgEditTerminalNo(AbstractFormPlugin plugin, String devNo, String taxNo, String terminalKey,
            DynamicObject org, boolean isInit) {
        DynamicObject[] equipments = StringUtils.isEmpty(devNo) ? new DynamicObject[0]
                : getEquipmentListByDevNo(devNo, taxNo);
        // The type is read from the first record only. A blank devNo, no matching record, or a
        // type other than 8 hides the terminal field and clears its value.
        if (equipments.length == 0 || !"8".equals(equipments[0].getString("equipmenttype"))) {
            plugin.getView().setVisible(Boolean.FALSE, terminalKey);
            plugin.getModel().setValue(terminalKey, null);
            return;
        }
        Map<String, String> terminals = new LinkedHashMap<>();
        for (DynamicObject equipment : equipments) {
            // Terminal numbers are both caption and value, kept in load order, with duplicates
            // collapsed.
            terminals.put(equipment.getString("terminalno"), equipment.getString("terminalno"));
        }
        ViewUtil.setDropDownViewData(plugin, terminalKey, terminals);
        plugin.getView().setVisible(Boolean.TRUE, terminalKey);
        // When isInit is true, the organisation's saved defaultterminal is set; otherwise the
        // field is cleared so the user picks a terminal for the newly chosen device.
        plugin.getModel().setValue(terminalKey, isInit ? org.getString("defaultterminal") : null);
    }
}

/*
 * Seeds the goods-info tests. reset clears Store and Permissions, then saves the org tree, two
 * measure units, two materials and steel's unit rows. It keeps kg, ton, steel and screw in static
 * fields for tests to reference. save and goodsInfo are generic builders that write to Store at
 * once and return the saved object.
 */
package kd.imc.bdm.formplugin.goodsinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stub.host.Permissions;
import stub.host.Store;

/** Orgs 1 (root) > 10 (A01) > 11, 12 and 1 > 20 (B01); materials steel (kg, t = 1000 kg) and screw. */
public final class GoodsData {

    public static DynamicObject kg;
    public static DynamicObject ton;
    public static DynamicObject steel;
    public static DynamicObject screw;

    public static void reset() {
        Store.clear();
        Permissions.reset();
        save("bdm_org", "id", 1L, "number", "ROOT", "name", "集团");
        save("bdm_org", "id", 10L, "number", "A01", "name", "华东公司", "parent", 1L);
        save("bdm_org", "id", 11L, "number", "A0101", "name", "杭州公司", "parent", 10L);
        save("bdm_org", "id", 12L, "number", "A0102", "name", "宁波公司", "parent", 10L);
        save("bdm_org", "id", 20L, "number", "B01", "name", "华南公司", "parent", 1L);
        // steel gets two unit rows: kg at 1/1 with integerfield 1, and t at 1000/1 with
        // integerfield 2, so choosing t gives a rate of 1000. screw gets none, which makes it fail
        // in the unit-rate test.
        kg = save("bd_measureunits", "number", "kg", "name", "千克");
        ton = save("bd_measureunits", "number", "t", "name", "吨");
        steel = save("bd_material", "number", "M001", "name", "钢板", "modelnum", "Q235", "baseunit", kg);
        screw = save("bd_material", "number", "M002", "name", "螺丝", "baseunit", kg);
        save("bd_multimeasureunit", "materialid", steel, "measureunitid", kg, "numerator", 1, "denominator", 1, "integerfield", 1);
        save("bd_multimeasureunit", "materialid", steel, "measureunitid", ton, "numerator", 1000, "denominator", 1, "integerfield", 2);
    }

    /**
     * Takes alternating names and values; save("bd_measureunits", "number", "pcs") sets number to
     * "pcs". An odd count fails with ArrayIndexOutOfBoundsException and a non-String name with
     * ClassCastException.
     */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        Store.save(obj);
        return obj;
    }

    /**
     * Sets org and createorg to the same org, then adds one item row per pair in items. The pair's
     * first value is the source type. The second goes to material_no when the type is "0" and to
     * material_name otherwise. So ("0", steel, "2", "服务费") gives a material row for steel and a
     * row named 服务费.
     */
    public static DynamicObject goodsInfo(long org, String share, Object... items) {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bdm_goods_info");
        info.set("org", org);
        info.set("createorg", org);
        info.set("share", share);
        for (int i = 0; i < items.length; i += 2) {
            DynamicObject item = info.getDynamicObjectCollection("bdm_goods_info_item").addNew();
            item.set("sourcetype", items[i]);
            item.set("0".equals(items[i]) ? "material_no" : "material_name", items[i + 1]);
        }
        Store.save(info);
        return info;
    }
}

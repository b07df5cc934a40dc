/*
 * Runs the save operation of "bdm_goods_info" and checks the first message the validators return;
 * an empty message means the bill saved. setUp opens a bill at org 10 with priority 1 and keeps
 * its data entity in info. save sets header pairs, while rows replaces all item rows before
 * saving. The second test reopens a new bill, so its rows are checked against the bill already
 * stored.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.op.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.formplugin.goodsinfo.GoodsData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Store;

class GoodsInfoValidatorTest {

    private FormView view;
    private DynamicObject info;

    @BeforeEach
    void setUp() {
        GoodsData.reset();
        view = Host.open("bdm_goods_info");
        info = view.getModel().getDataEntity();
        info.set("org", 10L);
        info.set("priority", 1L);
    }

    /**
     * Sets alternating header names and values on info, then returns the save operation's message.
     */
    private String save(Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            info.set((String) values[i], values[i + 1]);
        }
        return Host.operate(view, "save").getMessage();
    }

    /**
     * Each array holds one row's name/value pairs; clearing first means each call validates only
     * these rows.
     */
    private String rows(Object[]... rows) {
        info.getDynamicObjectCollection("bdm_goods_info_item").clear();
        for (Object[] r : rows) {
            DynamicObject item = info.getDynamicObjectCollection("bdm_goods_info_item").addNew();
            for (int i = 0; i < r.length; i += 2) {
                item.set((String) r[i], r[i + 1]);
            }
        }
        return save();
    }

    @Test
    void privilegeMustMatchTheTaxCodeAndRateAndPricesAreComputed() {
        // Privilege on with no type is rejected, and so is a type not among the code's policies.
        // 按3%简易征收 requires 3%.
        assertEquals("请按要求填写\"优惠政策内容\"。享受优惠政策时优惠政策内容不能为空。", save("privilegeflag", "1"));
        info.set("taxcode", GoodsData.save("bdm_taxrate_code", "taxrate", "0.06", "vatspecialmanagement", "按3%简易征收、简易征收减按1.5%征收"));
        assertEquals("请按要求填写\"优惠政策内容\"。[免税]不在税收分类编码可享受的优惠政策中。", save("privilegetype", "免税"));
        assertEquals("请按要求填写\"税率\"。优惠政策内容为按3%简易征收时税率只能为3%。", save("privilegetype", "按3%简易征收", "taxrate", "0.06"));
        // At 1.5% with a tax-inclusive 101.5, prices is stored as 101.5 / 1.015 = 100.
        assertEquals("", save("privilegetype", "简易征收减按1.5%征收", "taxrate", "0.015", "price", "101.5", "isinclusive", true));
        assertEquals(0, new BigDecimal("100").compareTo(Store.load("bdm_goods_info", info.getPkValue()).getBigDecimal("prices")));
        // With a code lacking special policies, 免税 requires rate 0. At 0 with isinclusive false,
        // prices equals price, 101.5.
        info.set("taxcode", GoodsData.save("bdm_taxrate_code", "taxrate", "0.13"));
        assertEquals("请按要求填写\"税率\"。优惠政策内容为免税时税率只能为0%。", save("privilegetype", "免税", "taxrate", "0.13"));
        assertEquals("", save("taxrate", "0", "isinclusive", false));
        assertEquals(0, new BigDecimal("101.5").compareTo(Store.load("bdm_goods_info", info.getPkValue()).getBigDecimal("prices")));
    }

    @Test
    void itemsMustNotRepeatInTheBillNorInAnotherOfTheSameOrgAndPriority() {
        // Duplicates are reported per source type. For "2" the key is name with model, or the code
        // alone when the names differ. For "1" it is group name:number, and for "5" it is
        // number_name.
        Object[] bolt = {"sourcetype", "2", "material_name", "螺栓", "material_modelnum", "M8", "modelnum_code", "C1"};
        assertEquals("商品名称:螺栓,规格型号:M8 已重复", rows(bolt, bolt));
        assertEquals("商品编码:C1 已重复", rows(bolt, new Object[] {"sourcetype", "2", "material_name", "螺母", "modelnum_code", "C1"}));
        Object[] group = {"sourcetype", "1", "materialtype", GoodsData.save("bd_materialgroup", "number", "MT01", "name", "钢材")};
        assertEquals("物料分类:钢材:MT01 已重复", rows(group, group));
        Object[] travel = {"sourcetype", "5", "expenseitem", GoodsData.save("bd_expenseitem", "number", "E01", "name", "差旅费")};
        assertEquals("费用项目:E01_差旅费 已重复", rows(travel, travel));
        // A negative rate and a "0" row without material are rejected. Two identical steel rows in
        // one bill still save.
        assertEquals("单位转换率：只填填写正数数字", rows(new Object[] {"sourcetype", "0", "material_no", GoodsData.steel, "modelnum_rate", "-1"}));
        assertEquals("来源类型为\"物料\"时，物料不能为空", rows(new Object[] {"sourcetype", "0"}));
        Object[] steel = {"sourcetype", "0", "material_no", GoodsData.steel, "material_name", "钢板", "material_modelnum", "Q235"};
        assertEquals("", rows(steel, steel, group, bolt, travel));

        // A new bill with the same org and priority clashes with the stored steel row and code C1.
        // Changing priority to 2 or org to 20 lets it save.
        view = Host.open("bdm_goods_info");
        info = view.getModel().getDataEntity();
        info.set("org", 10L);
        info.set("priority", 1L);
        assertEquals("\"物料:钢板,规格型号:Q235\"优先级已存在，请修改后重新提交。", rows(steel));
        assertEquals("\"商品编码:C1\"优先级已存在，请修改后重新提交。", rows(new Object[] {"sourcetype", "2", "material_name", "螺母", "modelnum_code", "C1"}));
        assertEquals("", save("priority", 2L));
        assertEquals("", save("priority", 1L, "org", 20L));
    }
}

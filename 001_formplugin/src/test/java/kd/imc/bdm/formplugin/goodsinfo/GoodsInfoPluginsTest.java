/*
 * Drives three goods-info forms through Host. The quote list "bdm_goods_info_quote" lists goods
 * info visible to an org and returns the chosen one. The "bdm_update_goodsinfo" tool rewrites
 * control strategies, orgs, numbers or tax codes depending on its updatetype param.
 * "bdm_update_unit_rate" rewrites item units and rates. Every test starts from GoodsData.reset and
 * checks the message shown and the records read back from Store; some runs also set an "update"
 * flag that ImcConfigUtil reads back.
 */
package kd.imc.bdm.formplugin.goodsinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.imc.bdm.common.util.ImcConfigUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Store;

class GoodsInfoPluginsTest {

    @BeforeEach
    void setUp() {
        GoodsData.reset();
    }

    /**
     * Returns the row keys in list order, so tests compare exact ordered lists.
     */
    private static List<Object> usedBy(Map<String, Object> params) {
        FormView list = Host.open("bdm_goods_info_quote", params);
        return list.listRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Opens the update tool for one updatetype, sets ctrlstrategy, presses OK and returns the last
     * message, which the expected values write as "tip:...".
     */
    private static String run(String type, String ctrlStrategy) {
        FormView view = Host.open("bdm_update_goodsinfo", Map.of("updatetype", type));
        Host.setValue(view, "ctrlstrategy", ctrlStrategy);
        Host.click(view, "btnok");
        return view.lastShown();
    }

    /**
     * Reads each property as a String, replacing a referenced object by its key, so createorg 10
     * reads "10"; null reads "null".
     */
    private static List<String> load(String entity, Object pk, String... props) {
        DynamicObject obj = Store.load(entity, pk);
        return List.of(props).stream().map(p -> String.valueOf(obj.get(p) instanceof DynamicObject
                ? obj.getDynamicObject(p).getPkValue() : obj.get(p))).collect(Collectors.toList());
    }

    @Test
    void quoteListsTheOrgsGoodsInfoAndReturnsTheOneChosen() {
        // own is at org 20 with share "2", a second record is at org 10 with share "2", and shared
        // was created at org 10 with ctrlstrategy "5".
        DynamicObject own = GoodsData.goodsInfo(20L, "2");
        GoodsData.goodsInfo(10L, "2");
        DynamicObject shared = GoodsData.save("bdm_goods_info", "createorg", 10L, "ctrlstrategy", "5");
        // Org 20 sees own and shared but not the org-10 share "2" record, and with no org only
        // shared is listed.
        assertEquals(List.of(own.getPkValue(), shared.getPkValue()), usedBy(Map.of("orgid", "20")));
        assertEquals(List.of(shared.getPkValue()), usedBy(Map.of()));
        FormView list = Host.open("bdm_goods_info_quote", Map.of("orgid", 20L));
        // Confirming with nothing selected shows an error. With shared and own selected, own comes
        // back as return data and the list closes.
        Host.itemClick(list, "toolbarap", "confirm");
        assertEquals("error:请选择常用开票项！", list.lastShown());
        list.select(shared.getPkValue(), own.getPkValue());
        Host.itemClick(list, "toolbarap", "confirm");
        assertEquals(own.getPkValue(), ((DynamicObject) list.returnData()).getPkValue());
        assertTrue(list.isClosed());
    }

    @Test
    void goodsInfoGetsItsControlStrategyFromShareAndShareOrgs() {
        // toChildren is org 10 with share "1". toListed shares to "11,,12,11", a list holding an
        // empty entry and a repeat. unshared has share "0" and only an en_US name. done has share
        // "2".
        DynamicObject toChildren = GoodsData.goodsInfo(10L, "1");
        DynamicObject toListed = GoodsData.save("bdm_goods_info", "createorg", 20L, "org", 20L, "share", "1",
                "shareorgstext_tag", "11,,12,11");
        DynamicObject unshared = GoodsData.save("bdm_goods_info", "createorg", 20L, "org", 20L, "share", "0",
                "name", new OrmLocaleValue(Map.of("en_US", "Steel plate")));
        DynamicObject done = GoodsData.goodsInfo(20L, "2");
        assertEquals("tip:更新开票项成功", run("goodsinfo", ""));
        // toChildren ends with ctrlstrategy "2" and share "2", unshared gets "7" and keeps its
        // name, and done keeps its empty strategy.
        assertEquals(List.of("2", "2"), load("bdm_goods_info", toChildren.getPkValue(), "ctrlstrategy", "share"));
        assertEquals(List.of("7", "Steel plate"), List.of(Store.load("bdm_goods_info", unshared.getPkValue()).getString("ctrlstrategy"),
                ((OrmLocaleValue) Store.load("bdm_goods_info", unshared.getPkValue()).get("name")).getLocaleValue()));
        assertEquals(List.of(""), load("bdm_goods_info", done.getPkValue(), "ctrlstrategy"));
        // Org 12 sees toChildren, as a child of org 10, and toListed, because 12 is in its list.
        assertEquals(List.of(toChildren.getPkValue(), toListed.getPkValue()), usedBy(Map.of("orgid", 12L)));
        assertEquals("1", ImcConfigUtil.getValue("bdm_goods_info", "update"));
        // After another share "1" record is added and the tool runs with "all", the quote list
        // opened without an org shows exactly one row.
        GoodsData.goodsInfo(20L, "1");
        run("goodsinfo", "all");
        assertEquals(1, usedBy(Map.of()).size());
    }

    @Test
    void rulesBecomePrivateToTheirOrgAndTheDefaultRulesMoveToTheRoot() {
        // Three merge rules: one at the fixed id for org 10, rule at org 10 with a blank strategy,
        // and one with a null strategy and no org. The tip counts two updates.
        GoodsData.save("bdm_merge_rule_strategy", "id", 1610822718469790720L, "number", "D", "org", 10L, "createorg", 10L);
        DynamicObject rule = GoodsData.save("bdm_merge_rule_strategy", "number", "A01_R1", "org", 10L, "ctrlstrategy", " ");
        GoodsData.save("bdm_merge_rule_strategy", "number", "R2", "ctrlstrategy", null);
        assertEquals("tip:成功2条数据更新", run("MergeRule", ""));
        // rule keeps its number, takes createorg 10, ctrlstrategy "7" and status "C". The fixed-id
        // record moves to createorg and useorg 1 with "5".
        assertEquals(List.of("A01_R1", "10", "7", "C"), load("bdm_merge_rule_strategy", rule.getPkValue(),
                "number", "createorg", "ctrlstrategy", "status"));
        assertEquals(List.of("1", "1", "5"), load("bdm_merge_rule_strategy", 1610822718469790720L, "createorg", "useorg", "ctrlstrategy"));
        assertEquals("1", ImcConfigUtil.getValue("merge_rule", "update"));
        // The split rule S0 at org 20 becomes B01_S0, gaining its org's number as prefix, while
        // A01_R1 already began with A01_ and was kept. Unlike the merge rule, its createorg
        // becomes the root, 1.
        GoodsData.save("bdm_inv_split_rule_strate", "id", 1L, "number", "S0", "org", 20L, "ctrlstrategy", " ");
        assertEquals("tip:成功1条数据更新", run("splitRule", ""));
        assertEquals(List.of("B01_S0", "1", "5"), load("bdm_inv_split_rule_strate", 1L, "number", "createorg", "ctrlstrategy"));
        assertEquals("1", ImcConfigUtil.getValue("split_rule", "update"));
    }

    @Test
    void taxCodesDropTheirFirstDigitWhenTheyNameAStoredCode() {
        // Dropping the first digit of 1012345 gives 12345, a stored code, so old is repointed to
        // "new". 777 becomes 77, which is not stored, so unknown keeps its raw 777. No taxcode
        // update flag is written.
        GoodsData.save("bdm_taxrate_code", "id", 1012345L, "number", "old");
        GoodsData.save("bdm_taxrate_code", "id", 12345L, "number", "new");
        DynamicObject old = GoodsData.save("bdm_goods_info", "taxcode", 1012345L);
        DynamicObject unknown = GoodsData.save("bdm_goods_info", "taxcode", 777L);
        assertEquals("tip:1条数据更新成功", run("taxcode", ""));
        assertEquals("new", Store.load("bdm_goods_info", old.getPkValue()).getString("taxcode.number"));
        assertEquals(777L, Store.load("bdm_goods_info", unknown.getPkValue()).rawValues().get("taxcode"));
        assertNull(ImcConfigUtil.getValue("taxcode", "update"));
    }

    @Test
    void unitRatesAreRewrittenForTheChosenOrgsAndMaterials() {
        // info at org 10 has rows for steel, screw and a name-only service row; other, at org 20,
        // also has steel. copper has no goods info.
        DynamicObject info = GoodsData.goodsInfo(10L, "2", "0", GoodsData.steel, "0", GoodsData.screw, "2", "服务费");
        DynamicObject other = GoodsData.goodsInfo(20L, "2", "0", GoodsData.steel);
        DynamicObject copper = GoodsData.save("bd_material", "number", "M003", "name", "铜线");
        FormView view = Host.open("bdm_update_unit_rate");
        Host.click(view, "btnok");
        assertEquals("tip:请选择组织进行修改", view.lastShown());
        Host.setValue(view, "bdmorg", List.of(10L));
        Host.setValue(view, "material", List.of(GoodsData.steel.getPkValue(), GoodsData.screw.getPkValue(), copper.getPkValue()));
        // Row 2 is the integerfield stored for t. On org 10, steel succeeds, screw fails for lack
        // of unit rows, and copper fails for lack of any goods info.
        Host.setValue(view, "row", 2);
        Host.click(view, "btnok");
        // Each failure line ends with the platform line separator, while the header line ends with
        // "\n".
        String n = System.lineSeparator();
        assertEquals("message:成功更新1条数据,失败2条\n[华东公司]组织下的物料:螺丝 未找到单位信息，请核实" + n
                + "物料编码：铜线 未配置开票项，请核实" + n, view.lastShown());
        String item = "bdm_goods_info_item.";
        // steel's row in info now uses t at rate 1000, and other at org 20 is untouched.
        assertEquals(List.of("t", "1000", ""), List.of(load("bdm_goods_info", info.getPkValue(), item + "baseunit.number").get(0),
                load("bdm_goods_info", info.getPkValue(), item + "modelnum_rate").get(0),
                load("bdm_goods_info", other.getPkValue(), item + "modelnum_rate").get(0)));
        // Row 0 matches no unit row, so steel fails as well and its earlier 1000 stays.
        Host.setValue(view, "row", 0);
        Host.click(view, "btnok");
        assertTrue(view.lastShown().startsWith("message:成功更新0条数据,失败3条\n[华东公司]组织下的物料:钢板 未找到单位信息"));
        assertEquals("1000", load("bdm_goods_info", info.getPkValue(), item + "modelnum_rate").get(0));
    }
}

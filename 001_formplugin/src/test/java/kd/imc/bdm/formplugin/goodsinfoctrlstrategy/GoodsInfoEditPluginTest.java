/*
 * Checks how the goods-info edit form reacts to field changes. Picking a tax code sets the rate
 * and privilege options, material rows fill names and units, and the filter grid's condition
 * survives save and reopen. setUp resets GoodsData and opens a new "bdm_goods_info" bill before
 * each test. code saves lookup-ready tax codes, and values reads model values or combo items in a
 * compact form for single assertions.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.imc.bdm.formplugin.goodsinfo.GoodsData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.host.FormView;
import stub.host.Host;

class GoodsInfoEditPluginTest {

    private FormView view;

    @BeforeEach
    void setUp() {
        GoodsData.reset();
        view = Host.open("bdm_goods_info");
    }

    /**
     * Saves a tax code with sumitem "0"; the first test shows a sumitem "1" code is not offered by
     * the taxcode lookup.
     */
    private Object code(String number, String rate, String special) {
        return GoodsData.save("bdm_taxrate_code", "number", number, "taxrate", rate, "vatspecialmanagement", special,
                "sumitem", "0").getPkValue();
    }

    /**
     * Keys come in three forms. "k[]" gives control k's combo items as caption=value joined by
     * commas, "k@n" gives field k of entry row n, and a plain key gives the header value. Values
     * pass through String.valueOf, so null reads "null".
     */
    private List<String> values(String... keys) {
        return List.of(keys).stream().map(k -> k.endsWith("[]") ? ((ComboEdit) view.getControl(k.replace("[]", "")))
                .getComboItems().stream().map(i -> i.getCaption() + "=" + i.getValue()).collect(Collectors.joining(","))
                : String.valueOf(k.contains("@") ? view.getModel().getValue(k.split("@")[0], Integer.parseInt(k.split("@")[1]))
                : view.getModel().getValue(k)))
                .collect(Collectors.toList());
    }

    @Test
    void taxCodeSetsRateAndPrivilegeRules() {
        // levy's special management lists two simple-levy policies joined by 、. Given levy and
        // sum, the lookup returns only levy.
        Object levy = code("304", "0.06", "按3%简易征收、按5%简易征收");
        Object sum = GoodsData.save("bdm_taxrate_code", "number", "3", "sumitem", "1").getPkValue();
        assertEquals(List.of(levy), Host.f7(view, "taxcode", -1, levy, sum));
        // With privilegeflag "0" the type stays empty and disabled and the code's 0.06 rate is
        // taken.
        assertEquals(List.of("0", "", "0.06"), values("privilegeflag", "privilegetype", "taxrate"));
        assertFalse(view.isEnabled("privilegetype"));
        Host.setValue(view, "privilegeflag", "1");
        // Turning the flag on splits the policies at 、 into the type combo and selects the first.
        // Rates are limited to 3% and 6%, 0.03 is set and taxrate is locked. Turning it off clears
        // the type and restores 0.06.
        assertEquals(List.of("按3%简易征收=按3%简易征收,按5%简易征收=按5%简易征收", "按3%简易征收", "3%=0.03,6%=0.06", "0.03"),
                values("privilegetype[]", "privilegetype", "taxrate[]", "taxrate"));
        assertFalse(view.isEnabled("taxrate"));
        Host.setValue(view, "privilegeflag", "0");
        assertEquals(List.of("", "0.06"), values("privilegetype", "taxrate"));

        // A code without special management offers exemption, non-taxable and ordinary zero rate.
        // A code with rate "0" preselects ordinary zero rate and offers only 0%.
        Host.setValue(view, "taxcode", code("101", "0.10", ""));
        Host.setValue(view, "privilegeflag", "1");
        assertEquals(List.of("免税=免税,不征税=不征税,普通零税率=普通零税率"), values("privilegetype[]"));
        Host.setValue(view, "privilegeflag", "0");
        assertEquals(List.of("0.10"), values("taxrate"));
        Host.setValue(view, "taxcode", code("102", "0", ""));
        assertEquals(List.of("普通零税率", "0%=0", "0"), values("privilegetype", "taxrate[]", "taxrate"));
        // With unit 桶, picking this tax code shows the tip that only 吨 or 升 may be used.
        Host.setValue(view, "unit", "桶");
        Host.setValue(view, "taxcode", code("1070101010100000000", "0.13", ""));
        assertEquals("tip:请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！", view.lastShown());
    }

    @Test
    void materialRowsFillAndPickTheirUnitsAndTheFilterGridIsKept() {
        // A new bill gets a 24-character number.
        assertEquals(24, values("number").get(0).length());
        view.getModel().createNewEntryRow("bdm_goods_info_item");
        ((EntryGrid) view.getControl("bdm_goods_info_item")).selectRows(0);
        view.getModel().setValue("sourcetype", "2", 0);
        assertNull(Host.f7(view, "baseunit", 0, GoodsData.kg.getPkValue()));
        assertEquals("error:计量单位仅提供物料使用", view.lastShown());
        // Switching the row to sourcetype "0" clears the typed name.
        view.getModel().setValue("material_name", "手填", 0);
        view.getModel().setValue("sourcetype", "0", 0);
        assertEquals(List.of(""), values("material_name@0"));
        view.getModel().setValue("sourcetype", "2", 0);
        // Choosing steel fills the row's name, model and rate 1 and copies name, model and base
        // unit 千克 to the header.
        view.getModel().setValue("material_no", GoodsData.steel.getPkValue(), 0);
        assertEquals(List.of("钢板", "Q235", "1", "钢板", "Q235", "千克"),
                values("material_name@0", "material_modelnum@0", "modelnum_rate@0", "name", "specifications", "unit"));
        // The lookup offers only steel's unit rows kg and t, not pcs. Choosing t sets rate 1000
        // from its 1000/1 row.
        Object pcs = GoodsData.save("bd_measureunits", "number", "pcs").getPkValue();
        assertEquals(List.of(GoodsData.kg.getPkValue(), GoodsData.ton.getPkValue()),
                Host.f7(view, "baseunit", 0, pcs, GoodsData.ton.getPkValue()));
        assertEquals(List.of(GoodsData.ton.getPkValue().toString(), "1000"), List.of(
                String.valueOf(((DynamicObject) view.getModel().getValue("baseunit", 0)).getPkValue()), values("modelnum_rate@0").get(0)));

        FilterGrid grid = view.getControl("filtercontrol");
        // The grid offers exactly these nine fields.
        assertEquals(List.of("billno", "billsource", "buyername", "buyertaxno", "goodsname", "invoiceamount", "invoicetype",
                "jqbh", "spbm"), grid.getFilterColumns().stream().map(c -> c.get("fieldName")).sorted().collect(Collectors.toList()));
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("buyertaxno", "=", "91330100MA2BUYER01"));
        grid.SetValue(condition);
        // After a buyertaxno condition is set and the bill is saved at org 10, reopening restores
        // the condition without marking the model changed.
        Host.setValue(view, "org", 10L);
        assertEquals("", Host.operate(view, "save").getMessage());
        BillShowParameter reopen = new BillShowParameter();
        reopen.setFormId("bdm_goods_info");
        reopen.setPkId(view.getModel().getDataEntity().getPkValue());
        FormView again = Host.open(reopen, null);
        SimpleFilterRow row = ((FilterGrid) again.getControl("filtercontrol")).getFilterGridState().getFilterCondition().getFilterRow().get(0);
        assertEquals(List.of("buyertaxno", "91330100MA2BUYER01"), List.of(row.getFieldName(), row.getValue()));
        assertFalse(again.getModel().getDataChanged());
    }
}

/*
 * Checks the filter grid of "bdm_invoice_type_manage": which columns it offers, how jqbh is typed,
 * and that a condition set on it is saved and restored on reopen. columns keys the grid's column
 * maps by fieldName in a TreeMap, so key lists come out sorted.
 */
package kd.imc.bdm.formplugin.invoicetypemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.imc.bdm.formplugin.goodsinfo.GoodsData;
import org.junit.jupiter.api.Test;
import stub.host.FormView;
import stub.host.Host;

class InvoiceTypeManageFormPluginTest {

    /**
     * On a repeated fieldName the first column map is kept.
     */
    private static Map<Object, Map<String, Object>> columns(FormView view) {
        return ((FilterGrid) view.getControl("filtergridap")).getFilterColumns().stream()
                .collect(Collectors.toMap(c -> c.get("fieldName"), c -> c, (a, b) -> a, java.util.TreeMap::new));
    }

    @Test
    void offersTheWhitelistedColumnsWithJqbhAsTextAndKeepsTheCondition() {
        GoodsData.reset();
        Map<Object, Map<String, Object>> columns = columns(Host.open("bdm_invoice_type_manage"));
        // Without configuration the grid offers four columns.
        assertEquals(List.of("buyername", "buyertaxno", "invoiceamount", "jqbh"), List.copyOf(columns.keySet()));
        Map<String, Object> taxNo = columns.get("buyertaxno");
        Map<String, Object> jqbh = columns.get("jqbh");
        // buyertaxno is captioned 購方税号-style 购方税号. jqbh is a "text" column with the same compare
        // types as buyertaxno and no items list.
        assertEquals(List.of("购方税号", "text", taxNo.get("compareTypes")), List.of(taxNo.get("fieldCaption"), jqbh.get("type"),
                jqbh.get("compareTypes")));
        assertFalse(jqbh.containsKey("items"));

        // A filter_field setting of "billno,invoicetype" adds those two columns to the four shown
        // by default.
        GoodsData.save("invsm_param_configuration", "config_type", "bdm_invoice_type_manage", "config_key", "filter_field",
                "config_value", "billno,invoicetype");
        FormView view = Host.open("bdm_invoice_type_manage");
        assertEquals(List.of("billno", "buyername", "buyertaxno", "invoiceamount", "invoicetype", "jqbh"), List.copyOf(columns(view).keySet()));
        // A jqbh condition set before save comes back with its value when the saved bill is
        // reopened.
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("jqbh", "=", "499000000009"));
        ((FilterGrid) view.getControl("filtergridap")).SetValue(condition);
        Host.operate(view, "save");
        BillShowParameter reopen = new BillShowParameter();
        reopen.setFormId("bdm_invoice_type_manage");
        reopen.setPkId(view.getModel().getDataEntity().getPkValue());
        FilterGrid grid = Host.open(reopen, null).getControl("filtergridap");
        assertEquals("499000000009", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue());
    }
}

/*
 * Fills the unit conversion rate ("modelnum_rate") of one row of the bdm_goods_info_item entry
 * after a unit is picked in an F7 lookup. setSelectBasisUint takes the picked unit id, either from
 * the selected list rows or from the typed input value, and passes it to the private
 * getModelNumRate. That method compares the id with the row material's base unit and otherwise
 * looks up the material's multi-unit records through querySourceUnitByMater. The public
 * getModelNumRate(DynamicObject) turns a record's numerator and denominator into the plain-string
 * rate, and "1" is written when the unit is the base unit or no record exists.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.contorller;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GoodsInfoUintController {


    /**
     * 商家编码 单位-选择标准计量单位事件
     *
     * @param event
     */
    public static void setSelectBasisUint(AbstractFormPlugin abstractFormPlugin, AfterF7SelectEvent event, int selectRow) {
        // 获取选择的行数据

        ListSelectedRowCollection selectedRows = event.getListSelectedRowCollection();
        // With no list selection, the first typed input value is parsed as a Long unit id; a
        // non-numeric value makes Long.parseLong throw.
        if (CollectionUtils.isEmpty(selectedRows)) {
            // 如果未选择，将props中的值进行写入
            List<Object> inputValues = event.getInputValues();
            if (!CollectionUtils.isEmpty(inputValues)) {
                // 获取单位转换率
                String modelNumRate = getModelNumRate(abstractFormPlugin, selectRow, Long.parseLong((String) inputValues.get(0)));
                abstractFormPlugin.getView().getModel().setValue("modelnum_rate", modelNumRate, selectRow);
                return;
            }
        }
        // An empty selection reaches here only when there were no input values either, so nothing
        // is written.
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }

        // Every selected row writes into the same entry row selectRow, so when several are
        // selected the last one's rate is the one that stays.
        for (ListSelectedRow listSelectedRow : selectedRows) {
            String modelNumRate = getModelNumRate(abstractFormPlugin, selectRow, listSelectedRow.getPrimaryKeyValue());
            abstractFormPlugin.getView().getModel().setValue("modelnum_rate", modelNumRate, selectRow);
        }
    }

    /**
     * selectRow indexes the bdm_goods_info_item entry; that row's material_no and the material's
     * baseunit must be set, as both are read directly.
     */
    private static String getModelNumRate(AbstractFormPlugin abstractFormPlugin, int selectRow, Object primaryKeyValue) {
        // 1.获取当前行的商品
        DynamicObjectCollection parentDynamicObjectCollection = abstractFormPlugin.getView().getModel().getEntryEntity("bdm_goods_info_item");

        // 获取选择的商品
        DynamicObject selectGoods = parentDynamicObjectCollection.get(selectRow);

        // 选择的商品找到其他单位,如果是本单位之内的单位，则没有订单转换率
        DynamicObject materialNo = selectGoods.getDynamicObject("material_no");
        // 获取物料基本单位
        DynamicObject unit = materialNo.getDynamicObject("baseunit");


        // The base unit's rate is 1, so no query is made.
        if (unit.getPkValue().equals(primaryKeyValue)) {
            return BigDecimal.ONE.toPlainString();
        }

        // Only the material's records whose measureunitid equals the picked unit are loaded.
        QFilter qFilter = new QFilter("measureunitid", QCP.equals, primaryKeyValue);
        // 查看该物料是否有该多单位记录，无则不需要处理转换率
        DynamicObject[] sourceUnit = querySourceUnitByMater(materialNo.getPkValue(), Lists.newArrayList(qFilter));
        if (sourceUnit.length == 0) {
            return BigDecimal.ONE.toPlainString();
        }
        // Several records may match. The first is taken in the load order sorted by integerfield.
        // 获取单位转换率
        return getModelNumRate(sourceUnit[0]);

    }



    /**
     * Divides numerator by denominator to 8 decimal places, rounding half up, then drops trailing
     * zeros: 1/3 gives "0.33333333", 12/1 gives "12" and 5/2 gives "2.5"; a zero denominator makes
     * divide throw ArithmeticException.
     */
    public static String getModelNumRate(DynamicObject dynamicObject) {
        return dynamicObject.getBigDecimal("numerator").
                divide(dynamicObject.getBigDecimal("denominator"), 8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Loads the given material's bd_multimeasureunit records, with every extra filter combined by
     * AND and the result sorted by integerfield; a null or empty filter list loads all of the
     * material's records.
     */
    public static DynamicObject[] querySourceUnitByMater(Object materialId, List<QFilter> measureFilters) {
        QFilter materialFilter = new QFilter("materialid", QCP.equals, materialId);
        if (!CollectionUtils.isEmpty(measureFilters)) {
            for (QFilter qFilter : measureFilters) {
                materialFilter.and(qFilter);
            }
        }
        return BusinessDataServiceHelper.load(
                "bd_multimeasureunit",
                "id,materialid,measureunitid,denominator,numerator", materialFilter.toArray(), "integerfield");
    }

}

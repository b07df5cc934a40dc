/*
 * Resets the base unit and unit rate on goods info lines that come from materials, for the
 * organizations and materials chosen in the dialog. Pressing btnok runs updateRate. It loads the
 * goods infos of the chosen organizations and finds material-source lines whose material was
 * selected. It takes that material's unit at the entered row through GoodsInfoUintController, then
 * saves the goods infos that changed. Problems are collected into one text shown with the success
 * and failure counts.
 */
package kd.imc.bdm.formplugin.goodsinfo;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.formplugin.goodsinfoctrlstrategy.contorller.GoodsInfoUintController;

/**
 * 重新定义开票项与物料的单位关系
 */
public class UpdateUnitRatePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("btnok");
        super.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            updateRate();
        }
    }

    private void updateRate() {
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("bdmorg");
        DynamicObjectCollection selectMaterials = (DynamicObjectCollection) this.getModel().getValue("material");
        List<Object> selectMaterialsPks = Lists.newArrayList();
        List<String> selectMaterialNames = Lists.newArrayList();
        // Each entry of a multi-select base data field holds its referenced record under
        // "fbasedataid".
        List<Object> selectOrgPks = orgs.stream().map(e -> e.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        // row is 1-based, so row 2 takes units[1]. A row of 0 or less finds no unit, like a row
        // beyond the material's units.
        int row = (int) this.getModel().getValue("row");
        for (DynamicObject selectMaterial : selectMaterials) {
            selectMaterialsPks.add(selectMaterial.getDynamicObject("fbasedataid").getPkValue());
            // The names are compared with the names collected from goods info items below.
            selectMaterialNames.add(selectMaterial.getDynamicObject("fbasedataid").getString("name"));
        }
        QFilter qFilter = new QFilter("org", "in", selectOrgPks);
        DynamicObject[] goodsInfos = BusinessDataServiceHelper.load("bdm_goods_info",
                GoodsInfoConstant.SELECT_PROPERTIES, qFilter.toArray());
        // The checks run in order (organizations, then materials, then loaded goods infos), and
        // only the first failing check is reported.
        if (CollectionUtils.isEmpty(selectOrgPks)) {
            this.getView().showTipNotification("请选择组织进行修改");
            return;
        }
        if (CollectionUtils.isEmpty(selectMaterialsPks)) {
            this.getView().showTipNotification("请选择物料进行修改");
            return;
        }
        if (goodsInfos.length == 0) {
            this.getView().showTipNotification("没有查询到可修改信息");
            return;
        }
        List<DynamicObject> updateList = Lists.newArrayListWithCapacity(goodsInfos.length);
        StringBuilder sb = new StringBuilder();
        Set<String> materialSet = Sets.newHashSet();
        int failCount = 0;
        for (DynamicObject goodsInfo : goodsInfos) {
            boolean isUpdate = false;
            DynamicObjectCollection items = goodsInfo.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : items) {
                if (GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(item.getString("sourcetype"))) {
                    // Names are gathered from every material-source line of the loaded goods
                    // infos, whether or not the material was selected.
                    materialSet.add(item.getDynamicObject("material_no").getString("name"));
                    Object pkValue = item.getDynamicObject("material_no").getPkValue();
                    if (selectMaterialsPks.contains(pkValue)) {
                        //更新单位
                        DynamicObject[] units = GoodsInfoUintController.querySourceUnitByMater(pkValue, null);
                        // For example, with 3 units found and row 4, the line fails and a message
                        // is added. continue skips only this line; other lines of the same goods
                        // info are still processed.
                        if (row < 1 || units.length < row) {
                            failCount++;
                            sb.append(String.format("[%s]组织下的物料:%s 未找到单位信息，请核实",
                                    goodsInfo.getString("org.name"), item.getString("material_no.name")))
                                    .append(System.lineSeparator());
                            continue;
                        }
                        // Row is known to be from 1 up to units.length here, so units[row - 1] is
                        // in range. The unit's measureunitid becomes the line's base unit.
                        DynamicObject unit = units[row - 1];
                        item.set("baseunit", unit.get("measureunitid"));
                        String modelNumRate = GoodsInfoUintController.getModelNumRate(unit);
                        item.set("modelnum_rate", modelNumRate);
                        isUpdate = true;
                    }
                }
            }
            // A goods info is saved when at least one of its lines changed, even if other lines
            // failed. The success count therefore counts goods infos, while the failure count
            // counts lines and material names.
            if (isUpdate) {
                updateList.add(goodsInfo);
            }
        }
        for (String name : selectMaterialNames) {
            // Matching is by name, so a selected material counts as configured when any material
            // line in the chosen organizations has the same name.
            if (!materialSet.contains(name)) {
                sb.append(String.format("物料编码：%s 未配置开票项，请核实", name)).append(System.lineSeparator());
                failCount++;
            }
        }
        if (!CollectionUtils.isEmpty(updateList)) {
            // The update is called only when some line changed; the message below is shown either
            // way.
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        this.getView().showMessage(String.format("成功更新%s条数据,失败%s条", updateList.size(), failCount), sb.toString(), MessageTypes.Commit);
    }


}

/*
 * Hides the close button and runs split-rule updates through UpdateGoodsInfoTaxClassCodePugin when
 * the list data is created, and blocks the control-strategy toolbar action for selections that
 * include primary key 1.
 */
package kd.imc.bdm.formplugin.split;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.formplugin.goodsinfo.UpdateGoodsInfoTaxClassCodePugin;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSplitRuleListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏关闭按钮
        HiddenButtonHelper.hideClose(this, new String[] { "tblclose" });
        UpdateGoodsInfoTaxClassCodePugin updateGoodsInfoTaxClassCodePugin = new UpdateGoodsInfoTaxClassCodePugin();
        String updateSplitRule = ImcConfigUtil.getValue("split_rule", "update");
        // The plugin-based update runs only while the split_rule/update config value is blank, but
        // updateDefaultSplitRule below runs every time the list data is created.
        if (StringUtils.isBlank(updateSplitRule)) {
            updateGoodsInfoTaxClassCodePugin.updateSplitRuleFromPlugin();
        }
        updateGoodsInfoTaxClassCodePugin.updateDefaultSplitRule();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bdctrlchange".equals(evt.getItemKey())) {
            IListView view = (IListView) this.getView();
            ListSelectedRowCollection rows = view.getSelectedRows();
            // The key array is wrapped as a list so contains can match the boxed Long 1. If
            // several rows are selected, the whole action fails when any one of them has key 1.
            if (Arrays.asList(rows.getPrimaryKeyValues()).contains(1L)) {
                throw new KDBizException("默认规则不允许变更管控策略。");
            }
        }
    }
}

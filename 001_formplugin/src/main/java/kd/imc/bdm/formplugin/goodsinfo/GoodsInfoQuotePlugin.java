/*
 * Lets the user pick one goods info item (entity bdm_goods_info) from a list limited to a single
 * organization, and hands the chosen record back to the form that opened the list. preOpenForm
 * turns off multi-select. setFilter adds the organization filter built by ImcBaseDataHelper. A
 * "confirm" toolbar click loads the selected row in full, returns it to the parent and closes the
 * list.
 */
package kd.imc.bdm.formplugin.goodsinfo;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/**
 * @description: 开票项引用列表插件
 */
public class GoodsInfoQuotePlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        list.setMultiSelect(false);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The organization comes from the caller's "orgid" custom parameter, or from the current
        // RequestContext when that parameter is absent. A Long or a numeric string both parse
        // through String.valueOf; any other value throws NumberFormatException.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object orgIdObj = customParams.get("orgid");
        long orgId;
        if (orgIdObj == null) {
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = Long.parseLong(String.valueOf(orgIdObj));
        }
        e.getCustomQFilters().add(ImcBaseDataHelper.getGoodsInfoFilter(orgId));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("confirm".equals(evt.getItemKey())) {
            selectGoodsInfo();
        }
    }

    private void selectGoodsInfo() {
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection rows = view.getSelectedRows();
        // With nothing selected, an error is shown and the list stays open. Only row 0 is read,
        // and with multi-select off it is the only selected row.
        if (rows.size() <= 0) {
            this.getView().showErrorNotification("请选择常用开票项！");
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "bdm_goods_info");
        this.getView().returnDataToParent(obj);
        this.getView().close();
    }
}

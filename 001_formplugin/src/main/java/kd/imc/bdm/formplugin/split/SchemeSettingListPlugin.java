/*
 * Gates creation of split schemes and opens the edit form. The add button checks the new-item
 * permission and counts the current org's schemes, refusing at ten, before it opens bdm_scheme_add
 * in a new tab. A row hyperlink opens the same form with that row's id, which the form treats as
 * an edit. When the form closes with "success" under the bdm_scheme_add action id, the list shows
 * a notice and reloads.
 */
package kd.imc.bdm.formplugin.split;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.ViewUtil;

public class SchemeSettingListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getCustomQFilters();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("btn_add".equals(evt.getItemKey())) {
            PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_NEW);
            // Every scheme of the current org counts toward the limit of ten.
            // SchemeSettingPlugin.save repeats this check when a new scheme is saved.
            QFilter filter = new QFilter("org", "=", RequestContext.get().getOrgId());
            DynamicObjectCollection list = QueryServiceHelper.query("bdm_scheme_setting", "id", filter.toArray());
            if (list.size() >= 10) {
                this.getView().showTipNotification("最多允许10个自定义方案。", 2000);
                return;
            }
            ViewUtil.openMainNewTabPage(this, null, null, "bdm_scheme_add", "bdm_scheme_add");
        }
    }

    private void refresh() {
        IListView listView = (IListView) this.getView();
        // The selection is cleared before reloading so rows picked before the edit do not stay
        // selected.
        listView.clearSelection();
        listView.refresh();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();

        // Concatenating with an empty string turns a null return into "null", so the comparison
        // cannot throw. Only the string passed to returnDataToParent in SchemeSettingPlugin.save
        // matches.
        if ("bdm_scheme_add".equals(event.getActionId()) && "success".equals(returnData + "")) {
            this.getView().showSuccessNotification("保存成功。", 2000);
            refresh();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();

        Map<String, Object> params = new HashMap<String, Object>(1);
        params.put("id", currentSelectedRowInfo.getPrimaryKeyValue());
        ViewUtil.openMainNewTabPage(this, null, params, "bdm_scheme_add", "bdm_scheme_add", "修改方案");
        // Cancelling the event stops the list's own hyperlink action, so only the custom edit tab
        // opens.
        args.setCancel(true);
    }
}

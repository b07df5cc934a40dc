/*
 * Drives the drawer strategy list. It repairs strategies that lack usage-org rows, limits the list
 * to orgs related to the current org, and opens the bdm_strategy_detail form for new and existing
 * entries. The repair in afterCreateNewData gives each affected strategy an item row whose useorg
 * is its orgid. setFilter matches on that field, so a strategy without such a row would not show
 * in the list. The list is refreshed whenever a child form closes.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;

public class DrawerStrategyListPlugin extends AbstractListPlugin {

    /**
     * Detail form key, used as both form id and page id for new entries and hyperlinks.
     */
    private String FORM_ID = "bdm_strategy_detail";

    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, "exit");
        // A light load of every strategy finds those with no item rows and a non-zero orgid. Only
        // those are reloaded with the fields needed to repair them.
        DynamicObject[] allStrategys = BusinessDataServiceHelper.load("bdm_drawer_strategy", "item.useorg,orgid", null);
        ArrayList<Object> pks = new ArrayList<>();
        for (DynamicObject strategy : allStrategys) {
            DynamicObjectCollection collection = strategy.getDynamicObjectCollection("item");
            if (collection.size() <= 0 && strategy.getLong("orgid") != 0) {
                pks.add(strategy.getPkValue());
            }
        }

        DynamicObject[] strategiesToRepair = BusinessDataServiceHelper.load("bdm_drawer_strategy", "item,item.useorg,orgid,number", new QFilter("id", "in", pks).toArray());
        ArrayList<DynamicObject> dealList = new ArrayList<>();
        String format = DateUtils.format(new Date(), "yyyyMMddHHmmss");
        // The current time formatted as yyyyMMddHHmmss is read as a number and incremented per
        // strategy. Strategies repaired in one pass therefore get consecutive numbers: if the time
        // reads as N, the first becomes "No" followed by N, and the second "No" followed by N+1.
        long num = Long.parseLong(format);
        for (DynamicObject strategy : strategiesToRepair) {
            // 子分录为空的策略：重新生成编码，并按组织补一条使用组织分录
            DynamicObjectCollection items = strategy.getDynamicObjectCollection("item");
            strategy.set("number", "No" + num++);
            DynamicObject row = items.addNew();
            row.set("useorg", strategy.getLong("orgid"));
            dealList.add(strategy);
        }
        // Nothing is saved when no strategy needed repair.
        if (dealList.size() > 0) {
            ImcSaveServiceHelper.save(dealList);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<Long> orgIds = OrgHelper.getChildrenOrgIds(RequestContext.get().getOrgId(), true);
        // A strategy is shown only when one of its item rows uses an org id that OrgHelper returns
        // for the request's current org.
        e.addCustomQFilter(new QFilter("item.useorg", "in", orgIds));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "new":
                // After the permission check, the new entry opens the detail form in a new tab
                // under a random page id.
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_NEW);
                ViewUtil.openMainNewTabPage(this, UUID.randomUUID(), null, FORM_ID, FORM_ID);
                break;
            case "delete":
                // Delete only checks permission here; this method does nothing more for it.
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_DELETE);
                break;
            case "edit":
                edit();
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled, and the detail form is opened with the
        // clicked row's primary key instead.
        args.setCancel(true);
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        Map<String, Object> params = new HashMap<>(1);
        params.put("id", row.getPrimaryKeyValue());
        ViewUtil.openMainNewTabPage(this, null, params,FORM_ID, FORM_ID, "策略详情");
    }

    /**
     * Throws unless exactly one row is selected; it performs no other action.
     */
    private void edit() {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows.isEmpty()) {
            throw new KDBizException("请选择编辑的数据!");
        }
        if (rows.size() > 1) {
            throw new KDBizException("一次只能选择一条数据进行编辑!");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Any child form closing triggers a refresh, so new or edited strategies show up in the
        // list.
        this.getView().invokeOperation("refresh");
    }

}

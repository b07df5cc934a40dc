/*
 * Drives the organization QR-code list. setFilter shows only rows whose qrcodestatus is "1", and
 * limits them to the organizations the user may access unless the user has permission on all of
 * them. The add button checks create permission and the mobile cloud URL setting before it opens
 * the add dialog. Clicking the status link loads that row's organization and opens the QR preview
 * dialog with its names. Closing the add dialog refreshes the list.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 二维码列表界面的插件
 */
public class QrCodeListPlugin extends AbstractListPlugin {

    /**
     * Value the create form writes to qrcodestatus once a code exists; rows without it stay
     * hidden.
     */
    private static final String QRCODESTATUS_TRUE = "1";


    @Override
    public void setFilter(SetFilterEvent e) {
        // 过滤没有二维码的数据
        QFilter qFilter = new QFilter("qrcodestatus", "=", QRCODESTATUS_TRUE);
        // 数据权限
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        // Users with permission on all organizations get no id restriction, so for them the filter
        // only checks the status.
        if (!userHasPermOrgs.hasAllOrgPerm()) {
            qFilter.and(OrgHelper.getIdFilter(userHasPermOrgs.getHasPermOrgs()));
        }
        e.getCustomQFilters().add(qFilter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("addqrcode".equals(itemKey)) {
            PermissionHelper.checkPermission(this, ImcPermItemEnum.CREATE_QRCODE);
            String baseUrl = ImcConfigUtil.getValue("bdm_ismc_config_move", "bdm_ismc_config_move_cloud_url");
            // The dialog is not opened without this setting, because the create form reads the
            // same key to build the code.
            if (StringUtils.isEmpty(baseUrl)) {
                getView().showErrorNotification("未初始化移动云，请前往发票云->系统管理->云应用参数配置-移动云参数配置 进行初始化");
                return;
            }
            // 弹出新增二维码的界面
            ViewUtil.openDialog(this, null, null, "bdm_add_qrcode", "bdm_add_qrcode");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default link handling so that only the preview dialog below opens.
        args.setCancel(true);
        BillList billList = getView().getControl("billlistap");
        // 获取当前选中行
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        if ("qrcodestatus".equals(args.getFieldName())) {
            // The selected row's primary key is loaded as a bdm_org id, so each list row is an
            // organization.
            Object primaryKeyValue = row.getPrimaryKeyValue();
            String fields = String.join(",", "name", "number", "epinfo");
            DynamicObject org = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_org", fields);
            // Checked first because the enterprise name below is read through epinfo.
            if (null == org.get("epinfo")) {
                throw new KDBizException("请先给选中组织绑定企业信息，再创建二维码");
            }
            // 自定义参数
            HashMap<String, Object> map = new HashMap<>();
            map.put("orgName", org.get("name"));
            map.put("epName", org.getDynamicObject("epinfo").get("name"));
            // rowIndex is fixed at "1"; the create form stores it and returns it to this page when
            // it closes after a successful generation.
            map.put("rowIndex", "1");
            map.put("orgNumber", org.get("number"));
            ViewUtil.openDialog(this, null, map, "bdm_createqrcode", "bdm_previewqrcode");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only a callback with action id bdm_add_qrcode reloads the list so that newly created
        // rows appear.
        if (closedCallBackEvent.getActionId().equals("bdm_add_qrcode")) {
            this.getView().invokeOperation("refresh");
        }
    }
}

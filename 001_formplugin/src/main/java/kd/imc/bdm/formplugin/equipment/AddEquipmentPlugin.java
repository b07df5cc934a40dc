/*
 * Drives the tax-device edit form. After data binds, it reloads the saved device to decide whether
 * the cabinet dropdown is shown and filled, and whether identity fields are locked. It registers
 * itself for toolbar clicks and for the enterprise (epinfo) lookup. The sync click runs a limit
 * sync only for a licensed enterprise. The lookup list is narrowed to the user's permitted orgs,
 * and changes to equipmenttype go to AddEquipmentControl.
 */
package kd.imc.bdm.formplugin.equipment;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.equipment.control.AddEquipmentControl;

public class AddEquipmentPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {

        // 初始化，隐藏机柜
        this.getView().setVisible(Boolean.FALSE, "cabinet");

        // A null pkId means a new record, so nothing is loaded and the cabinet field stays hidden
        // from the first step.
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        if (pkId != null) {
            DynamicObject equipmentDO = BusinessDataServiceHelper.loadSingle(pkId, "bdm_tax_equipment");
            // 已激活或激活中的设备，不允许修改设备信息
            // bdm_tax_equipment{: equipmenttype 设备类型,
            // terminalno 设备id,
            // fjh 分机号,
            // equipmentno 交互编号,}
            String authStatus = equipmentDO.getString("authstatus");

            // LY服务器或类型为8的设备显示机柜
            if (EquipmentType.isLyServer(equipmentDO.getString("equipmenttype"))) {
                // The cabinet list is fetched by a source code: "0" for an LY server here and "1"
                // for type code "8" just below. Other types leave the cabinet hidden.
                showCabinet(equipmentDO, "0");
            }else if("8".equals(equipmentDO.getString("equipmenttype"))){
                showCabinet(equipmentDO, "1");
            }

            // Status "1" (active) and "2" (activating) freeze the device identity fields. These
            // are the same two states that block activation in the list plugin.
            if ("1".equals(authStatus) || "2".equals(authStatus)) {
                this.getView().setEnable(Boolean.FALSE, "epinfo",
                    "equipmentno", "equipmenttype", "cabinet", "terminalno", "fjh");
            }
        }
    }

    private void showCabinet(DynamicObject equipmentDO, String type) {
        // The options are loaded before setValue, so the saved cabinet code can match an entry in
        // the dropdown.
        this.getView().setVisible(Boolean.TRUE, "cabinet");
        ViewUtil.setDropDownViewData(this, "cabinet",
            new AddEquipmentControl().getCabinetListFromISMC(type));
        this.getView().getModel().setValue("cabinet", equipmentDO.getString("cabinet"));
    }

    @Override
    public void registerListener(EventObject e) {

        this.addItemClickListeners("toolbarap", "advcontoolbarap");

        this.addClickListeners("sync");

        BasedataEdit basedataEdit = this.getView().getControl("epinfo");

        // The null check lets the plugin work on a layout without an epinfo control; then no F7
        // filtering happens.
        if(basedataEdit != null){
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Concatenating with "" turns an empty field into the text "null" rather than throwing.
        String equipmentType = this.getModel().getValue("equipmenttype") + "";
        String devNo = this.getModel().getValue("equipmentno") + "";

        if ("sync".equals(itemKey)) {
            // The selected enterprise's id is checked for licensing. An unlicensed enterprise only
            // gets a tip, and no sync request is made.
            boolean enterpriseAuth = TaxUtils.isEnterpriseAuth(
                DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("epinfo")));
            if (enterpriseAuth) {
                // 同步限额
                new AddEquipmentControl().syncDevLimit(equipmentType, devNo, this);
            } else {
                this.getView().showTipNotification("税号还未授权，无法进行限额同步");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("equipmenttype".equals(name)) {
            new AddEquipmentControl().changeEquipmentType(e, this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        if ("epinfo".equals(name)) {
            // 企业列表只显示用户有权限的
            List<QFilter> list = new ArrayList<>();

            // 获取用户有权限的组织
            HasPermOrgResultImpl userHasPermEpInfo = OrgHelper.getUserHasPermEpInfo();
            // With all-org permission nothing is added. The list is still set, even when empty, so
            // the lookup shows every enterprise.
            if(!userHasPermEpInfo.hasAllOrgPerm()) {
                list.add(new QFilter("id", "in", userHasPermEpInfo.getHasPermOrgs()));
            }

            beforeF7SelectEvent.setCustomQFilters(list);
        }
    }

}

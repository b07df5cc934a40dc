/*
 * Backs the tax-device list page. setFilter limits rows to devices whose enterprise the user may
 * see. Activation runs in two phases. The click loads and checks every selected device, stores
 * their ids in the page cache and opens a confirm box. confirmCallBack reads those ids back, sends
 * one activation request per device through doEquipmentActiveRequest, and hands each success to
 * EquipmentListControl. The refresh item and the createNewData event both update LY server
 * activation state, and allocation opens an org-binding dialog for a single device.
 */
package kd.imc.bdm.formplugin.equipment;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.equipment.control.AddEquipmentControl;
import kd.imc.bdm.formplugin.equipment.control.EquipmentListControl;

/**
 * 基础数据->设备列表
 *
 */
public class EquipmentListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e ) {

        HasPermOrgResult result = OrgHelper.getUserHasPermEpInfo();

        // Only users without all-org permission get the extra epinfo id filter.
        if (!result.hasAllOrgPerm()) {
            e.getCustomQFilters().add(OrgHelper.getIdFilter(result.getHasPermOrgs(),"epinfo"));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("activate");
     }

    /**
     * The LY server activation state is refreshed whenever this event fires.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // 获取和更新LY服务器的激活状态
        new AddEquipmentControl().getLYIsActive();

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "activate":
                // Each selected device is checked before any confirm appears. The first failing
                // device throws and aborts the whole batch, so either all selected devices pass or
                // none reach the confirm.
                Object[] primaryKeyValues = ((IListView)this.getView()).getSelectedRows().getPrimaryKeyValues();
                // 从数据库加载选中的设备数据
                DynamicObject[] equipmentList = BusinessDataServiceHelper.load(primaryKeyValues,
                    EntityMetadataCache.getDataEntityType("bdm_tax_equipment"));

                // 循环遍历设备，校验是否可以激活
                for (DynamicObject equipmentDO : equipmentList) {
                    // 判断设备是否已经激活
                    if ("1".equals(equipmentDO.getString("authstatus"))) {
                        throw new KDBizException(String.format("设备编号%s已激活", equipmentDO.getString("equipmentno")));
                    } else if ("2".equals(equipmentDO.getString("authstatus"))) {
                        throw new KDBizException(String.format("设备编号%s激活中，请稍候", equipmentDO.getString("equipmentno")));
                    }
                    // 判断设备所属的企业税号是否已经授权
                    if (!TaxUtils.isEnterpriseAuth(DynamicObjectUtil.getDynamicObjectLongValue(equipmentDO.get("epinfo")))) {
                        throw new KDBizException(String.format("设备编号%s所属企业税号还未授权，请先前往'发票云-基础资料-许可授权'进行许可授权 ", equipmentDO.getString("equipmentno")));
                    }
                    // A cabinet is required for the same types that show the cabinet field on the
                    // edit form: LY servers and type code "8".
                    if((EquipmentType.isLyServer(equipmentDO.getString("equipmenttype")) || "8".equals(equipmentDO.getString("equipmenttype"))) && StringUtils.isEmpty(equipmentDO.getString("cabinet"))){
                        throw new KDBizException(String.format("设备编号%s未配置机柜信息，无法激活", equipmentDO.getString("equipmentno")));
                    }
                    // A disen value of "0" marks a disabled device, compared case-insensitively.
                    if("0".equalsIgnoreCase(equipmentDO.getString("disen"))){
                        throw new KDBizException(String.format("设备编号%s已被禁用无法激活", equipmentDO.getString("equipmentno")));
                    }
                }

                if (primaryKeyValues.length > 0) {
                    // The confirm box does not block. Its answer comes back later in
                    // confirmCallBack under the callback id "activate", so the cache written below
                    // is ready by then.
                    ViewUtil.openNormalConfirm(this, "请再次确认设备信息正确，激活成功后不可逆，确认激活？\n","activate");
                }
                // The ids are joined with a trailing comma. For example, 101 and 102 become
                // "101,102,", and String.split drops the trailing empty piece, so the callback
                // gets ["101","102"].
                StringBuilder sb = new StringBuilder();
                for (Object primaryKeyValue : primaryKeyValues) {
                    sb.append(primaryKeyValue).append(',');
                }
                // 更新pagecache的值
                this.getPageCache().put("selectList", sb.toString());
                break;
            case "refresh":
                // 获取和更新LY服务器的激活状态
                new AddEquipmentControl().getLYIsActive();
                break;
            case "allocation":
                // 设备单据分配组织
                Object[] rows = ((IListView)this.getView()).getSelectedRows().getPrimaryKeyValues();
                // Zero selected rows does nothing, and more than one only shows a tip, so exactly
                // one device is allocated.
                if(rows.length >0){
                    if(rows.length > 1){
                        this.getView().showTipNotification("列表只能勾选一个设备进行分配组织");
                        return;
                    }
                    DynamicObject equipmentDO = BusinessDataServiceHelper.loadSingle(rows[0],"bdm_tax_equipment");

                    DynamicObject epInfoDO = equipmentDO.getDynamicObject("epinfo");
                    // This looks up the org record flagged as the enterprise's main org
                    // (enterprisemainorg = "1"). A missing record stops the allocation with a tip.
                    QFilter qFilter = new QFilter("epinfo", "=", epInfoDO.getPkValue()).and("enterprisemainorg","=","1");
                    DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org",  "", qFilter.toArray());

                    if(org == null){
                        this.getView().showTipNotification("企业税号未关联组织");
                        return;
                    }

                    // These keys are the parameters the bdm_dev_bind_org dialog receives: device
                    // pk, device number, terminal number and the main org's pk.
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("equipmentid",equipmentDO.getPkValue());
                    customParams.put("devNo",equipmentDO.getString("equipmentno"));
                    customParams.put("terminalNo",equipmentDO.getString("terminalno"));
                    customParams.put("orgId",org.getPkValue());
                    ViewUtil.openDialog(this, customParams, "bdm_dev_bind_org", "bdm_dev_bind_org");

                }

                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {

        if ("activate".equals(closedEvent.getCallBackId())) {
            // Any answer other than Yes leaves every device untouched.
            if(closedEvent.getResult().name().equals("Yes")){
                String selectList = this.getPageCache().get("selectList");
                String[] ids = selectList.split(",");
                // 从数据库加载选中的设备数据
                DynamicObject[] equipmentList = BusinessDataServiceHelper.load(Arrays.stream(ids).map(Long::parseLong).toArray(),
                    EntityMetadataCache.getDataEntityType("bdm_tax_equipment"));

                // 创建 EquipmentListControl 实例
                EquipmentListControl control = new EquipmentListControl();
                // 循环遍历设备，并进行激活请求
                for (DynamicObject equipmentDO : equipmentList) {
                    // Requests run one by one. The first non-success response throws, so later
                    // devices are skipped, while earlier devices keep their activeEquipment
                    // result.
                    MsgResponse msgResponse = doEquipmentActiveRequest(equipmentDO);
                    if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                        // 设备激活成功，调用控制层处理激活结果
                        control.activeEquipment(equipmentDO);
                    } else {
                        // 如果激活失败，则抛出异常
                        throw new KDBizException("激活失败:" + msgResponse.getErrorMsg());
                    }
                }
                // 添加成功的通知
                this.getView().showSuccessNotification("激活成功");
                // The refresh operation reloads the list so the new statuses show.
                this.getView().invokeOperation("refresh");
            }
        }

    }

    /**
     * Builds the activation payload from the device and its enterprise: the tax number comes from
     * epinfo.number and the name from epinfo.name. It sends the payload to the "EquipmentActive"
     * service with a fresh UUID.next() id and returns the raw response for the caller to check.
     */
    public static MsgResponse doEquipmentActiveRequest(DynamicObject equipmentDO) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("devno", equipmentDO.getString("equipmentno"));
        jsonObject.put("devtype", equipmentDO.getString("equipmenttype"));
        // 企业信息
        jsonObject.put("taxno", equipmentDO.getString("epinfo.number"));
        jsonObject.put("taxname", equipmentDO.getString("epinfo.name"));
        jsonObject.put("fjh", equipmentDO.getString("fjh"));
        jsonObject.put("terminalcode", equipmentDO.getString("terminalno"));
        jsonObject.put("cabinet", equipmentDO.getString("cabinet"));
        return RequestUtils.doRequest(UUID.next(), "EquipmentActive", jsonObject);

    }

}

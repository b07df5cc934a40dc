/*
 * Helper called from an equipment form plugin that fetches hosting-cabinet lists, refreshes the
 * authorization status of stored equipment records and pulls invoice quota limits into the form
 * model. Remote calls go through RequestUtils.doRequest or SynchronizationQuotaHelper, and a reply
 * is acted on only when its error code equals the expected success code. syncDevLimit picks
 * componentSync or synLyServerQuota by equipment type; both append comma-terminated invoice type
 * codes to a StringBuilder it owns, which it trims and writes into invoicetypes.
 * changeEquipmentType reacts to a type change by resetting equipmentno and by showing, filling or
 * hiding the cabinet dropdown.
 */
package kd.imc.bdm.formplugin.equipment.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * Holds no state; every method works only on its arguments, on stored records or on the given
 * plugin's view and model.
 */
public class AddEquipmentControl {

    /**
     * Returns cabinet name mapped to id from a remote request whose payload carries the given
     * type. An empty map means the call failed or no cabinets came back, which changeEquipmentType
     * reports to the user. With duplicate names the id of the last entry wins, since later puts
     * overwrite earlier ones.
     */
    public HashMap<String,String> getCabinetListFromISMC(String type) {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("type",type);
        MsgResponse msgResponse;
        // Under unit test a fixed one-element reply is used instead of the remote call, so the
        // parsing path below still runs.
        if(UnitTestHelper.isUnitTest()){
            msgResponse=MsgResponse.valueOfSuccess("[{\"name\": \"ssss\", \"id\": \"1232434\"}]");
        }else {
             msgResponse= RequestUtils.doRequest(UUID.next(), "TrusteeServerInfo",jsonObject);

        }
        // Any error code other than the success code, in any letter case, yields an empty map.
        if(ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())){
            String respData = msgResponse.getRespData();
            JSONArray jsonArray=JSON.parseArray(respData);
            HashMap<String, String> cabinetMap = new HashMap<>();
            // Each array element is cast to JSONObject; for example [{"name":"A","id":"1"}] gives
            // {A=1}.
            for (Object item:jsonArray){
                JSONObject cabinet=(JSONObject)item;
                cabinetMap.put(cabinet.getString("name"),cabinet.getString("id"));
            }
            return cabinetMap;
        }
        return new HashMap<>();
    }

    /**
     * 对授权状态为2的设备，实时查询其激活状态，并更新到设备档案
     */
    public void getLYIsActive() {
        // Only records whose authstatus is "2" are loaded, and only equipmentno and authstatus are
        // fetched, which is all the request and the update need.
        QFilter qFilter=new QFilter("authstatus", "=", "2");
        DynamicObject[] objects=BusinessDataServiceHelper.load("bdm_tax_equipment","equipmentno, authstatus", qFilter.toArray());
        // With no matching records no request is sent.
        if(objects.length<1){
            return ;
        }
        // The loaded records go out as a list of maps; the reply is read as an array of objects
        // carrying devno and status.
        MsgResponse msgResponse= RequestUtils.doRequest(UUID.next(), "GetLyActive", DynamicObjectUtil.dynamicObjects2ListMap(objects,true));
        if(ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())){
            String respData = msgResponse.getRespData();
            JSONArray jsonArray=JSON.parseArray(respData);
            for (Object item:jsonArray){
                JSONObject replyEntry=(JSONObject)item;
                // Each reply entry is compared with every loaded record by device number, so work
                // grows as replies times records. A record with no matching reply keeps its
                // status, and records sharing a number are all updated.
                for (DynamicObject dynamicObject:objects){
                    if(replyEntry.getString("devno").equals(dynamicObject.getString("equipmentno"))){
                        dynamicObject.set("authstatus", replyEntry.getString("status"));
                    }
                }
            }
            // All loaded records are saved in one call, changed or not; on a failed reply nothing
            // is saved.
            ImcSaveServiceHelper.update(objects);
        }
    }

    /**
     * 同步限额：设备类型为0、1、2时按税控组件同步，联云服务器类设备按发票种类同步，
     * 其余类型暂不支持；同步到的发票种类写入invoicetypes字段
     */
    public void syncDevLimit(String equipmentType, String devNo,AbstractFormPlugin plugin) {
        // Receives codes as "code," pieces from the sync method; the trailing comma is cut before
        // writing.
        StringBuilder invoiceTypes = new StringBuilder();
        if ("0".equals(equipmentType)
                || "1".equals(equipmentType)
                || "2".equals(equipmentType)) {
            componentSync(equipmentType,devNo,invoiceTypes,plugin);
        }else if(EquipmentType.isLyServer(equipmentType)){
            synLyServerQuota(devNo,invoiceTypes,plugin);
        } else {
            plugin.getView().showTipNotification("暂不支持该类型设备同步限额");
        }
        // Stays empty when the sync failed or the type is unsupported, so invoicetypes then keeps
        // its old value. For example "004,007," is written as "004,007".
        if (invoiceTypes.length() > 0) {
            plugin.getView().getModel().setValue("invoicetypes", invoiceTypes.substring(0, invoiceTypes.length() - 1));
        }
    }

    /**
     * Success is an errcode of "0". The quota object sjd decides both which codes are appended and
     * which four quota fields are filled; the two remaining quota fields are cleared. A
     * MsgException from the helper, or a failure code, ends as a tip notification with nothing
     * written.
     */
    public void componentSync(String equipmentType,String devNo, StringBuilder invoiceTypes,AbstractFormPlugin plugin) {
        try {
            JSONObject resp = SynchronizationQuotaHelper.synEntityUKeyQuota(devNo);
            if ("0".equals(resp.get("errcode"))) {
                JSONObject sjd = resp.getJSONObject("sjd");
                //根据返回的限额字段拼接发票种类
                if (sjd.containsKey("zyfpkpxe")) {
                    invoiceTypes.append("004,");
                }
                if (sjd.containsKey("ptfpkpxe")) {
                    invoiceTypes.append("007,");
                }
                if (sjd.containsKey("djdpfpkpxe")) {
                    invoiceTypes.append("026,");
                }
                if (sjd.containsKey("djdpzyfpkpxe")) {
                    invoiceTypes.append("028,");
                }
                // Each field is set from sjd even when its key is absent; get then returns null
                // and the field is set to null.
                plugin.getView().getModel().setValue("paperzticketquota", sjd.get("zyfpkpxe"));
                plugin.getView().getModel().setValue("paperpticketquota", sjd.get("ptfpkpxe"));
                plugin.getView().getModel().setValue("electzticketquota", sjd.get("djdpzyfpkpxe"));
                plugin.getView().getModel().setValue("electpticketquota", sjd.get("djdpfpkpxe"));
                // This path fills no single-ticket or motor quota, so these two fields are blanked
                // and values from an earlier sync do not remain.
                plugin.getView().getModel().setValue("ticketquota", "");
                plugin.getView().getModel().setValue("motorticketquota", "");
            } else {
                // The failure message names the device type by looking up the combo item for
                // equipmentType on the form's equipmenttype control.
                ComboEdit equipmentTypeEdit= plugin.getControl("equipmenttype");
                ComboProp comboProp=(ComboProp)equipmentTypeEdit.getProperty();
                plugin.getView().showTipNotification("请检查"+comboProp.getItemByName(equipmentType) + resp.get("description"), 2000);
            }
        } catch (MsgException msg) {
            plugin.getView().showTipNotification(msg.getErrorMsg());
        }
    }

    /**
     * Success here is error code "0000". The reply is a JSON array of maps with invoiceType and
     * limit; each known code appends itself to invoiceTypes and writes its limit into the matching
     * quota field, and unknown codes are ignored. Unlike componentSync, fields for codes missing
     * from the reply are not cleared.
     */
    public void synLyServerQuota(String devNo, StringBuilder invoiceTypes,AbstractFormPlugin plugin) {
        MsgResponse resp = SynchronizationQuotaHelper.synLyServerQuota(devNo);
        if ("0000".equals(resp.getErrorCode())) {
            String json = resp.getRespData();
            if (StringUtils.isNotEmpty(json)) {
                List<Map> list = JSON.parseArray(json, Map.class);
                for (Map map : list) {
                    // String concatenation turns a missing limit into the text "null".
                    String num = map.get("limit") + "";
                    switch (map.get("invoiceType") + "") {
                        case "004":
                            invoiceTypes.append("004,");
                            plugin.getView().getModel().setValue("paperzticketquota", num);
                            break;
                        case "007":
                            invoiceTypes.append("007,");
                            plugin.getView().getModel().setValue("paperpticketquota", num);
                            break;
                        case "028":
                            invoiceTypes.append("028,");
                            plugin.getView().getModel().setValue("electzticketquota", num);
                            break;
                        case "026":
                            invoiceTypes.append("026,");
                            plugin.getView().getModel().setValue("electpticketquota", num);
                            break;
                        case "025":
                            invoiceTypes.append("025,");
                            plugin.getView().getModel().setValue("ticketquota", num);
                            break;
                        case "005":
                            invoiceTypes.append("005,");
                            plugin.getView().getModel().setValue("motorticketquota", num);
                            break;
                            default:
                                break;
                    }
                }
            } else {
                // An empty reply on a success code fills nothing and leaves invoiceTypes empty.
                plugin.getView().showTipNotification("同步限额失败：联云同步限额返回空", 2000);
            }
        } else {
            plugin.getView().showTipNotification(resp.getErrorMsg(), 2000);
        }
    }

    public void changeEquipmentType(PropertyChangedArgs e,AbstractFormPlugin plugin) {
        // Only the first entry of the change set is read. Switching to type "3" fills equipmentno
        // with a value from RandomString; switching away from "3" clears it.
        if ("3".equals(e.getChangeSet()[0].getNewValue())) {
            plugin.getView().getModel().setValue("equipmentno", RandomString.nextString(10, true, true));
        }
        if ("3".equals(e.getChangeSet()[0].getOldValue())) {
            plugin.getView().getModel().setValue("equipmentno", "");
        }
        //联云服务器类或类型8的设备显示机柜，并加载托管机柜列表
        if(EquipmentType.isLyServer((String)e.getChangeSet()[0].getNewValue())){
            plugin.getView().setVisible(true,new String[]{"cabinet"});
            // Server-type equipment asks for cabinets with type "0" and type "8" with type "1";
            // both show the cabinet field and fill its dropdown from the name-to-id map.
            HashMap<String, String> map=getCabinetListFromISMC("0");
            if(map.isEmpty()){
                plugin.getView().showTipNotification("托管机柜列表为空，请先到税控系统云添加机柜信息");
            }else {
                ViewUtil.setDropDownViewData(plugin, "cabinet", map);
            }
        }else if("8".equals(e.getChangeSet()[0].getNewValue())){
            plugin.getView().setVisible(true,new String[]{"cabinet"});
            HashMap<String, String> map=getCabinetListFromISMC("1");
            if(map.isEmpty()){
                plugin.getView().showTipNotification("托管机柜列表为空，请先到税控系统云添加机柜信息");
            }else {
                ViewUtil.setDropDownViewData(plugin, "cabinet", map);
            }
        }else {
            // Any other type hides the cabinet field without clearing its value.
            plugin.getView().setVisible(false,new String[]{"cabinet"});
        }
    }
}

/*
 * Keeps the SMS setting list in step with external audit results and offers a submit action.
 * Before the list binds its data, every setting still in the auditing status is loaded. Its
 * signature and content ids are queried through SmsSettingHelper, and the rows are updated from
 * the results and saved. The toolbar item registered under submit_audit runs checkSmsSettingList
 * first, which blocks an empty selection, approved rows and an oversized selection. It then
 * reloads each selected setting, hands it to the helper for submission and refreshes the list.
 */
package kd.imc.bdm.formplugin.customsms;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.bo.SmsSettingParamBO;
import kd.imc.bdm.common.enums.SmsBillStatusEnum;
import kd.imc.bdm.common.helper.SmsSettingHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 功能描述：短信配置列表插件
 */
public class SmsSettingListPlugin extends AbstractListPlugin {

    /**
     * Item key shared by registerListener and itemClick; both must use the same value for the
     * click to reach this plugin.
     */
    private static final String SUBMIT_AUDIT = "submit_audit";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(SUBMIT_AUDIT);
    }

    /**
     * 列表界面数据绑定前事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Only settings whose billstatus equals the auditing status text are polled, so settings
        // already approved or rejected are not queried again here.
        QFilter filter = new QFilter("billstatus", "=", SmsBillStatusEnum.AUDITTING.getStatusText());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bdm_sms_setting", "id,billstatus,dxqmid,dxqm_status,dxnrid,dxnr_status,failreason", filter.toArray());
        // With nothing pending, no remote query and no save are made.
        if (null == dynamicObjects || 0 == dynamicObjects.length) {
            return;
        }
        SmsSettingParamBO smsSettingParam = SmsSettingHelper.getSmsSettingParam();
        // Blank ids are dropped, so a setting whose signature or content has no id is left out of
        // that query. The two id lists can differ in length and neither is deduplicated.
        List<String> dxqmIds = Arrays.stream(dynamicObjects).filter(item -> StringUtils.isNotEmpty(item.getString("dxqmid"))).map(item -> item.getString("dxqmid")).collect(Collectors.toList());
        List<String> dxnrIds = Arrays.stream(dynamicObjects).filter(item -> StringUtils.isNotEmpty(item.getString("dxnrid"))).map(item -> item.getString("dxnrid")).collect(Collectors.toList());
        // Signatures are queried with the key sid and content templates with smscode, each through
        // its own approval endpoint taken from the parameter object.
        Map<String, JSONObject> smsSignatureMap = SmsSettingHelper.querySmsAuditResult(smsSettingParam, smsSettingParam.getSmsSignatureApproveGets(), "sid", dxqmIds);
        Map<String, JSONObject> smsModuleMap = SmsSettingHelper.querySmsAuditResult(smsSettingParam, smsSettingParam.getSmsModuleApproveGets(), "smscode", dxnrIds);
        updateSmsSettingListStatus(dynamicObjects, smsSignatureMap, smsModuleMap);
    }

    /**
     * 根据审核结果更新短信配置状态并保存
     */
    private void updateSmsSettingListStatus(DynamicObject[] dynamicObjects, Map<String, JSONObject> smsSignatureMap, Map<String, JSONObject> smsModuleMap) {
        // Each pending row is updated in memory first, and all rows are saved together in a single
        // call after the loop.
        for (DynamicObject dynamicObject : dynamicObjects) {
            SmsSettingHelper.updateSmsSettingStatus(smsSignatureMap, smsModuleMap, dynamicObject);
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Clicks on any other toolbar item are ignored by this plugin.
        if (!SUBMIT_AUDIT.equals(evt.getItemKey())) {
            return;
        }
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        //校验短信配置单据是否满足提交要求
        if (checkSmsSettingList(selectedRows)) {
            // A true result means the check has already shown its own message, so the submit stops
            // without loading anything.
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
        // The selected rows are reloaded from the database with the fields the submit needs,
        // instead of using the list's row data.
        DynamicObject[] loadSettings = BusinessDataServiceHelper.load("bdm_sms_setting", "id,formworkcontent,applyreason,billstatus,dxqmid,dxqm_status,dxnrid,dxnr_status", idFilter.toArray());
        for (DynamicObject loadSetting : loadSettings) {
            try {
                SmsSettingHelper.submitAndAudit(loadSetting);
            } catch (Exception e) {
                // The first failure ends the loop with a business exception. Settings after it are
                // not submitted, those before it have already been processed, and the success
                // message and refresh are skipped.
                throw new KDBizException(String.format("提交审核异常:%s", e.getMessage()));
            }
        }
        this.getView().showMessage("提交审批成功");
        // Refreshing reloads the list so the statuses changed by the submission are displayed.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 校验短信配置单据是否满足提交要求
     */
    private boolean checkSmsSettingList(ListSelectedRowCollection selectedRows) {
        // Checks run in order: empty selection, then approved rows, then the count limit, which
        // SmsSettingHelper applies using this plugin to report its message.
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showMessage("请先勾选短信配置");
            return true;
        }
        // Only the approved status blocks submission; rows in any other status, including ones
        // already auditing, pass this check.
        List<ListSelectedRow> approvedRows = selectedRows.stream().filter(row -> SmsBillStatusEnum.AUDIT_SUCCESS.getStatusText().equals(row.getBillStatus())).collect(Collectors.toList());
        if (0 < approvedRows.size()) {
            StringBuilder errorMsg = new StringBuilder();
            for (ListSelectedRow listSelectedRow : approvedRows) {
                // Each approved row adds one line with its bill number and status description. For
                // example, two approved rows give two lines followed by the closing sentence.
                errorMsg.append("单据编号:").append(listSelectedRow.getBillNo()).append(",").append("审核状态是:").append(SmsBillStatusEnum.getDescription(listSelectedRow.getBillStatus())).append(System.lineSeparator());
            }
            errorMsg.append("不能继续提交审批!");
            this.getView().showMessage(errorMsg.toString());
            return true;
        }
        //校验提交审批的数量
        return SmsSettingHelper.checkSubmitAuditSize(this, selectedRows.size());
    }
}

/*
 * Lists the electronic-invoice accounts that the user may see, and drives the authorization
 * workflow from the toolbar. setFilter keeps only rows whose tax number is in the user's permitted
 * set. "importcode" opens the activation-code dialog, and "update" re-runs the authorization
 * import and shows its counts. "upgrade" opens an enterprise picker; closedCallBack stores the
 * picked keys in the page cache under "eppks" and then opens the email dialog. When that dialog
 * returns an address, the same callback reads the keys back from the cache and emails activation
 * codes for those enterprises' tax numbers. "assign_lower_level" opens an org-assignment dialog
 * for one selected account.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleActiveProcessDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * @Description 取得授权-数电发票账号管理列表页面
 */

public class AllEinvoiceAccountListPlugin extends AbstractListPlugin {
    private static final Log LOGGER = LogFactory.getLog(AllEinvoiceAccountListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"importcode", "update"});
    }

    /**
     * Appends a "taxno in" filter built from the tax numbers the current user holds permission
     * for, on top of any existing filters.
     */
    public void setFilter(SetFilterEvent e) {
        Set<String> taxNoSet = OrgHelper.getUserHasPermTaxNo();
        LOGGER.info(String.format("userHasPermTaxNo:%s", JSONObject.toJSON(taxNoSet)));
        QFilter filter = new QFilter("taxno", "in", taxNoSet);
        e.getCustomQFilters().add(filter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "importcode":
                ViewUtil.openDialog(this, null, "import_active_code", "import_active_code");
                break;
            case "update":
                LOGGER.info("updateimportcode");
                // Refreshing is allowed only if the tenant is authorized or the list already holds
                // authorization info; otherwise the user is asked to import a code first.
                if (!AllEleAuthHelper.isTenantAuthed() && !AllEleAuthHelper.isListExistAuthInfo()) {
                    this.getView().showTipNotification("请先导入激活码");
                    return;
                }
                // Passes null instead of a code, unlike the import dialog, which passes the
                // entered code.
                AllEleActiveProcessDTO dto = AllEleAuthHelper.saveAuthAndEpInfo(null);
                Integer totalQueryNum = dto.getTotalQueryNum();
                Integer success = dto.getSuccessNum();
                // The number not imported is derived as total minus successes; for example, 10
                // allowed with 7 imported reports 3.
                int error = totalQueryNum - success;
                //弹窗信息
                String totalDescription = "本次更新可导入" + totalQueryNum + "条数据，本次导入成功" + success + "条，未导入" + error + "条。";
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("activeSuccess", this);
                String description = AllEleAuthHelper.getDescription();
                this.getView().showConfirm(totalDescription, description, MessageBoxOptions.OK, ConfirmTypes.Default, confirmCallBacks);
                break;
            case "upgrade":
                Set<Long> needShowEpIdSet = AllEleAuthHelper.needShowEpIdSet();
                // Only enterprises returned by needShowEpIdSet are offered in the picker.
                QFilter filter = new QFilter("id", "in", needShowEpIdSet.toArray());
                // The action id "chooseEpInfo" is what closedCallBack uses to recognize the
                // picker's returned selection.
                ViewUtil.openListPage(this, filter, "bdm_enterprise_bas_layout", "chooseEpInfo", true, true, null, null,
                        "企业列表");

                break;
            case "assign_lower_level":
                ListSelectedRowCollection selectedRow = ((IListView) this.getView()).getSelectedRows();
                Object[] primaryKeyValues = selectedRow.getPrimaryKeyValues();
                // With no row selected nothing happens, and more than one selected row is refused.
                if (primaryKeyValues.length > 0) {
                    if (primaryKeyValues.length > 1) {
                        this.getView().showTipNotification("列表只能勾选一个设备进行分配组织");
                        return;
                    }
                    DynamicObject eInvoiceObj = BusinessDataServiceHelper.loadSingle(primaryKeyValues[0], "bdm_einvoice_account");
                    // The organization comes from the account's linked enterprise record; if that
                    // record has no org, the dialog is not opened.
                    DynamicObject epInfoDO = eInvoiceObj.getDynamicObject("epinfo");
                    DynamicObject org = epInfoDO.getDynamicObject("org");
                    if (org == null) {
                        this.getView().showTipNotification("企业税号未关联组织");
                        return;
                    }
                    // The assignment dialog receives the account's primary key as "equipmentid"
                    // and the enterprise's org key as "orgId".
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("equipmentid", eInvoiceObj.getPkValue());
                    customParams.put("orgId", org.getPkValue());
                    ViewUtil.openDialog(this, customParams, "bdm_issue_auth_org", "bdm_issue_auth_org");
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The list refreshes after every dialog closes, whichever dialog it was.
        this.getView().invokeOperation("refresh");
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if ("chooseEpInfo".equalsIgnoreCase(actionId) && null != returnData) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
            Object[] pks = collection.getPrimaryKeyValues();
            if (pks.length > 0) {
                // The keys are kept as a JSON string in the page cache because the email dialog's
                // callback arrives in a later, separate closedCallBack call.
                this.getPageCache().put("eppks", JSONObject.toJSONString(pks));
                ViewUtil.openDialog(this, null, "bdm_auth_email", "bdm_auth_email");
            }
        }
        if ("bdm_auth_email".equals(actionId)) {
            // The email dialog returns data only when its OK passes validation, so a cancelled
            // dialog skips sending.
            if (StringUtils.isNotBlank(returnData)) {
                try {
                    String eppks = this.getPageCache().get("eppks");
                    JSONArray jsonArray = JSONObject.parseArray(eppks);
                    Object[] pkArray = jsonArray.toArray();
                    // Loads the chosen enterprises and collects each one's "number" field as the
                    // tax number list sent with the email.
                    DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo", true), new QFilter("id", "in", pkArray).toArray());
                    ArrayList<String> taxNoList = new ArrayList<>();
                    for (DynamicObject epInfo : epInfos) {
                        taxNoList.add(epInfo.getString("number"));
                    }
                    String email = (String) returnData;
                    try {
                        sendActiveEmail(email, taxNoList);
                    } catch (KDBizException e) {
                        String message = e.getMessage();
                        String lowerErrorMsg = String.valueOf(message).toLowerCase();
                        // A failure whose message contains both "read" and "out" still marks the
                        // enterprises as emailed before rethrowing; the outer catch then shows the
                        // message.
                        if (lowerErrorMsg.contains("read") && lowerErrorMsg.contains("out")) {
                            AllEleAuthHelper.markEnterpriseIsAllSendEmail(taxNoList);
                        }
                        throw e;
                    }

                    // Enterprises are marked as emailed only after sendActiveEmail returns without
                    // throwing.
                    AllEleAuthHelper.markEnterpriseIsAllSendEmail(taxNoList);
                    String start = String.format("已推送激活数电开票邮件至邮箱：%s。", email);
                    String tip = start + System.lineSeparator() + "请将邮件中的激活码导入本页面。";
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("tip", tip);
                    ViewUtil.openDialog(this, params, "bdm_tips", null);
                } catch (Exception e) {
                    LOGGER.error("bdm_auth_email" + e.getMessage(), e);
                    this.getView().showErrorNotification(e.getMessage());
                }
            }
        }
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Acknowledging the update summary refreshes the list so the newly imported rows appear.
        if ("activeSuccess".equals(callBackId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Treats any response error code other than the SUCCESS code as a failure and throws a
     * KDBizException with the response message, or a default text if that message is blank.
     */
    private void sendActiveEmail(String activeEmail, List<String> taxNoList) {
        MsgResponse response = AllEleAuthHelper.sendAuthEmail(activeEmail, taxNoList);
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            String errorMsg = response.getErrorMsg();
            if (StringUtils.isBlank(errorMsg)) {
                errorMsg = "发送激活邮件失败";
            }
            throw new KDBizException(errorMsg);
        }
    }
}

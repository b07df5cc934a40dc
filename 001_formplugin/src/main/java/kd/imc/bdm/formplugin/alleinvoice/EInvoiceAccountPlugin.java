/*
 * Shows a grid of e-tax bureau accounts and keeps each row's login and auth status current. On
 * every data bind, each enabled row's account is checked against the login service, and row
 * operations that don't apply are hidden. Toolbar items take one of two paths. Enable and disable
 * write the stored record straight away. Save validates the default-business rules, pushes each
 * default account to the auth helper and then saves. After a successful login or auth operation,
 * the first selected row is checked again, and is either marked done or sent to the
 * "bdm_tax_login" dialog. When that dialog closes, closedCallBack writes its result to whichever
 * row is selected at that moment.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.allele.AllEleLonType;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.dto.allele.TenantAuthDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

public class EInvoiceAccountPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        //每次打开页面确认下该租户登录的状态
        refreshLoginAndAuthStatus();
    }

    /**
     * Writes "1" or "0" into the loginstatus and authstatus columns for each row, using the row
     * index so that the same index also drives hideOperates.
     */
    private void refreshLoginAndAuthStatus() {
        IDataModel model = getModel();
        DynamicObjectCollection items = model.getEntryEntity("entryentity");
        String taxNo = (String) model.getValue("taxno");
        // One request object is reused for every row, and only the account is overwritten on each
        // pass, so anything set here applies to all calls.
        AllEleLoginRequestDTO loginRequest = new AllEleLoginRequestDTO();
        loginRequest.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        if (null == items) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // These rows never call the service, so their status columns keep whatever values were
            // loaded.
            if (!"1".equals(item.getString("isenable")) || "4".equals(item.getString("accounttype"))) {
                //未启用或者账号类型为4的账号,隐藏登录和认证的按钮
                hideOperates(i, "login", "auth");
                continue;
            }
            String account = item.getString("account");
            loginRequest.setAccount(account);
            AllEleResponseDTO<AllEleLoginResponseDTO> response = AllEleServiceHelper.eleLogin(taxNo, loginRequest);
            // When the response is not a success, the status columns stay as loaded, but the
            // default login type and the type "2" handling below still run.
            if (response.getSuccess()) {
                AllEleLoginResponseDTO data = response.getData();
                // An e-tax account type of null or -1 is read as not logged in, so the login
                // button stays visible.
                if (data.getEtaxAccountType() == null || data.getEtaxAccountType() == -1) {
                    model.setValue("loginstatus", "0", i);
                } else {
                    hideOperates(i, "login");
                    model.setValue("loginstatus", "1", i);
                }
                if (data.getNeedAuth()) {
                    model.setValue("authstatus", "0", i);
                } else {
                    model.setValue("authstatus", "1", i);
                }
            }
            //没有设置过登录方式时设置默认值
            if (StringUtils.isBlank(item.getString("logintype"))) {
                model.setValue("logintype", "1", i);
            }
            //该类型账号不显示认证操作和认证状态
            if ("2".equals(item.getString("accounttype"))) {
                hideOperates(i, "auth");
                model.setValue("authstatus", "", i);
            }
        }
        //防止校验弹窗
        getModel().setDataChanged(false);
    }

    /**
     * Hides the given operation keys in the "operationcolumnap" column for that one row only,
     * leaving the other rows unchanged.
     */
    private void hideOperates(int index, String... operates) {
        EntryGrid entryGrid = this.getControl("entryentity");
        List<String> opeIds = new ArrayList<>(Arrays.asList(operates));
        entryGrid.hideOperateItems("operationcolumnap", index, opeIds);
    }

    @Override
    public void registerListener(EventObject e) {
        // Both toolbars feed the same itemClick, which dispatches only on the item key.
        this.addItemClickListeners("advcontoolbarap", "tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "enabled":
                setEnable(Boolean.TRUE);
                break;
            case "disabled":
                setEnable(Boolean.FALSE);
                break;
            case "save":
                setDefault();
                break;
            default:
                break;
        }
    }

    /**
     * First pass validates every row and counts defaults. Second pass sends the defaults to the
     * auth helper. Example: defaultbusiness "1" (issuing) on accounttype "2" throws here. Only
     * accounttype "3" may hold business "3".
     */
    private void setDefault() {
        DynamicObjectCollection items = getModel().getEntryEntity("entryentity");
        int issueDefaultNum = 0;
        int inputDefaultNum = 0;
        for (DynamicObject item : items) {
            String defaultBusiness = item.getString("defaultbusiness");
            String accountType = item.getString("accounttype");
            if ("1".equals(defaultBusiness) && ("2".equals(accountType) || "4".equals(accountType))) {
                throw new KDBizException(String.format("电子税局账号%s在税局无开票权限，默认业务不能设置为开票管理。", item.getString("account")));
            }
            if ("2".equals(defaultBusiness) && ("1".equals(accountType) || "4".equals(accountType))) {
                throw new KDBizException(String.format("电子税局账号%s在税局无收票权限，默认业务不能设置为收票管理。", item.getString("account")));
            }
            if ("3".equals(defaultBusiness) && !"3".equals(accountType)) {
                throw new KDBizException(String.format("电子税局账号%s在税局无开票+收票权限，默认业务不能设置为开票管理+收票管理。", item.getString("account")));
            }
            // Only rows flagged as default are counted. Two enabled default rows whose business
            // both pass isOutputBusiness make issueDefaultNum 2, which throws below.
            if ("1".equals(item.get("isdefault"))) {
                String isEnable = item.getString("isenable");
                if (!"1".equals(isEnable)) {
                    throw new KDBizException(String.format("默认账号:%s必须启用", item.getString("account")));
                }
                if (AllEleAuthHelper.isOutputBusiness(defaultBusiness)) {
                    issueDefaultNum++;
                }
                if (AllEleAuthHelper.isInputBusiness(defaultBusiness)) {
                    inputDefaultNum++;
                }
            }
        }
        if (items.size() > 0) {
            if (issueDefaultNum > 1) {
                throw new KDBizException("默认业务包含开票管理的默认账号只能有1个");
            }
            if (inputDefaultNum > 1) {
                throw new KDBizException("默认业务包含收票管理的默认账号只能有1个");
            }
        }
        // This runs only once every row has passed validation, so a rule failure means no default
        // is sent to the auth helper.
        DynamicObject entity = getModel().getDataEntity();
        for (DynamicObject item : items) {
            if (!"1".equals(item.get("isdefault"))) {
                //非默认账号不去设置该账号为默认
                continue;
            }
            // Default rows with a blank business or account type are skipped without any message.
            if (StringUtils.isBlank(item.getString("defaultbusiness"))) {
                continue;
            }
            if (StringUtils.isBlank(item.getString("accounttype"))) {
                continue;
            }
            String defaultBusiness = item.getString("defaultbusiness");
            String account = item.getString("account");
            // Each default row gets a fresh DTO built from the header's client id, secret,
            // encryption key and tenant number.
            TenantAuthDTO tenantInfo = new TenantAuthDTO();
            String companyOuNo = entity.getString("companyouno");
            tenantInfo.setClientId(entity.getString("clientid"));
            tenantInfo.setClientSecret(entity.getString("clientsecret"));
            tenantInfo.setEncKey(entity.getString("encryptkey"));
            tenantInfo.setTenantNo(entity.getString("tenantno"));
            AllEleAuthHelper.setDefault(tenantInfo, account, companyOuNo, defaultBusiness);
        }
        // Saving and refreshing happen only after every qualifying default row has been sent.
        getView().invokeOperation("save");
        getView().invokeOperation("refresh");
    }

    /**
     * Works on the record loaded from the database, not on the form model. Unsaved edits in the
     * form are therefore left out and are replaced by the refresh. Selected grid indexes are
     * applied directly to the loaded entry collection.
     */
    private void setEnable(Boolean enable) {
        EntryGrid grid = this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObject entity = getModel().getDataEntity();
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_einvoice_account",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_einvoice_account", true),
                new QFilter("id", "=", entity.getPkValue()).toArray());
        // With no stored record, nothing is saved, but the refresh still runs.
        if (array.length > 0) {
            DynamicObjectCollection items = array[0].getDynamicObjectCollection("entryentity");
            // Saving comes after this loop, so disabling a default row throws before any row is
            // written. Enabling a default row is allowed.
            for (int selectRow : selectRows) {
                String isDefault = items.get(selectRow).getString("isdefault");
                if ("1".equals(isDefault) && !enable) {
                    throw new KDBizException("默认账号不能被禁用");
                }
                items.get(selectRow).set("isenable", (enable ? "1" : "0"));
            }
            SaveServiceHelper.save(new DynamicObject[]{array[0]});
        }
        getView().invokeOperation("refresh");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A missing or failed result skips everything, so the service is contacted only after the
        // operation itself succeeded.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        EntryGrid grid = this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        switch (operateKey) {
            case "login":
            case "auth":
                // Only the first selected row is handled, even when several are selected.
                loginOrAuth(selectRows[0], operateKey);
                break;
            case "refreshstatus":
                this.refreshLoginAndAuthStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Calls the login service for one row. The existing comment below explains when the dialog
     * opens. Otherwise only the status that matches operateKey is set to "1" locally.
     */
    private void loginOrAuth(int selectRow, String operateKey) {
        IDataModel model = getModel();
        String taxNo = (String) model.getValue("taxno");
        AllEleLoginRequestDTO loginRequest = new AllEleLoginRequestDTO();
        loginRequest.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        if ("auth".equals(operateKey)) {
            loginRequest.setCheckAuth(Boolean.TRUE);
        } else {
            loginRequest.setCheckAuth(Boolean.FALSE);
        }
        String account = (String) model.getValue("account", selectRow);
        // Account type "2" is sent as operation type "2". Every other type, including blank, is
        // sent as "1".
        loginRequest.setOperationType("2".equals(model.getValue("accounttype", selectRow)) ? "2" : "1");
        loginRequest.setAccount(account);
        AllEleResponseDTO<AllEleLoginResponseDTO> loginInfo = AllEleServiceHelper.eleLogin(taxNo, loginRequest);
        if (!loginInfo.getSuccess()) {
            String description = loginInfo.getDescription();
            // The fully qualified commons-lang StringUtils is used here because the kd.bos
            // StringUtils is the one imported. A blank description falls back to a generic
            // login-failed message.
            getView().showErrorNotification(org.apache.commons.lang.StringUtils.isBlank(description) ? "登录失败" : description);
            return;
        }
        AllEleLoginResponseDTO data = loginInfo.getData();
        // The login dialog opens when auth is needed, or when the login is not automatic and the
        // e-tax type is null or -1. The result arrives in closedCallBack under the action id
        // "bdm_tax_login".
        if (data.getNeedAuth() || (!AllEleLonType.AUTO_LOGIN.equals(data.getLoginType())
                && (data.getEtaxAccountType() == null || data.getEtaxAccountType() == -1))) {
            // closedCallBack reads "checkAuth" back from the returned response's custom params to
            // decide whether to mark auth done.
            Map<String, Object> map = new HashMap<>(4);
            map.put("taxNo", taxNo);
            map.put("account", account);
            map.put("longLinkName", loginInfo.getData().getLongLinkName());
            map.put("loginWebUrls", loginInfo.getData().getLoginWebUrl());
            map.put("loginType", model.getValue("logintype", selectRow));
            map.put("checkAuth", "auth".equals(operateKey) ? "1" : "0");
            ViewUtil.openDialog(this, map, "bdm_tax_login", "bdm_tax_login");
        } else {
            if ("auth".equals(operateKey)) {
                model.setValue("authstatus", "1", selectRow);
            } else {
                model.setValue("loginstatus", "1", selectRow);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closing the dialog without return data, or under any other action id, leaves the row
        // unchanged. Otherwise the login is always marked done, auth only when checkAuth is "1",
        // and the login button is hidden.
        if ("bdm_tax_login".equals(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() != null) {
                AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO) closedCallBackEvent.getReturnData();
                boolean checkAuth = "1".equals(response.getCustomParams().get("checkAuth"));
                EntryGrid grid = this.getControl("entryentity");
                int selectRow = grid.getSelectRows()[0];
                IDataModel model = getModel();
                model.setValue("loginstatus", "1", selectRow);
                if (checkAuth) {
                    model.setValue("authstatus", "1", selectRow);
                }
                hideOperates(selectRow, "login");
            }
        }
    }

}

/*
 * Shows and edits one organisation's enterprise record: tax name and number, qualification and
 * tobacco dates, CA certificate, default device and terminal, e-invoice channel fields, business
 * licence file and the seller address rows. afterCreateNewData resolves the organisation id and
 * stores it in the page cache, and initData then reloads the record through getCurrentEditOrg and
 * fills the model, switching the Edit and Save buttons between read-only and edit mode. The Save
 * item runs saveOrgInfo, which validates and then calls doSaveDB to write the organisation,
 * qualification and enterprise rows in one transaction. Per-page state lives in the page cache,
 * including the org id, the cached enterprise name, the NEED_SAVE_ENTERPRISE flag and the edit
 * marker. Seller address rows are changed through a dialog and confirm boxes whose callbacks
 * refresh the view and reload it in edit mode.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.AllEInvoiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.CAService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.org.control.OrgEditControl;

/**
 * Implements UploadListener so the licence upload button reports to beforeUpload and afterUpload
 * here. The class holds no instance fields beyond constants, so everything that must survive
 * between events goes through the page cache under string keys.
 */
public class OrgEditPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log LOGGER = LogFactory.getLog(OrgEditPlugin.class);

    private static final String KEY_SAVE = "save";

    private static final String KEY_EDIT="edit";

    private static final String KEY_COTENT_FLEX = "cotentflex";

    /**
     * Page-cache key for the organisation id, stored as a decimal string. afterCreateNewData
     * writes it, and every reload parses it with Long.parseLong or Long.valueOf, so a missing
     * entry throws instead of loading nothing.
     */
    private static final String EDIT_ORGID ="OrgEditPluginOrgId";

    private static final String EVENT_UPDATE_BUYER_TAX_NO = "updateBuyerTaxNo";

    private static final String KEY_CA_CREATE ="createca";

    private static final String KEY_UPDATE_CA ="updateca";

    private static final String KEY_EP_QUALIFICATION = "epqualification";

    private static final String KEY_EP_DEFAULTEQUIPMENT = "defaultequipment";

    private static final String KEY_TOBACCO_DATE = "tobaccodate";

    private static final String KEY_TOBACCO_START_DATE = "tobaccostartdate";

    private static final String KEY_TOBACCO_END_DATE = "tobaccoenddate";

    private static final String KEY_INVOICE_SETTING_ADD = "invoicesettingadd";
    private static final String KEY_INVOICE_SETTING_DEFAULT = "setinvoicesettingdefault";
    private static final String KEY_INVOICE_SETTING_EDIT = "invoicesettingedit";
    private static final String KEY_INVOICE_SETTING_DELETE = "deleteinvoicesetting";

    private static final String SIM_INVOICE_SETTING = "sim_invoice_setting_v1";
    private static final String YES = "是";


    /**
     * Set to "1" by editEnterprise when the enterprise has no authorised invoice permission.
     * saveOrgInfo runs the delete prompt and the name and tax-number checks only while it holds
     * "1", and nothing in this class clears it.
     */
    private static final String NEED_SAVE_ENTERPRISE = "needSaveEnterprise";

    /**
     * Callback id shared by the confirm box in deleteOrgInfo and the branch in confirmCallBack
     * that performs the deletion.
     */
    private static final String DELETE_ORG_INFO = "deleteOrgInfo";

    /**
     * Marker put into the page cache when Edit is clicked and removed after Save.
     */
    private static final String PAGE_CACHE_IS_EDIT = "isEdit";

    /**
     * 禁用显示自定义视图
     */
    private static final String CLIENT_CALL_BACK_DISABLE_CUSTOM_VIEW = "disable_custom_view";
    /**
     * 销方地址flex
     */
    private static final String KEY_SELLER_ADDR_FLEX = "saleraddrflexpanelap";

    /**
     * Reads the id from the page cache and first loads only the id field to test that the row
     * exists. Only then does it load the full bdm_org object by primary key, and it returns null
     * when no row matches. Each call queries the database again, so callers see the last saved
     * state, not unsaved model values.
     */
    private DynamicObject getCurrentEditOrg() {
        String orgEditPluginOrgId = getPageCache().get(EDIT_ORGID);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bdm_org", "id", new QFilter("id", "=", Long.parseLong(orgEditPluginOrgId)).toArray());
        if(obj == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"bdm_org");
    }

    @Override
    public void registerListener(EventObject e) {
        // Both toolbars send their item clicks to itemClick. The click listeners below send plain
        // button clicks to click.
        this.addItemClickListeners("toolbarap","advtoolbar");
        this.addClickListeners("upload", "deletefile");
        this.addClickListeners(
                KEY_INVOICE_SETTING_ADD,
                KEY_INVOICE_SETTING_DEFAULT,
                KEY_INVOICE_SETTING_EDIT,
                KEY_INVOICE_SETTING_DELETE);
        // The upload control is cast to Button so this plugin can be registered as its upload
        // listener.
        Button upload = this.getControl("upload");
        upload.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // An "orgNumber" parameter takes precedence. For example, {orgNumber: "A01"} is looked up
        // by number and fails with "组织不存在" if absent. Otherwise "orgId" is read through
        // String.valueOf, so a missing parameter becomes "null" and Long.parseLong throws.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgNumber = (String) customParams.get("orgNumber");
        long orgId;
        if (StringUtils.isNotBlank(orgNumber)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "", new QFilter("number", "=", orgNumber).toArray());
            if (org == null) {
                throw new KDBizException("组织不存在");
            }
            orgId = DynamicObjectUtil.getDynamicObjectLongValue(org.getPkValue());
        } else {
           orgId = Long.parseLong(String.valueOf(customParams.get("orgId")));
        }
        // This must be stored before initData, because getCurrentEditOrg reads the id only from
        // the page cache.
        this.getPageCache().put(EDIT_ORGID, String.valueOf(orgId));
        this.initData(orgId, Boolean.FALSE);
        // initAddr filters seller settings by the model's taxno, which initData has just set, so
        // this call must follow it.
        this.initAddr();
        // Run after initData so the filename set by fillCAData decides whether the delete-file
        // button shows.
        this.visibleDelete();
        OrgEditControl.updateOrgNameAndNumber(this, orgId);
    }

    /**
     * Loads the organisation from the page cache and fills the form. isEditMode decides whether
     * Edit (false) or Save and the card row (true) is visible. It is called on open and after a
     * save with false, and with true after Edit and after seller-setting changes. The orgId
     * argument only feeds initEpQualification. A missing organisation shows a tip and leaves the
     * form as it was.
     */
    private void initData(Long orgId, Boolean isEditMode) {
        DynamicObject orgDynamicObject = getCurrentEditOrg();
        if(orgDynamicObject == null) {
            this.getView().showTipNotification("组织不存在", CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        this.getView().setVisible(!isEditMode, KEY_EDIT);
        this.getView().setVisible(isEditMode, KEY_SAVE);
        this.getView().setVisible(isEditMode, "cardentryfixrowap");
        IDataModel model = this.getModel();
        // Read here because it is used for both the model and the page cache below, and later for
        // the permission check.
        String taxNo = orgDynamicObject.getString("epinfo.number");
        this.getView().setVisible(Boolean.TRUE, "epname");
        this.getView().setEnable(Boolean.FALSE, "epname");
        this.getView().setEnable(Boolean.FALSE, "taxno");
        this.getView().setVisible(Boolean.FALSE, "flexcustomview");

        String terminalNo = orgDynamicObject.getString("defaultterminal");
        if(StringUtils.isEmpty(terminalNo)) {
            //若终端号为空,初始默认为隐藏
            this.getView().setVisible(Boolean.FALSE, "defaultterminal");
        }else {
            model.setValue("defaultterminal", terminalNo);
        }
        // Runs after the fixed visibility settings above, so for an enterprise without
        // authorisation editEnterprise can show the custom view and hide epname again.
        this.initOrgAndEnterpriseData(orgDynamicObject, model, isEditMode);
        this.initEpQualification(orgId);
        String taxName = orgDynamicObject.getString("epinfo.name");
        model.setValue("epname", taxName);
        model.setValue("taxno", taxNo);
        // The cached name and tax number are what OrgEditControl and openInvoiceSettingView read
        // later. The plain "epname" cache entry is the name that saveEnterprise writes to the
        // database.
        this.getPageCache().put(OrgEditControl.CURRENT_TAX_NAME, taxName);
        this.getPageCache().put(OrgEditControl.CURRENT_TAX_NO, taxNo);
        this.getPageCache().put("epname", taxName);
        this.fillCAData(orgDynamicObject);
        this.initAllEInvoice(orgDynamicObject);
        // When the permission check passes, both fields are disabled again, overriding the taxno
        // enabling done in editEnterprise during edit mode.
        if (InputPermissionUtils.checkAuth(taxNo)) {
            this.getView().setEnable(Boolean.FALSE, "epname");
            this.getView().setEnable(Boolean.FALSE, "taxno");
        }
        // Fills the default-device drop-down for this organisation, then shows the terminal for
        // whichever device is selected. This call passes true as the last flag, where
        // propertyChanged passes false.
        EquipmentUtil.bindDevNoByOrg(this, KEY_EP_DEFAULTEQUIPMENT,Long.valueOf(this.getPageCache().get(EDIT_ORGID)), null);
        EquipmentUtil.showOrgEditTerminalNo(this, (String) this.getModel().getValue(KEY_EP_DEFAULTEQUIPMENT),
                (String) this.getModel().getValue("taxno"), "defaultterminal", orgDynamicObject, true);
    }

    /**
     * Copies issue channel, role, access tax number and the two leqi fields from the enterprise
     * reference when one exists. The account drop-down is replaced only when the helper returns at
     * least one account, each account serving as both value and label. The selected account comes
     * from the organisation's alleaccount reference.
     */
    private void initAllEInvoice(DynamicObject orgDynamicObject) {
        IDataModel model = this.getModel();
        DynamicObject epInfo = orgDynamicObject.getDynamicObject("epinfo");
        if (epInfo != null) {
            model.setValue("issuechannel", epInfo.getString("issuechannel"));
            model.setValue("enterpriserole", epInfo.getString("enterpriserole"));
            DynamicObject accessEpInfo = epInfo.getDynamicObject("accessepinfo");
            if (accessEpInfo != null) {
                model.setValue(OrgEditControl.LEQI_ACCESS_TAXNO, accessEpInfo.getString("number"));
            }
            model.setValue("leqiid", epInfo.getString("leqiid"));
            model.setValue("leqisecret", epInfo.getString("leqisecret"));
        }
        List<String> accounts = AllEInvoiceHelper.queryIssueAllEAccount(orgDynamicObject);
        if(accounts.size()>0){
            HashMap<String, String> map = new HashMap<>();
            for (String account : accounts) {
                map.put(account,account);
            }
            ViewUtil.setDropDownViewData(this, "alleinvoiceaccount", map);
        }
        Object account = orgDynamicObject.get("alleaccount");
        if (null != account){
            String accountNo = ((DynamicObject) account).getString("alleinvoiceaccount");
            model.setValue("alleinvoiceaccount",accountNo);
        }
    }

    private void initEpQualification(Long orgId) {
        DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(orgId);
        if (epInfoByOrg != null) {
            String tobaccoMark = epInfoByOrg.getString("tobaccomark");
            // fillCAData runs later in initData and sets authtype again from the organisation's
            // epinfo, so that later value is the one that stays.
            this.getView().getModel().setValue("authtype", epInfoByOrg.getDynamicObject("epinfo").getString("authtype"));
            this.getView().getModel().setValue(KEY_EP_QUALIFICATION, tobaccoMark);
            // The tobacco date panel is shown only when TaxUtils accepts the mark, and both dates
            // are copied from the record first.
            if(TaxUtils.isTobaccoMark(tobaccoMark)) {
                this.getView().getModel().setValue(KEY_TOBACCO_START_DATE, epInfoByOrg.getDate("tobaccoexpirestarttime"));
                this.getView().getModel().setValue(KEY_TOBACCO_END_DATE, epInfoByOrg.getDate("tobaccoexpireendtime"));
                this.getView().setVisible(Boolean.TRUE, KEY_TOBACCO_DATE);
            } else {
                this.getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
            }
        } else {
            //企业信息为空
            this.getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
        }
    }

    /**
     * hasAuth is true when a bdm_invoice_permission row with authstate "1" exists for this
     * organisation's enterprise. Without such a row, the tax fields become editable through the
     * custom view. With one, the plain epname field is shown.
     */
    private void initOrgAndEnterpriseData(DynamicObject orgDynamicObject, IDataModel model, Boolean isEditMode) {
        model.setValue("number", orgDynamicObject.getString("number"));
        model.setValue("name", orgDynamicObject.getString("name"));
        model.setValue("parentname", orgDynamicObject.getString("parentname"));
        QFilter authQfilter = new QFilter("authstate", "=", "1").and("epinfo", "=",
                DynamicObjectUtil.getDynamicObjectLongValue(orgDynamicObject.get("epinfo")));
        boolean hasAuth = QueryServiceHelper.exists("bdm_invoice_permission", authQfilter.toArray());
        // Stored as "1" or "0" so later events on this page can read the result without querying
        // again.
        this.getPageCache().put("hasAuth", hasAuth ? "1" : "0");
        this.getView().setVisible(isEditMode, KEY_SAVE);
        this.getView().setEnable(isEditMode, KEY_COTENT_FLEX);
        if (!hasAuth) {
            editEnterprise(isEditMode);
            // The custom view is initialised only once per page, guarded by the
            // "hasInitCustomView" marker, so reloads in edit mode do not push its data again.
            if(StringUtils.isEmpty(this.getPageCache().get("hasInitCustomView"))) {
                initCustomView(orgDynamicObject);
            }
            this.getPageCache().put("hasInitCustomView", "hasInitCustomView");
        } else {
            this.getView().setVisible(Boolean.TRUE, "epname");
            this.getView().setVisible(Boolean.FALSE, "flexcustomview");
        }
        // The advanced toolbar is hidden unless enterprisemainorg is "1", and nothing in this
        // class makes it visible again.
        if(!"1".equals(orgDynamicObject.getString("enterprisemainorg")))
            this.getView().setVisible(Boolean.FALSE, "advtoolbar");
    }

    /**
     * Copies the enterprise's CA and tax-login fields and the licence URL into the model. The
     * displayed file name is the last path segment: "a/b/lic.png" gives "lic.png", while a URL
     * with no "/" leaves filename unset. A castatus of "0" returns at once. "1" fills the period
     * as "yyyy-MM-dd~yyyy-MM-dd" and sets the status. Any other value leaves both fields
     * untouched.
     */
    private void fillCAData(DynamicObject orgDynamicObject) {
        IDataModel model = this.getModel();

        model.setValue("publicperson", orgDynamicObject.get("epinfo.publicperson"));
        model.setValue("authtype", orgDynamicObject.get("epinfo.authtype"));
        model.setValue("isvoucher", orgDynamicObject.get("epinfo.isvoucher"));
        model.setValue("taxusername", orgDynamicObject.get("epinfo.taxusername"));
        model.setValue("taxpassword", orgDynamicObject.get("epinfo.taxpassword"));
        //营业执照
        model.setValue("filepath", orgDynamicObject.get("epinfo.businesslicenseurl"));
        String businesslicenseurl = orgDynamicObject.getString("epinfo.businesslicenseurl");
        if (StringUtils.isNotBlank(businesslicenseurl)) {
            String[] split = businesslicenseurl.split("/");
            if (split.length > 1) {
                this.getModel().setValue("filename", split[split.length - 1]);
            }
        }
        if ("0".equals(orgDynamicObject.get("epinfo.castatus"))) {
            return;
        }
        if ("1".equals(orgDynamicObject.get("epinfo.castatus"))) {
            Date start = orgDynamicObject.getDate("epinfo.castarttime");
            Date endDate = orgDynamicObject.getDate("epinfo.caendtime");
            String startTime = DateUtils.format(start, "yyyy-MM-dd");
            String endTime = DateUtils.format(endDate, "yyyy-MM-dd");
            model.setValue("periodofdvalidity", startTime + "~" + endTime);
            model.setValue("cacertificatestatus", "1");
        }


    }

    /**
     * Marks that saving must also validate and possibly delete the enterprise fields. The tax
     * number is enabled only in edit mode, and the epname field is swapped for the custom view.
     */
    private void editEnterprise(Boolean isEditMode) {
        //初始化需要显示的元素
        this.getPageCache().put(NEED_SAVE_ENTERPRISE, "1");
        this.getView().setEnable(isEditMode, "taxno");
        this.getView().setVisible(Boolean.FALSE, "epname");
        this.getView().setVisible(Boolean.TRUE, "flexcustomview");
    }

    /**
     * Pushes the enterprise name and display settings to the custom control. The millisecond
     * timestamp makes every payload distinct from the previous one.
     */
    private void initCustomView(DynamicObject org) {
        this.getPageCache().put("epname", org.getString("epinfo.name"));

        Map<String, Object> showDataMap = new HashMap<>();
        CustomControl control = this.getControl(OrgEditControl.CUSTOM_VIEW_KEY_QUERY_TITLE);

        showDataMap.put("buyerNameTxt", org.getString("epinfo.name"));
        showDataMap.put("showSearchIcon", "none");
        showDataMap.put("inputStyle", "border: none; border-bottom: 1px solid #999; padding-bottom: 5px;");
        showDataMap.put("pageId", this.getView().getPageId());
        showDataMap.put("time", System.currentTimeMillis());
        control.setData(showDataMap);
        // After 800 ms the client calls back, and clientCallBack then sends
        // sendToCustomViewDisableView with false.
        this.getView().addClientCallBack(CLIENT_CALL_BACK_DISABLE_CUSTOM_VIEW, 800);
        this.getPageCache().put("setCustomViewInit", "setCustomViewInit");
    }

    /**
     * Handles two events from the custom view. A title query copies the typed text into epname and
     * the "queryTitle" cache entry and echoes it back to the view. A tax-number update carries
     * JSON with "name" and "tax". A blank name clears epname and the cached name but leaves taxno.
     * Otherwise both fields and the cached name are set, and that name is what saveEnterprise
     * stores.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        if (OrgEditControl.EVENT_QUERY_TITLE.equals(event)) {
            this.getModel().setValue("epname", eventArgs);
            this.getPageCache().put("queryTitle", eventArgs);
            OrgEditControl.sendToCustomViewQueryTitle(this, eventArgs);
        } else if (EVENT_UPDATE_BUYER_TAX_NO.equals(event)) {
            JSONObject argsJson = JSONObject.parseObject(eventArgs);
            String name = argsJson.getString("name");
            if (StringUtils.isEmpty(name)) {
                this.getModel().setValue("epname", null);
                this.getPageCache().put("epname", "");
            } else {
                this.getModel().setValue("epname", argsJson.get("name"));
                this.getModel().setValue("taxno", argsJson.get("tax"));
                this.getPageCache().put("epname", argsJson.get("name").toString());
            }
        }
    }

    /**
     * The equipment-edit dialog returns straight away, with a message only when it returned data.
     * The remaining action ids are tested independently. A seller-setting dialog that returns
     * "refresh" reloads the form in edit mode.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("bdm_edit_equipment_close".equals(closedCallBackEvent.getActionId())) {
            if(closedCallBackEvent.getReturnData() != null) {
                this.getView().showSuccessNotification("编辑设备信息成功");
            }
            return ;
        }

        if (closedCallBackEvent.getActionId().equals("bdm_dev_bind_org")
                && "success".equals(closedCallBackEvent.getReturnData())) {
            this.getView().showSuccessNotification("设备授权组织成功");
        }

        if (closedCallBackEvent.getActionId().equals(SIM_INVOICE_SETTING)
                && "refresh".equals(closedCallBackEvent.getReturnData())) {
            this.getView().showSuccessNotification("保存销售方抬头信息成功");
            this.getView().invokeOperation("refresh");
            this.initData(Long.valueOf(this.getPageCache().get(EDIT_ORGID)), Boolean.TRUE);
        }
    }

    /**
     * Acts only on Yes. For a seller-row delete, the setId of the first selected grid row is
     * deleted, then the view is refreshed and reloaded in edit mode. For the whole-enterprise
     * delete, the grid's seller rows go first, then the enterprise records, and the view is
     * closed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        String callBackId = closedEvent.getCallBackId();
        //销售方抬头信息删除。
        if (KEY_INVOICE_SETTING_DELETE.equals(callBackId)
                && closedEvent.getResult() == MessageBoxResult.Yes) {
            EntryGrid entryGrid = this.getControl("sim_invoice_setting");
            int[] rows = entryGrid.getSelectRows();
            // A Yes with no row selected deletes nothing.
            if (rows.length == 0) {
                return;
            }
            Object setId = this.getModel().getValue("setId", rows[0]);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_invoice_setting"), new Object[]{setId});
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification("删除成功");
            this.initData(Long.valueOf(this.getPageCache().get(EDIT_ORGID)), Boolean.TRUE);
        }
        if (DELETE_ORG_INFO.equals(callBackId)
                && closedEvent.getResult() == MessageBoxResult.Yes) {
            //删除所有销方信息
            deleteAllInvoiceSetting();
            deleteEpInfo();
            this.getView().showTipNotification("企业信息删除成功", CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            this.getView().close();
        }
    }


    /**
     * Deletes the base-info row by id, and the enterprise-info and invoice-permission rows that
     * reference it. It then resets the organisation's epinfo and enterprisemainorg to "0" and
     * saves it. The enterprise id is read before the reset, which is why the deletes come first.
     */
    private void deleteEpInfo() {
        Long orgId = Long.parseLong(this.getPageCache().get(EDIT_ORGID));
        if (StringUtils.isNotBlank(orgId)) {
            DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
            //删除企业三个表数据
            Long epInfo = DynamicObjectUtil.getDynamicObjectLongValue(orgInfo.getDynamicObject("epinfo"));
            DeleteServiceHelper.delete("bdm_enterprise_baseinfo", new QFilter("id", "=", epInfo).toArray());
            DeleteServiceHelper.delete("bdm_enterprise_info", new QFilter("epinfo", "=", epInfo).toArray());
            DeleteServiceHelper.delete("bdm_invoice_permission", new QFilter("epinfo", "=", epInfo).toArray());
            //重置组织信息
            orgInfo.set("epinfo", "0");
            orgInfo.set("enterprisemainorg", "0");
            ImcSaveServiceHelper.save(orgInfo);
        }
    }

    /**
     * 删除所有销方信息
     */
    private boolean deleteAllInvoiceSetting() {
        try {
            EntryGrid entryGrid = this.getControl("sim_invoice_setting");
            DynamicObject[] allInvoiceSetting = entryGrid.getEntryData().getDataEntitys();
            List<Long> setIds = Lists.newArrayListWithCapacity(allInvoiceSetting.length);
            for (DynamicObject invoiceSetting:allInvoiceSetting) {
                setIds.add(invoiceSetting.getLong("setId"));
            }
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_invoice_setting"), setIds.toArray());
           return true;
        } catch (Exception exception){
            return false;
        }
    }

    /**
     * Each permission-guarded item checks its permission before acting. For Save, the buttons
     * switch back to read mode whenever saveOrgInfo returns normally, including when it stopped at
     * a validation tip or the delete prompt. A KDBizException from doSaveDB skips the switch.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (KEY_SAVE.equals(key)) {
            PermissionHelper.checkPermission(this,ImcPermItemEnum.ITEM_SAVE);
            this.saveOrgInfo();
            this.getView().setVisible(Boolean.TRUE, KEY_EDIT);
            this.getView().setVisible(Boolean.FALSE, KEY_SAVE);
            OrgEditControl.sendToCustomViewDisableView(this, false);
            this.getPageCache().remove(PAGE_CACHE_IS_EDIT);
        } else if (KEY_CA_CREATE.equals(key)) {
            PermissionHelper.checkPermission(this,ImcPermItemEnum.IMC_APPLY_CA);
            this.createPdfCa();
        } else if (KEY_EDIT.equals(key)) {
            // Edit reloads in edit mode, shows the seller address panel, sets the edit marker and
            // notifies the custom view with true.
            this.initData(Long.valueOf(this.getPageCache().get(EDIT_ORGID)), Boolean.TRUE);
            this.getView().setVisible(Boolean.FALSE, KEY_EDIT);
            this.getView().setVisible(Boolean.TRUE, KEY_SELLER_ADDR_FLEX);
            this.getPageCache().put(PAGE_CACHE_IS_EDIT, PAGE_CACHE_IS_EDIT);
            OrgEditControl.sendToCustomViewDisableView(this, true);
        } else if (KEY_UPDATE_CA.equals(key)) {
            PermissionHelper.checkPermission(this,ImcPermItemEnum.IMC_APPLY_CA);
            this.updateCa();
        }
    }

    /**
     * Renews the certificate only when the model status is "1". A blank tax number throws from
     * check, which this method does not catch. On success, only the model period changes, to today
     * through the same day two years later, and it reaches the database through saveEnterprise on
     * the next save.
     */
    private void updateCa() {
        Object cacertificatestatus = getModel().getValue("cacertificatestatus");
        if (!"1".equals(cacertificatestatus)) {
            this.getView().showTipNotification("已申请CA证书，才可以进行更新CA", CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        IDataModel model = this.getModel();
        Object taxno = model.getValue("taxno");
        check(taxno, "税号");
        MsgResponse response = CAService.caUpdate((String) taxno);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("CA续期返回：" + JSONObject.toJSONString(response));
        }
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            Date now = new Date();
            Calendar instance = Calendar.getInstance();
            // Calendar.add moves February 29 to February 28 when the target year has no leap day.
            instance.add(Calendar.YEAR, 2);
            String startTime = DateUtils.format(now, "yyyy-MM-dd");
            String endTime = DateUtils.format(instance.getTime(), "yyyy-MM-dd");

            model.setValue("periodofdvalidity", startTime + "~" + endTime);
            this.getView().showSuccessNotification("更新CA成功");
        } else {
            this.getView().showErrorNotification("更新CA失败：" + response.getErrorMsg());
        }
    }

    /**
     * 调用接口申请CA证书
     */
    private void createPdfCa() {
        try {
            Object cacertificatestatus = getModel().getValue("cacertificatestatus");
            if ("1".equals(cacertificatestatus)) {
                this.getView().showTipNotification("已申请CA证书，请勿重复申请", CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            IDataModel model = this.getModel();
            Object epname = model.getValue("epname");
            check(epname, "企业名称");
            Object publicperson = model.getValue("publicperson");
            check(publicperson, "法人名称");
            checkPublicPersonNameLength(String.valueOf(publicperson));
            Object taxno = model.getValue("taxno");
            check(taxno, "税号");
            this.saveCaRelateData(taxno, publicperson, getModel().getValue("filepath"));
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("CA申请参数：企业名称：%s,税号：%s,法人名称：%s", epname, taxno, publicperson));
            }
            MsgResponse response = CAService.caApply(String.valueOf(epname), String.valueOf(taxno), String.valueOf(publicperson));
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("CA申请返回：" + JSONObject.toJSONString(response));
            }
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                this.getView().showSuccessNotification("申请CA成功", 3000);
                // On success only the model changes. castatus and the period's dates reach the
                // database through saveEnterprise on the next save.
                this.getModel().setValue("cacertificatestatus", "1");
                String start = DateUtils.format(new Date(), "yyyy-MM-dd");
                Calendar instance = Calendar.getInstance();
                instance.add(Calendar.YEAR, 2);
                Date end = instance.getTime();
                String endTime = DateUtils.format(end, "yyyy-MM-dd");
                this.getModel().setValue("periodofdvalidity", start + "~" + endTime);

            } else {
                this.getView().showErrorNotification("申请CA失败:" + response.getErrorMsg());
            }
        } catch (KDBizException e) {
            LOGGER.error(e.getMessage(), e);
            this.getView().showTipNotification(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            this.getView().showErrorNotification("申请CA失败:" + e.getMessage());
        }
    }

    /**
     * Loads only publicperson and businesslicenseurl for base-info rows with this tax number and
     * updates just the first row. No row throws a KDBizException, which createPdfCa shows as a
     * tip.
     */
    public void saveCaRelateData(Object taxNo, Object publicPerson, Object businesslicenseurl) {
        DynamicObject[] enInfoDynamicObjects = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "publicperson,businesslicenseurl", new QFilter("number", "=", taxNo).toArray());
        if (null == enInfoDynamicObjects || enInfoDynamicObjects.length == 0) {
            throw new KDBizException(String.format("税号：%s,对应的企业信息为找到", taxNo));
        }
        DynamicObject enInfoDynamicObject = enInfoDynamicObjects[0];
        enInfoDynamicObject.set("publicperson", publicPerson);
        // The licence URL is written as given, so a deleted file (blank filepath) clears it.
        enInfoDynamicObject.set("businesslicenseurl", businesslicenseurl);
        SaveServiceHelper.update(enInfoDynamicObject);

    }

    /**
     * The limit applies to the value returned by GBKUtils.getGBKLength: 16 passes and 17 throws.
     */
    public void checkPublicPersonNameLength(String name) {
        Integer gbkLength = GBKUtils.getGBKLength(name);
        if (gbkLength > 16) {
            throw new KDBizException("法人名称长度超长");
        }
    }

    /**
     * When NEED_SAVE_ENTERPRISE is "1", blank model name and tax number open the delete confirm
     * and return without saving, and the deletion itself happens in confirmCallBack. Otherwise the
     * cached name and the model tax number are validated, with a failure shown as a tip that stops
     * the save. Permissions are refreshed only after doSaveDB returns.
     */
    private void saveOrgInfo() {
        DynamicObject orgDynamicObject = getCurrentEditOrg();
        try {
            if ("1".equals(this.getPageCache().get(NEED_SAVE_ENTERPRISE))){
                String taxName = this.getPageCache().get("epname");
                String epname = (String) this.getModel().getValue("epname");
                String taxNo = (String) this.getModel().getValue("taxno");
                // The model epname is tested here, and customEvent sets it to null when the view
                // sends a blank name.
                boolean isDelete = deleteOrgInfo(epname, taxNo);
                if (isDelete) {
                    return;
                }
                OrgEditControl.checkTaxName(this, taxName);
                OrgEditControl.checkTaxNo(this, taxNo);
            }
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        this.doSaveDB(orgDynamicObject);
        //保存后更新授权
        InputPermissionUtils.savePermission(orgDynamicObject.getLong("id"));

    }

    /**
     * Applies only when a default device is chosen. It looks the device up by number and tax
     * number and reads the type of the first match. Type "8" with an empty default terminal
     * throws. No device, or no match, skips the check.
     */
    private void checkEquipmentAndTerminal() {
         String defaultEquipment = (String) this.getModel().getValue(KEY_EP_DEFAULTEQUIPMENT);
         String defaultTerminal = (String) this.getModel().getValue("defaultterminal");
        if (StringUtils.isNotEmpty(defaultEquipment)) {
            DynamicObject[] equipmentSelectArr = EquipmentUtil.getEquipmentListByDevNo(defaultEquipment, (String) this.getModel().getValue("taxno"));
            if (equipmentSelectArr != null && equipmentSelectArr.length > 0) {
                String equipmentType = equipmentSelectArr[0].getString("equipmenttype");
                if("8".equals(equipmentType)) {
                    if(StringUtils.isEmpty(defaultTerminal)) {
                        throw new KDBizException("默认设备为百望服务器时，请选择默认终端");
                    }
                }
            }
        }
    }

    /**
     * Returns true only when both values are blank, after showing the confirm box, and the caller
     * then stops its save.
     */
    private boolean deleteOrgInfo(String taxName, String taxNo) {
        if (StringUtils.isBlank(taxName) && StringUtils.isBlank(taxNo)) {
            //提示确认再删除
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_ORG_INFO, this);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认删除");
            btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
            this.getView().showConfirm("企业名称及企业税号同时为空，将会删除企业所有信息，是否确认删除？", "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            return true;
        }
        return false;
    }

    /**
     * An empty-string qualification is rejected. When the organisation has no bdm_enterprise_info
     * row, a new one is created linked to its enterprise. A non-tobacco mark clears both dates. A
     * tobacco mark requires a start date but accepts a null end date.
     */
    private void saveEpQualification(DynamicObject orgDynamicObject) {
        Object epQualification = this.getModel().getValue(KEY_EP_QUALIFICATION);
        Object tobaccoStartDate = this.getModel().getValue(KEY_TOBACCO_START_DATE);
        Object tobaccoEndDate = this.getModel().getValue(KEY_TOBACCO_END_DATE);
        if("".equals(epQualification)) {
            throw new KDBizException("请选择企业资质");
        }

        DynamicObject epBaseInfo = orgDynamicObject.getDynamicObject("epinfo");

        DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgDynamicObject);
        if(epInfo == null) {
            epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
            epInfo.set("epinfo", epBaseInfo.getPkValue());
        }

        if(!TaxUtils.isTobaccoMark((String) epQualification)) {
            epInfo.set("tobaccoexpirestarttime", null);
            epInfo.set("tobaccoexpireendtime", null);
        }else {
            if(tobaccoStartDate == null) {
                throw new KDBizException("请选择卷烟企业启用时间");
            }
            epInfo.set("tobaccoexpirestarttime", tobaccoStartDate);
            epInfo.set("tobaccoexpireendtime", tobaccoEndDate);
        }
        epInfo.set("tobaccomark", epQualification);
        ImcSaveServiceHelper.save(epInfo);
    }

    /**
     * All writes share one required transaction, in this order: device check, qualification,
     * organisation device fields, enterprise base info, organisation save. Any exception marks
     * rollback and is rethrown as a KDBizException, keeping business messages and replacing others
     * with "保存失败". Success reloads the form in read mode.
     */
    private void doSaveDB(DynamicObject orgDynamicObject){
        try (TXHandle tx = TX.required()){
            try {
                this.checkEquipmentAndTerminal();
                this.saveEpQualification(orgDynamicObject);
                // The organisation is loaded again by id instead of reusing the argument, which
                // saveEnterprise reads only for its epinfo reference.
                DynamicObject org = BusinessDataServiceHelper.loadSingle(orgDynamicObject.get("id"), "bdm_org");
                org.set("defaultdev",this.getModel().getValue(KEY_EP_DEFAULTEQUIPMENT));
                org.set("defaultterminal", this.getModel().getValue("defaultterminal"));
                String taxNo = (String)this.getModel().getValue("taxno");
                String account = (String)this.getModel().getValue("alleinvoiceaccount");
                // The stored account reference is resolved from the tax number and the account
                // text chosen in the drop-down.
                org.set("alleaccount",AllEInvoiceHelper.queryAccount(taxNo,account));
                this.saveEnterprise(orgDynamicObject);

                ImcSaveServiceHelper.save(org);

                this.getView().showSuccessNotification("保存成功", 2000);
                this.initData(Long.valueOf(this.getPageCache().get(EDIT_ORGID)), Boolean.FALSE);
            }catch (KDBizException e) {
                tx.markRollback();
                LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e);
                throw new KDBizException(e.getMessage());
            }catch (Exception e) {
                tx.markRollback();
                LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e);
                throw new KDBizException("保存失败");
            }
        }
    }

    /**
     * Writes the name from the page cache and the tax number from the model onto the enterprise
     * base-info row. A period such as "start~end" is split on "~" and both halves are parsed as
     * dates, and a blank period leaves the stored dates alone. The issue channel is compared
     * before and after: changing it to "2" from any other value triggers initLqptInfo, while
     * keeping "2" does not.
     */
    private void saveEnterprise(DynamicObject orgDynamicObject) {
        String epname = this.getPageCache().get("epname");
        String taxno = (String)this.getModel().getValue("taxno");
        DynamicObject enterprise = (DynamicObject) orgDynamicObject.get("epinfo");
        DynamicObject enInfoDynamicObject = BusinessDataServiceHelper.loadSingle(enterprise.getPkValue(), "bdm_enterprise_baseinfo");
        enInfoDynamicObject.set("name", epname);
        enInfoDynamicObject.set("number", taxno);

        //法人名称
        Object publicPerson = this.getModel().getValue("publicperson");
        // The length is checked again because a save does not go through createPdfCa.
        checkPublicPersonNameLength(String.valueOf(publicPerson));
        enInfoDynamicObject.set("publicperson", publicPerson);
        // As in saveCaRelateData, the licence URL is written as filepath holds it.
        enInfoDynamicObject.set("businesslicenseurl", this.getModel().getValue("filepath"));
        enInfoDynamicObject.set("castatus", this.getModel().getValue("cacertificatestatus"));
        // The validity period shown after an apply or a renewal is stored with the status.
        String period = (String) this.getModel().getValue("periodofdvalidity");
        if (StringUtils.isNotBlank(period)) {
            enInfoDynamicObject.set("castarttime", DateUtils.stringToDate(period.split("~")[0]));
            enInfoDynamicObject.set("caendtime", DateUtils.stringToDate(period.split("~")[1]));
        }
        enInfoDynamicObject.set("authtype", this.getModel().getValue("authtype"));
        String isvoucher = (String) this.getModel().getValue("isvoucher");
        enInfoDynamicObject.set("isvoucher", isvoucher);
        enInfoDynamicObject.set("taxusername", this.getModel().getValue("taxusername"));
        enInfoDynamicObject.set("taxpassword", this.getModel().getValue("taxpassword"));
        String issueChannel = (String) this.getModel().getValue("issuechannel");
        // The stored channel is read before being overwritten so the change can be detected after
        // saving.
        String oriIssueChannel = enInfoDynamicObject.getString("issuechannel");
        enInfoDynamicObject.set("issuechannel", issueChannel);

        // This check runs before the save, and anything it throws rolls back the whole transaction
        // in doSaveDB.
        OrgEditControl.checkAllEleIssueChannle(this, enInfoDynamicObject);
        ImcSaveServiceHelper.save(enInfoDynamicObject);

        if(issueChannel != null && !issueChannel.equals(oriIssueChannel) && "2".equals(issueChannel)) {
            //新开乐企查询信息
            OrgEditControl.initLqptInfo(taxno);
        }
    }

    /**
     * Throws "<name>不能为空" for a blank value, for example "税号不能为空".
     */
    public void check(Object param, String name) {
        if (StringUtils.isBlank(param)) {
            throw new KDBizException(name + "不能为空");
        }
    }

    /**
     * Only the first attachment is used. Names longer than 100 characters are rejected. The
     * displayed name gets the size in KB at two decimals, rounded half up: "lic.png" of 2048 bytes
     * shows "lic.png2.00kb", and 1536 bytes shows "lic.png1.50kb".
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Map<String, Object>> attachInfos =  evt.getAttachInfos();
        if (attachInfos.size() > 0) {
            IDataModel model = this.getModel();
            Map<String, Object> map = attachInfos.get(0);
            Object fileSize = map.get("size");
            String fileName =  String.valueOf(map.get("name"));
            if (fileName.length() > 100) {
                throw new KDBizException("文件名长度过长");
            }
            BigDecimal sizeKb = new BigDecimal(String.valueOf(fileSize)).divide(new BigDecimal("1024"),2, RoundingMode.HALF_UP);
            model.setValue("filename", fileName + sizeKb + "kb");
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls =  evt.getUrls();
        if (urls.length > 0) {
            String url = (String) urls[0];
            IDataModel model = this.getModel();
            model.setValue("filepath", url);
            this.visibleDelete();
        }
    }

    /**
     * The tobacco dates are shown only for qualification values "1" or "2". A device change
     * reloads the organisation and redraws the terminal for the new device, with the flag false.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (KEY_EP_QUALIFICATION.equals(e.getProperty().getName())) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if(!"1".equals(newValue) && !"2".equals(newValue)) {
                this.getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
            }else {
                this.getView().setVisible(Boolean.TRUE, KEY_TOBACCO_DATE);
            }
        } else if(KEY_EP_DEFAULTEQUIPMENT.equals(e.getProperty().getName())){
            //切换设备需要刷新终端参数
            DynamicObject orgDynamicObject = getCurrentEditOrg();
            EquipmentUtil.showOrgEditTerminalNo(this, (String) e.getChangeSet()[0].getNewValue(),
                    (String) this.getModel().getValue("taxno"), "defaultterminal", orgDynamicObject, false);
        }
    }

    /**
     * Dispatches plain button clicks by control key to the seller-setting actions and to licence
     * file deletion.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(key.equals(KEY_INVOICE_SETTING_ADD)) {
            this.openInvoiceSettingView(true);
        }else if(key.equals(KEY_INVOICE_SETTING_EDIT)) {
            this.openInvoiceSettingView(false);
        }else if(key.equals(KEY_INVOICE_SETTING_DELETE)) {
            this.deleteInvoiceSetting();
        }else if(key.equals(KEY_INVOICE_SETTING_DEFAULT)) {
            this.setInvoiceSettingDefault();
        }else if("deletefile".equals(key)) {
            // A blank filepath makes the delete button do nothing.
            IDataModel model = this.getModel();
            String filePath = (String)model.getValue("filepath");
            // The stored file is removed and filename and filepath cleared, so the saves clear
            // the licence URL.
            if (StringUtils.isNotBlank(filePath)) {
                FileServiceFactory.getAttachmentFileService().delete(filePath);
                model.setValue("filename", null);
                model.setValue("filepath", null);
                this.visibleDelete();
            }
        }
    }

    /**
     * 删除按钮是否隐藏
     */
    private void visibleDelete() {
        Object fileName = this.getModel().getValue("filename");
        if (StringUtils.isBlank(fileName)) {
            this.getView().setVisible(Boolean.FALSE,"deletefile");
        } else {
            this.getView().setVisible(Boolean.TRUE,"deletefile");
        }
    }

    /**
     * Counts the stored settings for the model's tax number. With zero or one, deletion is refused
     * so that at least one remains. Otherwise a confirm box opens, and confirmCallBack deletes the
     * selected row.
     */
    private void deleteInvoiceSetting(){
        QFilter addrFilter = new QFilter("taxno", "=", this.getModel().getValue("taxno"));
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting", "id", addrFilter.toArray());
        if(settings.length <= 1) {
            this.getView().showTipNotification("请至少保留一条销方信息", 2000);
            return;
        }
        ViewUtil.openNormalConfirm(this, "是否确认删除?", KEY_INVOICE_SETTING_DELETE);
    }
    /**
     * Resets ischeck to "0" on every setting for the tax number, then sets "1" on the first
     * selected row's setting in a separate save. The view is then refreshed and reloaded in edit
     * mode. With no row selected, nothing changes.
     */
    private void setInvoiceSettingDefault(){
        EntryGrid entryGrid = this.getControl("sim_invoice_setting");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            return;
        }
        Object setId = this.getModel().getValue("setId", rows[0]);

        QFilter addrFilter = new QFilter("taxno", "=", this.getModel().getValue("taxno"));
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting", "ischeck", addrFilter.toArray());

        for(DynamicObject setting : settings) {
            setting.set("ischeck", "0");
        }
        SaveServiceHelper.update(settings);
        DynamicObject defaultSetting = BusinessDataServiceHelper.loadSingle(setId, "sim_invoice_setting");
        defaultSetting.set("ischeck", "1");
        ImcSaveServiceHelper.save(defaultSetting);
        this.getView().invokeOperation("refresh");
        this.initData(Long.valueOf(this.getPageCache().get(EDIT_ORGID)), Boolean.TRUE);
        this.getView().showSuccessNotification("设置默认成功");
    }

    /**
     * Queries the settings for the model's tax number ordered by ischeck descending, so the
     * default row comes first, and adds one grid row per setting. ischeck is shown as "是" or "否".
     * When no row is the default, the first row is marked "是" and saved as the default. An empty
     * result hides the seller address panel.
     */
    private void initAddr() {
        QFilter addrFilter = new QFilter("taxno", "=", this.getModel().getValue("taxno"));
        String fields = "id,taxno,invoiceaddr,openuserbank,ischeck,shop_referred,shop_no,filter,filter_tag";
        DynamicObjectCollection sellerAddrList = QueryServiceHelper.query("sim_invoice_setting", fields, addrFilter.toArray(), " ischeck desc");

        if (sellerAddrList.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, KEY_SELLER_ADDR_FLEX);
        } else {
            boolean isDefaultExists = false;
            for (int i = 0, length = sellerAddrList.size(); i < length; i++) {
                this.getModel().createNewEntryRow("sim_invoice_setting");
                this.getModel().setValue("invoiceaddr", sellerAddrList.get(i).get("invoiceaddr"), i);
                this.getModel().setValue("openuserbank", sellerAddrList.get(i).get("openuserbank"), i);
                this.getModel().setValue("shop_referred", sellerAddrList.get(i).get("shop_referred"), i);
                this.getModel().setValue("shop_no", sellerAddrList.get(i).get("shop_no"), i);
                this.getModel().setValue("setId", sellerAddrList.get(i).get("id"), i);
                this.getModel().setValue("ischeck", "1".equals(sellerAddrList.get(i).get("ischeck")) ? YES : "否", i);
                // Appending "" compares the value's text form, so a non-string "1" is still
                // counted as the default.
                if ("1".equals(sellerAddrList.get(i).get("ischeck") + "")) {
                    isDefaultExists = true;
                }
            }
            if (!isDefaultExists && sellerAddrList.size() > 0) {
                this.getModel().setValue("ischeck", YES, 0);
                DynamicObject main = BusinessDataServiceHelper.loadSingle(sellerAddrList.get(0).get("id"), "sim_invoice_setting");
                main.set("ischeck", "1");
                SaveServiceHelper.update(new DynamicObject[]{main});
            }
            this.getView().updateView();
        }
    }

    /**
     * 打开销方地址信息view
     * @param isAdd 打开新增还是编辑
     */
    private void openInvoiceSettingView(boolean isAdd) {
        Map<String, Object> customParams = new HashMap<>(8);
        if (!isAdd) {
            EntryGrid entryGrid = this.getControl("sim_invoice_setting");
            int[] rows = entryGrid.getSelectRows();
            if (rows.length != 0) {
                Object setId = this.getModel().getValue("setId", rows[0]);
                customParams.put("id", setId);
                customParams.put("invoiceaddr", this.getModel().getValue("invoiceaddr", rows[0]));
                customParams.put("openuserbank", this.getModel().getValue("openuserbank", rows[0]));
                customParams.put("shop_referred", this.getModel().getValue("shop_referred", rows[0]));
                customParams.put("shop_no", this.getModel().getValue("shop_no", rows[0]));
                customParams.put("filter_tag", this.getModel().getValue("filter_tag", rows[0]));
                customParams.put("ischeck",YES.equals(this.getModel().getValue("ischeck", rows[0])));
            }
        }
        customParams.put("taxno", this.getPageCache().get(OrgEditControl.CURRENT_TAX_NO));
        ViewUtil.openDialog(this,customParams,SIM_INVOICE_SETTING, SIM_INVOICE_SETTING);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (CLIENT_CALL_BACK_DISABLE_CUSTOM_VIEW.equals(e.getName())) {
            OrgEditControl.sendToCustomViewDisableView(this, false);
        }
    }
}

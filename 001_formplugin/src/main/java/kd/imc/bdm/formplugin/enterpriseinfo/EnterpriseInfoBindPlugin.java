/*
 * Binds an organization to an enterprise tax identity. The form takes the org's fields from the
 * opener's parameters, looks up company names through an HTML search control, and handles upload
 * and deletion of a business licence. When the name control raises "queryTitle", the typed name
 * goes into the model and page cache and a client callback is registered; clientCallBack then runs
 * the company lookup and sends the results back to the control. Choosing a result raises
 * "updateBuyerTaxNo", which fills in the tax number and name. Saving validates the input, then
 * writes enterprise base info, qualification, invoice settings and permissions inside one
 * transaction.
 */
package kd.imc.bdm.formplugin.enterpriseinfo;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.org.control.OrgEditControl;

/**
 * 描述：企业信息绑定
 */
public class EnterpriseInfoBindPlugin extends AbstractFormPlugin implements UploadListener {


    /**
     * Key of the HTML search control. It is also used as the client callback name, which is how
     * clientCallBack recognises the callback registered in customEvent.
     */
    private static final String customControlKey = "epnamequery";
    private static final Log LOGGER = LogFactory.getLog(EnterpriseInfoBindPlugin.class);
    /**
     * Page cache key for the last name typed in the search control. getSafeEnterpriseName uses it
     * when the model's enterprisename is blank.
     */
    private static final String INPUT_NAME = "input_name";
    private static final String KEY_EP_QUALIFICATION = "epqualification";
    private static final String KEY_TOBACCO_DATE = "tobaccodate";
    private static final String KEY_TOBACCO_START_DATE = "tobaccostartdate";
    private static final String KEY_TOBACCO_END_DATE = "tobaccoenddate";

    /**
     * Copies parentName, number, name and orgId from the custom params into the model. It hides
     * the plain name field so only the search control shows, then applies the lock for
     * non-accounting orgs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setVisible(Boolean.FALSE, "epname");

        initCustomControl();

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object parentName = customParams.get("parentName");
        Object number = customParams.get("number");
        Object name = customParams.get("name");
        Object orgId = customParams.get("orgId");
        IDataModel model = this.getModel();
        model.setValue("orgcode", number);
        model.setValue("orgname", name);
        model.setValue("parentorg", parentName);
        model.setValue("orgid", orgId);

        // The tobacco date panel starts hidden; propertyChanged shows it once qualification "1" or
        // "2" is chosen.
        getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
        visibleDelete();
        setNotAccountOrgView();
        OrgEditControl.updateOrgNameAndNumber(this, orgId);

    }

    /**
     * Shows the delete button only while filename has a value, so it must be called again after
     * any change to filename.
     */
    private void visibleDelete() {
        Object fileName = getModel().getValue("filename");
        if (StringUtils.isBlank(fileName)) {
            getView().setVisible(Boolean.FALSE, "deletefile");
        } else {
            getView().setVisible(Boolean.TRUE, "deletefile");
        }
    }

    /**
     * 该组织不是核算组织，设置为不可操作
     */
    private void setNotAccountOrgView() {
        String viewType = (String) getView().getFormShowParameter().getCustomParam("viewtype");
        // A blank viewtype or "10" leaves the form editable. Any other value switches to view
        // mode, swaps the search control for the plain name field, and disables save and upload.
        if (!StringUtils.isBlank(viewType) && !"10".equals(viewType)) {
            getView().showTipNotification("非核算组织无法配置税号");
            getView().setStatus(OperationStatus.VIEW);
            getView().setVisible(Boolean.TRUE, "epname");
            getView().setVisible(Boolean.FALSE, "advtoolbar", customControlKey, "flexpanelap8");
            getView().setEnable(Boolean.FALSE, "btn_save", "upload");

        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // Only the first attachment is read. Its name and size are recorded here, before the
        // upload runs, and the file path arrives later in afterUpload.
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        int size = attachInfos.size();
        if (size > 0) {
            IDataModel model = this.getModel();
            Map<String, Object> map = attachInfos.get(0);
            setFileName(model, map);
        }
    }

    /**
     * 设置文件名称和大小
     *
     * @param model 模型
     * @param map   文件信息
     */
    public void setFileName(IDataModel model, Map<String, Object> map) {
        Object fileSize = map.get("size");
        String fileName = String.valueOf(map.get("name"));
        // A name over 100 characters throws, which stops the upload before any model value
        // changes.
        if (fileName.length() > 100) {
            throw new KDBizException("文件名长度过长");
        }
        // Converts the byte size to kilobytes, rounded half-up to two places, and appends it
        // directly to the name. For example, size 2048 and name "a.pdf" give "a.pdf2.00kb".
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(fileSize)).divide(new BigDecimal("1024"), 2, RoundingMode.HALF_UP);
        model.setValue("filename", fileName + bigDecimal + "kb");
        visibleDelete();
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first URL is kept. saveEnterpriseInfo later copies filepath into
        // businesslicenseurl, and the delete button uses it to remove the stored file.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String) urls[0];
            IDataModel model = this.getModel();
            model.setValue("filepath", url);
        }
    }

    /**
     * 初始化自定义控件
     */
    private void initCustomControl() {
        // Style data pushed to the search control: hide the search icon and draw the input with
        // only a bottom border.
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("showSearchIcon", "none");
        showDataMap.put("inputStyle", "border: none; border-bottom: 1px solid #999;padding-bottom: 5px;");
        ViewUtil.bindDataToHtml(this, showDataMap, customControlKey);
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String args = e.getEventArgs();

        // "queryTitle" carries the typed name and "updateBuyerTaxNo" carries a JSON object for the
        // chosen company. Any other event name is ignored.
        switch (eventName) {
            case "queryTitle":
                this.getModel().setValue("enterprisename", args);
                this.getView().addClientCallBack(customControlKey);
                this.getPageCache().put(INPUT_NAME, args);
                break;
            case "updateBuyerTaxNo":
                confirmEnterprise(args);
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // deletefile is registered here and also as a click listener; only click acts on it.
        this.addItemClickListeners("advcontoolbarap1", "toolbarap", "advtoolbar", "deletefile");
        this.addClickListeners("upload", "deletefile");
        // The plugin must be added as the upload listener, otherwise beforeUpload and afterUpload
        // are never called.
        Button upload = getControl("upload");
        upload.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("deletefile".equals(key)) {
            IDataModel model = this.getModel();
            String filePath = (String) model.getValue("filepath");
            // Nothing happens without a stored path. Otherwise the stored file is deleted first,
            // then name and path are cleared and the delete button is hidden.
            if (StringUtils.isNotBlank(filePath)) {
                FileServiceFactory.getAttachmentFileService().delete(filePath);
                model.setValue("filename", null);
                model.setValue("filepath", null);
                visibleDelete();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_save".equals(key)) {
            // The save runs in a required transaction, and any failure marks it for rollback.
            // Business exceptions are shown as a notification and the form stays open. Any other
            // throwable is logged and rethrown as a generic "保存失败". The view closes only after a
            // successful save.
            try (TXHandle tx = TX.required()) {
                try {
                    this.saveEnterpriseInfo();
                    getView().close();
                } catch (KDBizException kEx) {
                    tx.markRollback();
                    LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", kEx);
                    getView().showErrorNotification(kEx.getMessage());
                } catch (Throwable e1) {
                    tx.markRollback();
                    LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e1);
                    throw new KDBizException("保存失败");
                }
            }
        }
    }

    /**
     * Writes the qualification to the org's bdm_enterprise_info record. If TaxUtils finds no
     * record, a new one is created and linked to the org's epinfo. It must run after
     * saveEnterpriseInfo sets epinfo to the newly saved base info, because that is the key it
     * links to.
     */
    private void saveEpQualification(DynamicObject orgDynamicObject) {
        Object epQualification = getModel().getValue(KEY_EP_QUALIFICATION);
        Object tobaccoStartDate = getModel().getValue(KEY_TOBACCO_START_DATE);
        Object tobaccoEndDate = getModel().getValue(KEY_TOBACCO_END_DATE);
        // Only an empty string is rejected here; a null value passes this check.
        if ("".equals(epQualification)) {
            throw new KDBizException("请选择企业资质");
        }
        DynamicObject epBaseInfo = orgDynamicObject.getDynamicObject("epinfo");
        DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgDynamicObject);
        if (epInfo == null) {
            epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
            epInfo.set("epinfo", epBaseInfo.getPkValue());
        }
        // A non-tobacco qualification clears both dates. A tobacco qualification requires a start
        // date; the end date may be null.
        if (!TaxUtils.isTobaccoMark((String) epQualification)) {
            epInfo.set("tobaccoexpirestarttime", null);
            epInfo.set("tobaccoexpireendtime", null);
        } else {
            if (tobaccoStartDate == null) {
                throw new KDBizException("请选择卷烟企业启用时间");
            }
            epInfo.set("tobaccoexpirestarttime", tobaccoStartDate);
            epInfo.set("tobaccoexpireendtime", tobaccoEndDate);
        }
        epInfo.set("tobaccomark", epQualification);
        ImcSaveServiceHelper.save(epInfo);
    }

    /**
     * 保存模型信息
     */
    private void saveEnterpriseInfo() {
        IDataModel model = this.getModel();
        // Each of these getters throws KDBizException on bad input. Because they all run before
        // any save, a rejected value leaves nothing written.
        String enterpriseName = getSafeEnterpriseName(model);
        String taxNo = getSafeTaxNo(model);
        Object safeAddrTel = getSafeAddrTel(model);
        Object safeBankAccount = getSafeBankAccount(model);
        Object authtype = getModel().getValue("authtype");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(model.getValue("orgid"), "bdm_org");
        // A new base info record is created on every save; its number is the upper-cased tax
        // number.
        DynamicObject eObject = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        eObject.set("name", enterpriseName);
        eObject.set("number", taxNo);
        eObject.set("org", org);
        Date now = new Date();
        eObject.set("createtime", now);
        eObject.set("modifytime", now);
        eObject.set("invoiceaddr", safeAddrTel);
        eObject.set("openuserbank", safeBankAccount);
        eObject.set("authtype", authtype);
        eObject.set("isvoucher", getModel().getValue("isvoucher"));
        eObject.set("taxusername", getModel().getValue("taxusername"));
        eObject.set("taxpassword", getModel().getValue("taxpassword"));
        //营业执照
        Object businessLicenseUrl = model.getValue("filepath");
        if (null != businessLicenseUrl) {
            eObject.set("businesslicenseurl", businessLicenseUrl);
        }
        String publicPerson = (String) model.getValue("publicperson");
        // publicperson is optional, but a value longer than 10 characters is rejected.
        if (!StringUtils.isEmpty(publicPerson)) {
            if (publicPerson.length() > 10) {
                throw new KDBizException("CA签章法人名称超长");
            }
            eObject.set("publicperson", publicPerson);
        }
        String issueChannel = (String) getModel().getValue("issuechannel");
        eObject.set("issuechannel", issueChannel);
        // Checks the issue channel against the new record before anything is saved.
        OrgEditControl.checkAllEleIssueChannle(this, eObject);

        // The first saved object's primary key goes into epid, and the object itself becomes the
        // org's epinfo. The org is then flagged as the main enterprise org with "1".
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{eObject});
        getModel().setValue("epid", ((DynamicObject) save[0]).getPkValue());
        org.set("epinfo", save[0]);
        org.set("enterprisemainorg", "1");

        // 企业资质、卷烟标识
        saveEpQualification(org);

        SaveServiceHelper.update(org);
        saveAddrAndAccount(taxNo, safeAddrTel, safeBankAccount);

        //保存授权人
        InputPermissionUtils.savePermission(org.getLong("id"));
        // Issue channel "2" also runs initLqptInfo for this tax number.
        if ("2".equals(issueChannel)) {
            //初始化所电
            OrgEditControl.initLqptInfo(taxNo);
        }
    }

    /**
     * Blank is rejected. Length is measured with GBKUtils.getGBKLength instead of String.length,
     * and the limit is 100.
     */
    private Object getSafeBankAccount(IDataModel model) {
        Object bankaccount = model.getValue("bankaccount");

        if (StringUtils.isBlank(bankaccount)) {
            throw new KDBizException("开户行及账号不能为空");
        }
        Integer gbkLength = GBKUtils.getGBKLength(bankaccount.toString());
        if (gbkLength > 100) {
            throw new KDBizException("开户行及账号长度过长");
        }
        return bankaccount;
    }

    /**
     * Same rules as the bank account: not blank, and a GBK length of at most 100.
     */
    private Object getSafeAddrTel(IDataModel model) {
        Object addrtel = model.getValue("addrtel");
        if (StringUtils.isBlank(addrtel)) {
            throw new KDBizException("地址电话不能为空");
        }
        Integer gbkLength = GBKUtils.getGBKLength(addrtel.toString());
        if (gbkLength > 100) {
            throw new KDBizException("地址电话长度过长");
        }
        return addrtel;
    }

    /**
     * check validates the raw value and compares it upper-cased. The upper-cased value is what
     * gets stored, so lower-case input becomes upper-case.
     */
    private String getSafeTaxNo(IDataModel model) {
        String taxNo = (String) model.getValue("taxno");
        check(taxNo);
        return taxNo.toUpperCase();
    }

    /**
     * The model value comes first, with the page cache as a fallback. The name must not be blank
     * and may be at most 50 characters.
     */
    private String getSafeEnterpriseName(IDataModel model) {
        String enterpriseName = (String) model.getValue("enterprisename");
        if (StringUtils.isBlank(enterpriseName)) {
            enterpriseName = this.getPageCache().get(INPUT_NAME);
        }
        if (StringUtils.isBlank(enterpriseName)) {
            throw new KDBizException("请填入企业名称");
        }
        if (enterpriseName.length() > 50) {
            throw new KDBizException("企业名称长度过长");
        }
        return enterpriseName;
    }

    /**
     * 保存地址和账号
     */
    private void saveAddrAndAccount(String taxNo, Object addrtel, Object bankaccount) {
        // Every existing setting for this tax number is loaded with only ischeck and reset to "0".
        // The new record saved below is marked "1", so only the new address and account are marked
        // checked for this tax number.
        DynamicObject[] invoiceSettings = BusinessDataServiceHelper.load(
                "sim_invoice_setting",
                "ischeck",
                new QFilter("taxno", "=", taxNo).toArray());
        if (invoiceSettings.length != 0) {
            for (DynamicObject invoiceSetting : invoiceSettings) {
                invoiceSetting.set("ischeck", "0");
            }

            SaveServiceHelper.save(invoiceSettings);
        }
        if (StringUtils.isNotBlank(addrtel) || StringUtils.isNotBlank(bankaccount)) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
            obj.set("invoiceaddr", addrtel);
            obj.set("openuserbank", bankaccount);
            obj.set("taxno", taxNo);
            obj.set("ischeck", "1");
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

    }


    /**
     * 校验纳税人识别号
     *
     * @param taxNo 纳税人识别号
     */
    private void check(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            throw new KDBizException("请填入企业税号");
        }

        int length = taxNo.length();
        // Only lengths 15, 16, 17, 18 and 20 are accepted. For example, a 19-character number is
        // rejected.
        if (length != 15 && length != 16 && length != 17 && length != 18 && length != 20) {
            throw new KDBizException("税号长度有误，请重新输入");
        }

        // If any bdm_org's epinfo number already equals the upper-cased tax number, binding is
        // refused.
        QFilter filter = new QFilter("epinfo.number", "=", taxNo.toUpperCase());
        DynamicObject[] boundOrgs = BusinessDataServiceHelper.load("bdm_org",
                "id", filter.toArray());

        if (null != boundOrgs && boundOrgs.length > 0) {
            throw new KDBizException("该税号已被其他企业绑定，请重新输入");
        }

    }

    /**
     * 模糊查询确认下拉框
     */
    public void confirmEnterprise(String args) {
        // Expects "tax" and "name" keys in the JSON. A missing key sets the field to whatever get
        // returns for it.
        JSONObject jsonObject = JSONObject.parseObject(args);
        this.getView().getModel().setValue("taxno", jsonObject.get("tax"));
        this.getView().getModel().setValue("enterprisename", jsonObject.get("name"));
    }


    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Only the callback registered by "queryTitle" runs the lookup. It reads the name that
        // customEvent wrote into the model.
        if (customControlKey.equals(e.getName())) {
            String enterprisename = (String) this.getModel().getValue("enterprisename");
            queryBuyerTitle(enterprisename, customControlKey);
        }
    }

    /**
     * Caches the name under cacheBuyerName and queries companies through OpenInvoiceService. It
     * returns the list to the control together with eventkey "queryTitle", the event name the
     * control raises back.
     */
    public void queryBuyerTitle(String buyerName, String key) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("eventkey", "queryTitle");
        getPageCache().put("cacheBuyerName", buyerName);
        OpenInvoiceService openInvoiceService = new OpenInvoiceService();
        List<CompanyInfo> companyInfos = openInvoiceService.queryCompany(buyerName);
        showDataMap.put("companyInfos", companyInfos);
        ViewUtil.bindDataToHtml(this, showDataMap, key);
    }

    /**
     * 关闭页面回调事件 将关闭弹窗返回的数据序列化后放在nextpagedata字段里
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        this.getModel().setValue("nextpagedata", SerializationUtils.toJsonString(returnData));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reads only the first entry of the change set. New value "1" or "2" shows the tobacco
        // date panel; any other value hides it.
        if (KEY_EP_QUALIFICATION.equals(e.getProperty().getName())) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if ("1".equals(newValue) || "2".equals(newValue)) {
                getView().setVisible(Boolean.TRUE, KEY_TOBACCO_DATE);
            } else {
                getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
            }
        }
    }
}

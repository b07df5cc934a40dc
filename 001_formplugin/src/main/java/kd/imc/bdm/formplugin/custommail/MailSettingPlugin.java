/*
 * Drives the edit form for a mail-sending setting stored as "bdm_mail". On open it either prepares
 * a new record with a generated number, a default file name and a default body, or loads an
 * existing record into the form with every field locked until the modify button is used. Toolbar
 * clicks pass through itemClick to save, modify, server testing, template preview and enterprise
 * selection. Enterprises picked in the list dialog return through closedCallBack as a
 * comma-separated id string in "epinfos". Saving checks the fields, rejects enterprises already
 * tied to another setting, and tests the server for custom mail before rebuilding the "items" rows
 * from "epinfos". The page-cache key "btn_modify" records that the modify button was used, and
 * save reads it to choose between the edit and new permission checks.
 */
package kd.imc.bdm.formplugin.custommail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.MailSettingConstant;
import kd.imc.bdm.common.helper.FieldSelectHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.MailSettingHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 自定义邮件发送修改界面
 *
 */
public class MailSettingPlugin extends AbstractFormPlugin {
    private static final String MAIL_SHOW_MODAL = "bdm_mail_show";
    private static final String MAIL_SHOW_CALLBACK = "mailShowCallBack";
    /**
     * Keys enabled and disabled together by setFieldsEnabled; the buttons btn_field_set and
     * btn_epinfos are included so they lock along with the fields.
     */
    private static final String[] MAIL_SETTING_FIELD =
        new String[] {"number", "name", "epinfos", "sendinvoiceoption", "username", "password", "port",
            "serveraddress", "ssl", "mailtempoption", "mailtitle", "mailbody", "separator", "btn_field_set",
            "btn_epinfos"};

    /**
     * Reacts to three fields: a separator change rebuilds the displayed file name from the stored
     * key list, sendinvoiceoption re-applies the template lock, and mailtempoption toggles the
     * link-format field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "separator":
                // Values are joined with "" to get strings, so a null value becomes the text
                // "null" instead of throwing.
                String showSelect = FieldSelectHelper
                    .getShowFileNameBySelected(getModel().getValue("nowfilename") + "",
                        getModel().getValue("separator") + "");
                getModel().setValue("shownowfilename", showSelect);
                break;
            case "sendinvoiceoption":
                setTemplateReadOnly();
                break;
            case "mailtempoption":
                mailTempOptionChange();
                break;
            default:
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Buttons inside these five toolbars report their clicks to itemClick.
        addItemClickListeners(
            new String[] {"mailtool", "customsettingtool", "mailtempsettingtool", "invoicefiletool", "basictool"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener passes the record id as a custom parameter; when it is absent, the form is
        // set up for a new record.
        Long id = (Long)this.getView().getFormShowParameter().getCustomParam("id");
        if (id == null) {
            // The number is "YXSZ" plus the counter from getID, e.g. counter 42 gives
            // "YXSZ000042".
            getModel().setValue("number", String.format("YXSZ%s", getID()));
            getView().setVisible(Boolean.FALSE, new String[] {"btn_modify"});
            // The stored file name is a comma-separated list of field keys, and shownowfilename
            // holds its display text.
            getModel().setValue("shownowfilename", "发票代码_发票号码");
            getModel().setValue("nowfilename", "invoicecode,invoiceno");
            // The record numbered YXSZ000001 provides the default body; setFieldsEnabled also
            // keeps its number and name locked.
            QFilter filter = new QFilter("number", "=", "YXSZ000001");
            DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle("bdm_mail", "mailbody_tag", new QFilter[] {filter});
            if (dynamicObject != null) {
                RichTextEditor editor = getView().getControl("mailbody");
                editor.setText(dynamicObject.getString("mailbody_tag"));
            }
            // Applies the template lock for the initial sendinvoiceoption value.
            setTemplateReadOnly();
            return;
        }
        // Existing record: the form is filled from the stored entity, and the enterprise ids are
        // gathered into "epinfos".
        getModel().setValue("id", id);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bdm_mail");
        ModelUtil.setModelValueFromDynamicObject(dynamicObject, this);
        setEpInfos(dynamicObject);
        RichTextEditor editor = getView().getControl("mailbody");
        String mailbody = dynamicObject.getString("mailbody_tag");
        // A blank stored body falls back to the YXSZ000001 body; if that record is missing too,
        // the editor gets the blank value.
        if (StringUtils.isBlank(mailbody)) {
            QFilter filter = new QFilter("number", "=", "YXSZ000001");
            DynamicObject obj =
                BusinessDataServiceHelper.loadSingle("bdm_mail", "mailbody_tag", new QFilter[] {filter});
            if (obj != null) {
                mailbody = obj.getString("mailbody_tag");
            }
        }
        editor.setText(mailbody);
        getModel().setValue("shownowfilename", FieldSelectHelper.getShowFileNameBySelected(
            dynamicObject.getString("nowfilename"), dynamicObject.getString("separator")));
        // An existing record opens read-only, with save hidden, modify shown and fields disabled
        // at the end of this method.
        getView().setVisible(Boolean.FALSE, new String[] {"btn_save"});
        getView().setVisible(Boolean.TRUE, new String[] {"btn_modify"});

        String mailTempType = getModel().getValue("mailtempoption") + "";
        // The link-format field is shown unless the template option is custom style, the same rule
        // mailTempOptionChange applies.
        boolean defaultStyle = true;
        if (MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue().equals(mailTempType)) {
            defaultStyle = false;
        }
        getView().setVisible(defaultStyle, new String[] {"maillinkformat"});
        setFieldsEnabled(false);
    }

    /**
     * Joins the enterprise primary keys of the "items" rows, each followed by a comma, e.g. ids 11
     * and 12 give "11,12,". String.split drops the trailing empty piece, so later parsing works.
     * Rows without an enterprise are skipped.
     */
    private void setEpInfos(DynamicObject dynamicObject) {
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        StringBuilder epBuilder = new StringBuilder();
        for (DynamicObject item : items) {
            DynamicObject epInfo = item.getDynamicObject("epinfo");
            if (null == epInfo) {
                continue;
            }
            epBuilder.append(epInfo.getPkValue()).append(',');
        }
        getModel().setValue("epinfos", epBuilder.toString());
    }

    /**
     * For system mail the template option is forced to "0" and disabled; otherwise it is editable.
     */
    private void setTemplateReadOnly() {
        Object value = getModel().getValue("sendinvoiceoption");
        if (value.equals(MailSettingConstant.SendInvoiceOption.SYSTEM_MAIL.getValue())) {
            getModel().setValue("mailtempoption", "0");
            getView().setEnable(Boolean.FALSE, new String[] {"mailtempoption"});
        } else {
            getView().setEnable(Boolean.TRUE, new String[] {"mailtempoption"});
        }
    }

    /**
     * The lock on YXSZ000001's number and name runs after the bulk enable, so those two stay
     * disabled even when enabled is true.
     */
    private void setFieldsEnabled(boolean enabled) {
        getView().setEnable(enabled, MAIL_SETTING_FIELD);
        getView().setEnable(enabled, new String[] {"maillinkformat"});
        if (getModel().getValue("number").equals("YXSZ000001")) {
            getView().setEnable(Boolean.FALSE, new String[] {"number", "name"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "btn_save":
                // The "btn_modify" cache entry is written only by the modify button, so its
                // presence means an existing record is being edited and needs the edit permission;
                // otherwise the new permission is checked.
                if (StringUtils.isNotBlank(getPageCache().get("btn_modify"))) {
                    PermissionHelper.checkPermission("bdm", "bdm_mail", ImcPermItemEnum.ITEM_EDIT);
                } else {
                    PermissionHelper.checkPermission("bdm", "bdm_mail", ImcPermItemEnum.ITEM_NEW);
                }
                // After a successful save the parent receives "save" and the form closes;
                // saveCustomMail has already sent "refresh".
                if (saveCustomMail()) {
                    getView().returnDataToParent("save");
                    getView().close();
                }
                break;
            case "btn_modify":
                PermissionHelper.checkPermission("bdm", "bdm_mail", ImcPermItemEnum.ITEM_EDIT);
                getPageCache().put("btn_modify", "btn_modify");
                modifyCustomMail();
                break;
            case "btn_reload":
                getView().invokeOperation("refresh");
                getView().showSuccessNotification("刷新成功", 2000);
                break;
            case "btn_testing":
                testing();
                break;
            case "btn_show":
                showTemplate();
                break;
            case "btn_epinfos":
                selectEpinfo();
                break;
            default:
        }
    }

    /**
     * 弹出可选企业列表
     */
    private void selectEpinfo() {
        // The ids already in "epinfos" are passed as preselected rows of the list dialog.
        String epinfos = getModel().getValue("epinfos") + "";
        Long[] epPks = new Long[0];
        if (StringUtils.isNotBlank(epinfos)) {
            epPks = Arrays.stream(epinfos.split(",")).map(Long::parseLong).toArray(Long[]::new);
        }
        QFilter qFilter = null;
        QFilter enableFilter = null;
        HasPermOrgResultImpl userHasPermEpInfo = OrgHelper.getUserHasPermEpInfo();
        // Without all-organisation permission, the list is limited to permitted enterprises, the
        // preselection is cut down to them, and the lookup of other settings covers only those
        // holding permitted enterprises.
        if (!userHasPermEpInfo.hasAllOrgPerm()) {
            List<Long> epInfos = userHasPermEpInfo.getHasPermOrgs();
            qFilter = new QFilter("id", "in", epInfos);
            // e.g. selected [11, 12, 13] with permitted [11, 13] leaves [11, 13].
            epPks = Arrays.stream(epPks).filter(epInfos::contains).toArray(Long[]::new);
            enableFilter = new QFilter("items.epinfo", "in", epInfos);
        }
        // The setting being edited does not count, so its own enterprises stay in the list.
        Long mailId = (Long)getModel().getValue("id");
        if (mailId != null && mailId != 0) {
            enableFilter =
                enableFilter == null ? new QFilter("id", "!=", mailId) : enableFilter.and("id", "!=", mailId);
        }
        // With no filter at all, every mail setting is read; each row carries an items.epinfo
        // value that getExistArray collects.
        DynamicObjectCollection enableMailColl =
            QueryServiceHelper.query("bdm_mail", "id, items, items.epinfo", enableFilter == null ? new QFilter[] {}
                : enableFilter.toArray());
        // These are the enterprises already linked to some other mail setting. They are excluded
        // from the selection list.
        Long[] existArray = getExistArray(enableMailColl);
        // The not-in condition is joined to the permission filter when one exists; otherwise it
        // stands alone.
        if (qFilter != null) {
            qFilter.and("id", "not in", existArray);
        } else {
            qFilter = new QFilter("id", "not in", existArray);
        }
        // The action id "showallocatedenterprise" is the one closedCallBack handles, and epPks
        // become the preselected rows.
        ViewUtil.openListPage(this, qFilter, "bdm_allocated_enterprise", "showallocatedenterprise", true, true, epPks,
            null, null);
    }

    /**
     * Returns the distinct non-null enterprise ids from the query rows, or an empty array for an
     * empty collection.
     */
    private Long[] getExistArray(DynamicObjectCollection enableMailColl) {
        Set<Long> enableIdSet = new HashSet<>();
        if (enableMailColl.isEmpty()) {
            return new Long[] {};
        }
        enableMailColl.forEach(enableMail -> {
            Long epId = enableMail.getLong("items.epinfo");
            if (epId == null) {
                return;
            }
            enableIdSet.add(epId);
        });
        return enableIdSet.toArray(new Long[0]);
    }

    /**
     * 修改自定义邮件
     */
    private void modifyCustomMail() {
        // A setting in enabled status cannot be edited; the tip is shown and nothing changes.
        Object value = getModel().getValue("status");
        if (MailSettingConstant.Status.ENABLE.getValue().equals(value)) {
            getView().showTipNotification("该方案为启用状态，无法进行编辑。", 2000);
            return;
        }
        setFieldsEnabled(true);
        // setFieldsEnabled(true) also enables mailtempoption, so the template lock is applied
        // again to disable it for system mail.
        setTemplateReadOnly();
        getView().setVisible(Boolean.TRUE, new String[] {"btn_save"});
        getView().setVisible(Boolean.FALSE, new String[] {"btn_modify"});
    }

    /**
     * 测试邮箱服务器能否连接成功
     */
    private boolean testing() {
        IDataModel model = getModel();
        String userName = model.getValue("username") + "";
        if (StringUtils.isBlank(userName)) {
            getView().showTipNotification("请按要求填写\"用户账号\"。", 2000);
            return false;
        }
        String password = model.getValue("password") + "";
        if (StringUtils.isBlank(password)) {
            getView().showTipNotification("请按要求填写\"密码\"。", 2000);
            return false;
        }
        String serverAddress = model.getValue("serveraddress") + "";
        if (StringUtils.isBlank(serverAddress)) {
            getView().showTipNotification("请按要求填写\"服务器地址\"。", 2000);
            return false;
        }
        try {
            // UTF-8 byte length equals character length only when every character is ASCII, e.g.
            // "smtp.a.com" has 10 of each, while a Chinese character adds 3 bytes for one
            // character.
            if (serverAddress.getBytes(StandardCharsets.UTF_8).length != serverAddress.length()) {
                getView().showTipNotification("服务器地址不能包含文字。", 2000);
                return false;
            }
        } catch (Exception e) {
            getView().showTipNotification("服务器地址不能包含文字。", 2000);
            return false;
        }
        int port = (Integer)model.getValue("port");
        boolean ssl = (Boolean)model.getValue("ssl");
        getView().showLoading(new LocaleString("正在连接邮箱服务器"));
        // The helper returns an error message, blank on success; the loading mask is hidden on
        // both paths.
        String errorMsg = MailSettingHelper.testMailServer(userName, password, serverAddress, port, ssl);
        if (StringUtils.isNotBlank(errorMsg)) {
            getView().hideLoading();
            getView().showErrorNotification(errorMsg);
            return false;
        }
        getView().hideLoading();
        getView().showSuccessNotification("邮箱服务器连接成功", 2000);
        return true;
    }

    /**
     * 保存自定义邮件
     */
    private boolean saveCustomMail() {
        IDataModel model = getModel();
        String number = model.getValue("number") + "";
        if (StringUtils.isBlank(number)) {
            getView().showTipNotification("请按要求填写\"编号\"。", 2000);
            return false;
        }
        // Same ASCII-only rule as the server address: the byte and character counts must match.
        if (number.getBytes(StandardCharsets.UTF_8).length != number.length()) {
            getView().showTipNotification("编号不能包含文字。", 2000);
            return false;
        }
        String name = model.getValue("name") + "";
        if (StringUtils.isBlank(name)) {
            getView().showTipNotification("请按要求填写\"方案名称\"。", 2000);
            return false;
        }
        if (GBKUtils.getGBKLength(name) > 50) {
            getView().showTipNotification("方案名称不能大于50个字节。", 2000);
            return false;
        }
        String nowfilename = model.getValue("nowfilename") + "";
        if (StringUtils.isBlank(nowfilename)) {
            getView().showTipNotification("请按要求选择\"发票文件名\"。", 2000);
            return false;
        }
        Long mailId = (Long)getModel().getValue("id");
        String epinfos = model.getValue("epinfos") + "";
        // Any chosen enterprise already linked to another setting fails the save, and the tip
        // lists each one as name+number.
        Long[] enablePkIds = queryEnableEps(epinfos, mailId);
        if (enablePkIds.length > 0) {
            DynamicObject[] epInfoArray = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo",
                String.join(",", "id", "number", "name"), new QFilter("id", "in", enablePkIds).toArray());
            if (epInfoArray.length > 0) {
                StringBuilder tipMessage = new StringBuilder("配置失败\n");
                for (DynamicObject epInfo : epInfoArray) {
                    tipMessage.append("【").append(epInfo.getString("name")).append("+")
                        .append(epInfo.getString("number")).append("】\n");
                }
                tipMessage.append("已存在邮箱配置，不可重复设置");
                getView().showTipNotification(tipMessage.toString(), 2000);
                return false;
            }
        }
        String mailType = model.getValue("sendinvoiceoption") + "";
        // Only custom mail needs a working server connection before saving; system mail skips the
        // test.
        if (MailSettingConstant.SendInvoiceOption.CUSTOM_MAIL.getValue().equals(mailType)) {
            if (!testing()) {
                return false;
            }
        }
        String mailTempType = model.getValue("mailtempoption") + "";
        // editor stays null unless the template is custom style, so the rich-text body is written
        // to mailbody_tag only in that case.
        RichTextEditor editor = null;
        if (MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue().equals(mailTempType)) {
            editor = getView().getControl("mailbody");
        }
        DynamicObject dynamicObject;
        String id = model.getValue("id") + "";
        // An id that is blank or "0" means a new record. Its number must be unused. A saved record
        // may keep its own number but not take one used by another record.
        if (StringUtils.isBlank(id) || "0".equals(id)) {
            QFilter filter = new QFilter("number", "=", number);
            if (QueryServiceHelper.exists("bdm_mail", new QFilter[] {filter})) {
                getView().showTipNotification("编号已存在。", 2000);
                return false;
            }
            dynamicObject = ModelUtil.getModelValue2DynamicObject("bdm_mail", this);
            dynamicObject.set("createdate", new Date());
            dynamicObject.set("creater", RequestContext.get().getUserId());
            dynamicObject.set("status", MailSettingConstant.Status.DISABLE.getValue());
        } else {
            QFilter filter = new QFilter("number", "=", number).and("id", "!=", mailId);
            if (QueryServiceHelper.exists("bdm_mail", new QFilter[] {filter})) {
                getView().showTipNotification("编号已存在。", 2000);
                return false;
            }
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bdm_mail");
            ModelUtil.getModelValue2DynamicObject(dynamicObject, this);
        }
        // The epinfos text is not kept on the saved entity; the enterprise links are stored as
        // "items" rows built by saveEpInfos.
        dynamicObject.set("epinfos", null);
        saveEpInfos(dynamicObject);
        if (editor != null) {
            dynamicObject.set("mailbody_tag", editor.getText());
        }
        ImcSaveServiceHelper.save(dynamicObject);
        getView().returnDataToParent("refresh");
        return true;
    }

    /**
     * 查询已在其他邮箱配置中设置的企业
     */
    private Long[] queryEnableEps(String epinfos, Long mailId) {
        if (StringUtils.isEmpty(epinfos)) {
            return new Long[] {};
        }
        Long[] epPks = Arrays.stream(epinfos.split(",")).map(Long::parseLong).toArray(Long[]::new);
        QFilter enableFilter = new QFilter("items.epinfo", "in", epPks);
        if (mailId != null && mailId != 0) {
            enableFilter.and("id", "!=", mailId);
        }
        DynamicObjectCollection enableMailColl =
            QueryServiceHelper.query("bdm_mail", "id, items, items.epinfo", enableFilter.toArray());
        Set<Long> enableEpPks = new HashSet<>();
        if (enableMailColl.isEmpty()) {
            return new Long[] {};
        }
        enableMailColl.forEach(enableMail -> enableEpPks.add(enableMail.getLong("items.epinfo")));
        return enableEpPks.toArray(new Long[0]);
    }

    /**
     * With full permission every existing row is removed; otherwise only rows of permitted
     * enterprises are removed, so rows for enterprises the user cannot see survive. New rows are
     * then added from "epinfos", and seq numbers them from 0 in that order.
     */
    private void saveEpInfos(DynamicObject email) {
        DynamicObjectCollection collection = email.getDynamicObjectCollection("items");
        HasPermOrgResultImpl userHasPermEpInfo = OrgHelper.getUserHasPermEpInfo();
        if (!userHasPermEpInfo.hasAllOrgPerm()) {
            List<Long> epInfos = userHasPermEpInfo.getHasPermOrgs();
            collection.removeIf(item -> epInfos.contains(DynamicObjectUtil.getDynamicObjectLongValue(item.get("epinfo"))));
        } else {
            collection.clear();
        }
        String epInfos = (String)getModel().getValue("epinfos");
        if (StringUtils.isBlank(epInfos)) {
            return;
        }
        String[] epPkArray = epInfos.split(",");
        int seq = 0;
        for (String pk : epPkArray) {
            // An enterprise whose row was kept above is not added a second time.
            if (collection.stream().anyMatch(
                row -> DynamicObjectUtil.getDynamicObjectLongValue(row.get("epinfo")) == Long.parseLong(pk))) {
                continue;
            }
            DynamicObject item = collection.addNew();
            item.set("epinfo", Long.parseLong(pk));
            item.set("seq", seq++);
        }
    }

    /**
     * 查看模板
     */
    private void showTemplate() {
        Map<String, Object> map = new HashMap<>(2);
        RichTextEditor editor = getView().getControl("mailbody");
        map.put("mailtitle", MailSettingHelper.replacePlaceholder(getModel().getValue("mailtitle") + ""));
        String mailTempType = getModel().getValue("mailtempoption") + "";
        if (MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue().equals(mailTempType)) {
            map.put("mailbody", MailSettingHelper.getShowTemplate(editor.getText()));
        }
        ViewUtil.openDialog(this, map, MAIL_SHOW_MODAL, MAIL_SHOW_CALLBACK);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if ("showallocatedenterprise".equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
            if (selectedRows != null && !selectedRows.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (ListSelectedRow listSelectedRow : selectedRows) {
                    sb.append(listSelectedRow.getPrimaryKeyValue()).append(',');
                }
                sb.delete(sb.length() - 1, sb.length());
                getModel().setValue("epinfos", sb);
            }
        }
    }

    /**
     * Increments the shared counter "customMailID" in the distributed cache and pads it to six
     * digits, e.g. 7 gives "000007"; values of seven or more digits are used as they are.
     */
    private String getID() {
        DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        long id = cache.inc("customMailID");
        String number = id + "";
        if (number.length() <= 6) {
            number = String.format("%06d", id);
        }
        return number;
    }

    /*
     * 改变邮件添加样式
     */
    private void mailTempOptionChange() {
        Object mailtempoption = getModel().getValue("mailtempoption");
        if (MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue().equals(mailtempoption)) {
            this.getView().setVisible(false, new String[] {"maillinkformat"});
        } else {
            this.getView().setVisible(true, new String[] {"maillinkformat"});
        }
    }
}

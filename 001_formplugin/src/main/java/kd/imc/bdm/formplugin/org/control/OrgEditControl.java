/*
 * Static helpers shared by the enterprise and organization edit forms. They exchange data with the
 * "epnamequery" custom control through maps that carry an event key, a timestamp and the page id.
 * They check enterprise names, tax numbers, GBK lengths and the issue-channel settings, and copy
 * those settings onto an enterprise info object. State is shared through the calling plugin's page
 * cache: the typed name, the companies found and the current name and tax number. The name and
 * tax-number checks expect the caller to have cached the current values beforehand, so that an
 * unchanged value skips the duplicate check.
 */
package kd.imc.bdm.formplugin.org.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.EnterpriseConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.formplugin.enterpriseinfo.EnterpriseInfoBindPlugin;
import kd.imc.bdm.lqpt.service.TaxpayerService;

/**
 * @Description 组织字段自定义控件
 */
public class OrgEditControl {

    /**
     * Used only in updateOrgNameAndNumber, to record failures that are not passed to the caller.
     */
    private static final Log log = LogFactory.getLog(OrgEditControl.class);
    // 自定义数据key
    private static final String CUSTOM_EVENT = "eventkey";
    // 查询抬头事件
    public static final String EVENT_QUERY_TITLE = "queryTitle";
    // 控件key-企业模糊查询
    public static final String CUSTOM_VIEW_KEY_QUERY_TITLE = "epnamequery";
    // gbk长度提示
    private static final String GBK_LEN_ERR_MSG_TEMPLATE = "%s长度不能超过%s（一个汉字2个字符长度）";
    // 缓存输入的企业名称
    public static final String INPUT_NAME = "epname";
    // 缓存当前企业信息
    private static final String CACHE_COMPANY = "cache_company";
    // 当前组织绑定的的新架构的企业名称
    public static final String CURRENT_TAX_NAME = "currentTaxName";
    // 当前组织绑定的的新架构的企业税号
    public static final String CURRENT_TAX_NO = "currentTaxNo";
    // 对应接入单位税号
    public static final String LEQI_ACCESS_TAXNO = "accesstaxno";

    /**
     * 将名称发送到查询控件,获取税号
     *
     * @param formPlugin 插件
     * @param inputName  参数
     */
    public static void sendToCustomViewQueryTitle(AbstractFormPlugin formPlugin, String inputName) {
        // Sent to the control with eventkey=queryTitle, companyInfos, time and pageId.
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put(CUSTOM_EVENT, EVENT_QUERY_TITLE);
        // The typed name is cached so that sendToCustomViewDisableView can send it back as
        // buyername.
        formPlugin.getPageCache().put(INPUT_NAME, inputName);
        OpenInvoiceService openInvoiceService = new OpenInvoiceService();
        List<CompanyInfo> companyInfos = openInvoiceService.queryCompany(inputName);
        showDataMap.put("companyInfos", companyInfos);
        // Companies are keyed by tax number before being cached as JSON. If two results share a
        // tax number, the later one wins.
        Map<String, CompanyInfo> map = new HashMap<>(companyInfos.size());
        for (CompanyInfo company : companyInfos) {
            map.put(company.getTaxNo(), company);
        }
        formPlugin.getPageCache().put(CACHE_COMPANY, SerializationUtils.toJsonString(map));
        CustomControl control = formPlugin.getControl(CUSTOM_VIEW_KEY_QUERY_TITLE);
        // 时间戳
        showDataMap.put("time", System.currentTimeMillis());
        // 唯一id
        showDataMap.put("pageId", formPlugin.getView().getPageId());
        control.setData(showDataMap);
    }


    /**
     * 给自定义控件传递禁用标识
     *
     * @param formPlugin 插件
     * @param enable     true/false
     */
    public static void sendToCustomViewDisableView(AbstractFormPlugin formPlugin, boolean enable) {
        //没有权限不要触发禁用事件
        if ("0".equals(formPlugin.getPageCache().get("hasAuth"))) {
            // The control is sent data only when the page cache flag equals "0". Any other value,
            // including an absent flag, sends nothing.
            CustomControl control = formPlugin.getControl(CUSTOM_VIEW_KEY_QUERY_TITLE);
            Map<String, Object> showDataMap = new HashMap<>(4);
            // true sends "enable_title" and false sends "disable_title". buyername carries the
            // last name cached by sendToCustomViewQueryTitle.
            showDataMap.put(CUSTOM_EVENT, enable ? "enable_title" : "disable_title");
            // 时间戳
            showDataMap.put("time", System.currentTimeMillis());
            showDataMap.put("buyername", formPlugin.getPageCache().get(INPUT_NAME));
            // 唯一id
            showDataMap.put("pageId", formPlugin.getView().getPageId());
            control.setData(showDataMap);
        }
    }

    /**
     * 校验gbk的长度
     */
    public static void checkGbkLen(String fieldValue, Integer maxLen, String msg) {
        // A null or empty value always passes. Otherwise the GBK length is compared, where a
        // Chinese character counts 2: "ab测试" has length 6, so it fails when maxLen is 5.
        if (StringUtils.isNotEmpty(fieldValue) && GBKUtils.getGBKLength(fieldValue) > maxLen) {
            throw new KDBizException(msg);
        }
    }


    /**
     * 校验企业名称是否可用
     * 1.企业名称是否为空
     * 2.企业名称长度是否符合要求
     */
    public static void checkTaxName(AbstractFormPlugin formPlugin, String enterPriseName) {
        if (StringUtils.isBlank(enterPriseName)) {
            throw new KDBizException("请填入企业名称");
        }
        // The limit is 100 GBK length units, so 51 Chinese characters (102) are rejected.
        checkGbkLen(enterPriseName, 100, String.format(GBK_LEN_ERR_MSG_TEMPLATE, "企业名称", 100));
        String currentTaxName = formPlugin.getPageCache().get(CURRENT_TAX_NAME);
        // 修改的时候 名称没有变化跳过校验
        if (enterPriseName.equals(currentTaxName)) {
            return;
        }
        QFilter nameFilter = new QFilter("name", "=", enterPriseName);
        // Any bdm_enterprise_baseinfo record with exactly this name blocks the name.
        DynamicObject[] ids = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "id", nameFilter.toArray());
        if (null != ids && ids.length > 0) {
            throw new KDBizException(enterPriseName + "已被其他组织绑定，请输入新的企业");
        }
    }

    /**
     * 校验企业税号是否可用
     * 1.税号是否为空
     * 2.企业税号长度是否符合要求
     */
    public static void checkTaxNo(AbstractFormPlugin formPlugin, String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            throw new KDBizException("请填入企业税号");
        }

        int length = taxNo.length();
        // Only lengths 15, 16, 17, 18 and 20 pass. For example, a 19-character tax number is
        // rejected here before any lookup.
        if (length != 15 && length != 16 && length != 17 && length != 18 && length != 20) {
            throw new KDBizException("税号长度有误，请重新输入(税号长度限制为15,17,18,20位)");
        }

        String currentTaxNo = formPlugin.getPageCache().get(CURRENT_TAX_NO);
        // 修改的时候 税号没有变化跳过校验
        if (taxNo.equals(currentTaxNo)) {
            return;
        }
        // 校验是重复绑定
        QFilter filter = new QFilter("epinfo.number", "=", taxNo);
        // The number is a duplicate if any bdm_org record's epinfo.number equals it. An unchanged
        // number on edit never reaches this check.
        DynamicObject[] ids = BusinessDataServiceHelper.load("bdm_org", "id", filter.toArray());
        if (ids.length > 0) {
            throw new KDBizException("该税号已被其他企业绑定，请重新输入");
        }
    }

    /**
     * 校验全电发票开票渠道相关的id、密钥等信息
     */
    public static void checkAllEleIssueChannle(AbstractFormPlugin formPlugin, DynamicObject enInfoDynamicObject) {
        String issueChannel = (String) formPlugin.getView().getModel().getValue("issuechannel");
        // For any channel other than natural-system auth, validation is skipped. The related
        // fields are cleared unless authtype is "5", in which case they are left as they are.
        if (!EnterpriseConstant.IssueChannelEnum.NATURAL_SYSTEM_AUTH.getCode().equals(issueChannel)) {
            if (!"5".equals(formPlugin.getView().getModel().getValue("authtype"))) {
                enInfoDynamicObject.set("accessepinfo", 0);
                enInfoDynamicObject.set("enterpriserole", "");
                enInfoDynamicObject.set("leqiid", "");
                enInfoDynamicObject.set("leqisecret", "");
            }
            return;
        }

        // Role and ID are required for every role. The secret is required only for an access unit
        // and the access tax number only for a user unit, and each check runs in this order.
        String enterpriseRole = (String) formPlugin.getView().getModel().getValue("enterpriserole");
        if (StringUtils.isBlank(enterpriseRole)) {
            throw new KDBizException("开(收)票渠道为乐企时，企业角色必填");
        }

        String leqiId = (String) formPlugin.getView().getModel().getValue("leqiid");
        if (StringUtils.isBlank(leqiId)) {
            throw new KDBizException("开(收)票渠道为乐企时，乐企ID必填");
        }

        String leqiSecret = (String) formPlugin.getView().getModel().getValue("leqisecret");
        if (EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode().equals(enterpriseRole) && StringUtils.isBlank(leqiSecret)) {
            throw new KDBizException("开(收)票渠道为乐企企业角色为接入单位时，乐企密钥必填");
        }

        String accessTaxNo = (String) formPlugin.getView().getModel().getValue(LEQI_ACCESS_TAXNO);
        if (EnterpriseConstant.EnterpriseRoleEnum.USER_UNIT.getCode().equals(enterpriseRole) && StringUtils.isBlank(accessTaxNo)) {
            throw new KDBizException("开(收)票渠道为乐企企业角色为使用单位时，对应接入单位税号必填");
        }

        String taxNo = (String) formPlugin.getView().getModel().getValue("taxno");
        // An access unit may reuse a leqiid only if the existing access-unit record with that id
        // has this same tax number, which allows editing its own record. Its accessepinfo is 0.
        if (EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode().equals(enterpriseRole)) {
            // 多对一限制，校验乐企id是否已经被用
            QFilter qFilter = new QFilter("leqiid", "=", leqiId).and("enterpriserole", "=", EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode());
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number", qFilter.toArray());
            if (epInfo != null && !epInfo.getString("number").equals(taxNo)) {
                throw new KDBizException("该乐企id已存在对应接入企业");
            }
            enInfoDynamicObject.set("accessepinfo", 0);
        } else if (EnterpriseConstant.EnterpriseRoleEnum.USER_UNIT.getCode().equals(enterpriseRole)) {
            // 校验对应接入单位税号是否存在
            QFilter qFilter = new QFilter("number", "=", accessTaxNo).and("enterpriserole", "=", EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode());
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number", qFilter.toArray());
            if (epInfo == null) {
                throw new KDBizException("该对应接入单位税号不存在，请重新输入");
            } else {
                // A user unit is linked to the primary key of the access unit found by tax number,
                // and its secret is blanked before being written.
                enInfoDynamicObject.set("accessepinfo", epInfo.getPkValue());
                leqiSecret = "";
            }
        } else {
            throw new KDBizException("企业角色错误");
        }

        // These values are written to the object only after every check above has passed. A thrown
        // check leaves the object unchanged for these fields.
        enInfoDynamicObject.set("enterpriserole", enterpriseRole);
        enInfoDynamicObject.set("leqiid", leqiId);
        enInfoDynamicObject.set("leqisecret", leqiSecret);

        // 调用一次测试请求，校验乐企信息是否可用
        TaxpayerService taxpayerService = new TaxpayerService();
        try {
            // A test request is made with the tax number, the linked access unit id (0 for an
            // access unit), the id and the secret. A KDException is rethrown as a KDBizException
            // with the same message.
            taxpayerService.requestTest(taxNo, DynamicObjectUtil.getDynamicObjectLongValue(enInfoDynamicObject.get("accessepinfo")),
                    enInfoDynamicObject.getString("leqiid"), enInfoDynamicObject.getString("leqisecret"));
        } catch (KDException e) {
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * 初始化乐企相关信息
     */
    public static void initLqptInfo(String taxNo) {
        TaxpayerService taxpayerService = new TaxpayerService();
        taxpayerService.init(taxNo);
    }

    /**
     * 更新组织信息、名称 - 做信息同步
     * 名称、编码从bos_org_structure获取
     */
    public static void updateOrgNameAndNumber(AbstractFormPlugin formPlugin, Object orgId) {
        try {
            // The organization is read from cache, so name and number come from bos_org_structure
            // rather than from the form.
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
                    "org.name, org.number", new QFilter("org.id", "=", orgId).toArray());

            if (bosOrg == null) {
                return;
            }

            String bosOrgName = bosOrg.getString("org.name");
            String bosOrgNumber = bosOrg.getString("org.number");

            // An EnterpriseInfoBindPlugin keeps the values in orgname/orgcode. Other plugins use
            // name/number.
            String bdmOrgName = (String) formPlugin.getView().getModel().getValue(formPlugin instanceof EnterpriseInfoBindPlugin ? "orgname" : "name");
            String bdmOrgNumber = (String) formPlugin.getView().getModel().getValue(formPlugin instanceof EnterpriseInfoBindPlugin ? "orgcode" : "number");

            // 名号均相同时无需更新
            if (bosOrgName.equals(bdmOrgName) && bosOrgNumber.equals(bdmOrgNumber)) {
                return;
            }

            // orgName->orgname, orgNumber->orgcode
            if (formPlugin instanceof EnterpriseInfoBindPlugin) {
                formPlugin.getView().getModel().setValue("orgname", bosOrgName);
                formPlugin.getView().getModel().setValue("orgcode", bosOrgNumber);
            } else {
                // name->name, number->number
                formPlugin.getView().getModel().setValue("name", bosOrgName);
                formPlugin.getView().getModel().setValue("number", bosOrgNumber);
            }
            // The bdm_org record is reloaded and saved after the form model is set. If no record
            // matches orgId, the resulting exception is logged, and the model keeps its new
            // values.
            DynamicObject bdmOrg = BusinessDataServiceHelper.loadSingle("bdm_org", String.join(",",  "number", "name"), new QFilter("id", "=", orgId).toArray());
            bdmOrg.set("name", bosOrgName);
            bdmOrg.set("number", bosOrgNumber);
            ImcSaveServiceHelper.update(bdmOrg);
        } catch (Exception e) {
            // Every failure in the sync is only logged and never reaches the caller.
            log.error("查询组织名称错误", e);
        }

    }
}

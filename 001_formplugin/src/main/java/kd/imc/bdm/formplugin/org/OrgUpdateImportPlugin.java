/*
 * Updates existing organizations' enterprise data from an uploaded Excel sheet, one row per
 * organization record. uploadFile guards the upload with a cache claim on the file name, checks
 * the row count, and parses rows into maps. fillInData turns display text into codes, and
 * checkOriginalBill groups rows by organization number and checks each row against the loaded org
 * and related records. For each row that passes, updateOrg saves base info, enterprise info and
 * the org in one transaction and then requests a CA; updateTitle adds missing invoice title
 * settings, and the input permission is saved. Error messages gather in one map that drives the
 * error workbook shown to the user.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ConfirmationEnum;
import kd.imc.bdm.common.constant.EnterpriseConstant;
import kd.imc.bdm.common.constant.EnterpriseQualificationEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.plugin.AbstractImportPlugin;
import kd.imc.bdm.common.service.CAService;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

public class OrgUpdateImportPlugin extends AbstractImportPlugin {

    /**
     * Folder for both the field-mapping JSON read in uploadFile and the Excel template sent by
     * downloadTemplate.
     */
    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_JSON_NAME = "orgImport.json";
    /**
     * Shown when the sheet has no rows below the header, and again when parsing returns no rows.
     */
    public static final String NULL_DATA_TIPS = "请填充数据再引入";

    public static final String TEMPLATE_NAME = "企业信息导入模板.xlsx";

    private static final Log LOGGER = LogFactory.getLog(OrgUpdateImportPlugin.class);
    /**
     * Used only by the tax number check in checkOriginalBill.
     */
    public static final String REGEX = "\\w{15}$|\\w{17}$|\\w{18}$|\\w{20}$";

    /**
     * Prefix for the file-name claim: taken once per upload in uploadFile and removed in its
     * finally block.
     */
    public static final String CACHE_KEY_FILE = "bdm.org.import.file.name.";

    /**
     * Prefix for the per-tax-number claim, taken and released once for each row in
     * checkOriginalBill so two imports never save the same tax number at once.
     */
    public static final String CACHE_KEY_TAX_NO = "bdm.org.import.epinfo.taxno";

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, "filepanel");
    }

    @Override
    protected void uploadFile(String filepath, InputStream inputStream, Workbook workbook) {

        File file = new File(filepath);
        // Only the bare name goes into the cache key, so two uploads with the same name from
        // different folders still count as the same file.
        String fileName = file.getName();
        PermissionHelper.checkPermission("bdm", "bdm_org", ImcPermItemEnum.BDM_ORG_BATCH_IMPORT);
        String suffix = filepath.substring(filepath.lastIndexOf('.'));
        // Name of the workbook that showErrorResult writes when any row fails.
        String errFileName = ExcelHelper.getErrorExcelFileName(filepath, suffix);
        // Claims the file name only after the checks that can throw, so a refused upload leaves no
        // claim; a second upload with the same name is turned away while this one runs.
        String cacheKey = this.checkDoing(CACHE_KEY_FILE + fileName);
        LOGGER.info("【企业批量导入】接收到文件【{}】的请求，开始处理", fileName);
        // This return comes before the try block, so the finally block does not run and the claim
        // held by the other upload is left in place.
        if (cacheKey == null) {
            this.getView()
                    .showTipNotification(String.format("相同名称的文件【%s】正在处理，请稍候再试", fileName),
                            CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        try {
            // A suffix that is not an Excel type ends the upload with no message, but the finally
            // block still releases the file claim.
            if (!ExcelHelper.isExcelFile(suffix)) {
                return;
            }
            // Row indexes are zero-based: the header sits at index 1 (startRow - 1) and data
            // starts at index 2. Example: getLastRowNum() = 4 gives 4 - 2 + 1 = 3 data rows, at
            // indexes 2, 3 and 4. A sheet that ends at the header gives 0 and shows the empty-data
            // tip.
            int startRow = 2;
            int dataNum = workbook.getSheetAt(0).getLastRowNum() - startRow + 1;
            if (dataNum < 1) {
                this.getView().showTipNotification(NULL_DATA_TIPS,
                        CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }

            // Checked before parsing, so an oversized sheet is refused without reading any row.
            if (dataNum > 5000) {
                this.getView()
                        .showTipNotification("一次最多引入5000个企业信息",
                                CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            // Matches the cells of the header row against the template JSON to learn which column
            // holds which field.
            List<FileField> fileFields =
                    ExcelHelper.getFileFields(workbook.getSheetAt(0).getRow(startRow - 1),
                            ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME));
            // Maps each field code to its column, keeping the first on a duplicate code; the
            // checks use it to place error messages on the right cell.
            Map<String, FileField> fieldMap = fileFields.stream()
                    .collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
            // Collects every error message, whether from parsing, validation or saving. The
            // initial capacity is half the data row count.
            Map<String, String> errMap = new ConcurrentHashMap<>(dataNum >> 1);
            List<Map<String, Object>> list =
                    ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap);
            if (!CollectionUtils.isEmpty(list)) {
                // 补充数据
                this.fillInData(list);
                Map<String, Object> returnMap = this.checkOriginalBill(list, fieldMap, errMap);
                int successSize = Integer.parseInt(returnMap.get("successSize").toString());
                // Closing the form needs both conditions. Example: 10 rows parsed and 10 saved,
                // but one parse error in errMap, still leads to the error result.
                if (successSize == list.size() && kd.bos.orm.util.CollectionUtils.isEmpty(errMap)) {
                    super.resetFile();
                    this.getView().returnDataToParent("refresh");
                    this.getView().close();
                    return;
                }
                // Otherwise builds the error workbook from the totals and errMap, so the user sees
                // which rows failed.
                ExcelHelper.showErrorResult(workbook, list.size(), successSize, errMap,
                        errFileName, this, "sim_original_bill_import",
                        "sim_inv_import_result");
            } else {
                this.getView().showTipNotification(NULL_DATA_TIPS,
                        CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            }
        } catch (Exception e) {
            // Falls back to toString() when the message is blank, so the notification is never
            // empty.
            getView().showErrorNotification(StringUtils.isBlank(e.getMessage())? e.toString():e.getMessage());
            LOGGER.error("【企业批量导入】组织导入出错", e);
            return;
        } finally {
            LOGGER.info("【企业批量导入】文件【{}】处理结束", fileName);
            // Runs on every path after the claim succeeded, including the early returns inside
            // try, so the file name can be uploaded again.
            CacheHelper.remove(cacheKey);
        }
    }

    /**
     * Returns the key when it was free and is now claimed with the value "wait" and a lifetime
     * argument of 10 * 60; returns null when another run already holds it. Callers treat null as
     * "busy" and must not remove anything.
     */
    private String checkDoing(String key){
        String cacheStr = CacheHelper.get(key);
        if (StringUtils.isBlank(cacheStr)) {
            CacheHelper.put(key, "wait", 10 * 60);
        } else {
            LOGGER.info("【企业批量导入】数据【{}】正在处理，请稍候再试", key);
            key = null;
        }
        return key;
    }

    private Map<String, Object> checkOriginalBill(List<Map<String, Object>> list,
            Map<String, FileField> fieldMap, Map<String, String> errMap) {

        // Groups rows by organization number and keeps the order in which each number first
        // appears, so the groups are handled in sheet order.
        Map<String, List<Map<String, Object>>> orgListMap = list.stream().collect(
                Collectors.groupingBy(map -> (String) map.get("number"), LinkedHashMap::new, Collectors.toList()));
        // Loads every referenced org with a single query instead of one query per row.
        Map<String, DynamicObject> orgMap = this.loadOrg(list);
        Set<Map.Entry<String, List<Map<String, Object>>>> entries = orgListMap.entrySet();
        AtomicLong successSize = new AtomicLong(0);
        // Counts groups, not rows, so a group of three rows shows the same index in all its
        // progress logs.
        int execIndex = 1;
        int totalNum = entries.size();
        for (Map.Entry<String, List<Map<String, Object>>> orgs : entries) {
            // Created once per group and shared by all of its rows. After one row records an
            // error, the check at the end of the loop also rejects every later row of that group.
            Map<String, String> orgMapTemp = Maps.newHashMap();

            // The tax number of the group's first row stands for the whole group. The regex check,
            // the row claim and the access-unit lookup all use it.
            String taxNo = (String) orgs.getValue().get(0).get("epinfo.number");
            LOGGER.info("【企业批量导入】处理进度: 总数{},当前处理第{}条，税号{}", totalNum, execIndex, taxNo);
            //同一申请信息行的所有组织数据循环
            for (Map<String, Object> org : orgs.getValue()) {
                boolean checkFlag = true;
                this.checkNull(orgMapTemp, org, fieldMap.get("name"));
                this.checkNull(orgMapTemp, org, fieldMap.get("number"));
                this.checkNull(orgMapTemp, org, fieldMap.get("epinfo.name"));
                this.checkNull(orgMapTemp, org, fieldMap.get("epinfo.number"));
                this.checkNull(orgMapTemp, org, fieldMap.get("epinfo.addr"));
                this.checkNull(orgMapTemp, org, fieldMap.get("epinfo.openuserbank"));

                // 同一个税号是否有多条入库数据
                String currTaxNo = (String) org.get("epinfo.number");
                // Claimed under the group's tax number and released at the end of this row, so
                // each row takes and drops its own claim.
                String epDoingKey = this.checkDoing(CACHE_KEY_TAX_NO + taxNo);
                if (epDoingKey == null) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("epinfo.number"),
                            "当前数据正在处理，请稍候再试", orgMapTemp);
                }

                // 组织编码在发票云中是否存在
                String number = (String) org.get("number");
                if (StringUtils.isBlank(number)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("number"),
                            "组织编码不能为空", orgMapTemp);
                }
                // Null when the number is blank or not found; the checks below record the matching
                // error in each case.
                DynamicObject currOrg = orgMap.get(number);

                // Pattern.matches needs the whole string to match, so the tax number must be
                // exactly 15, 17, 18 or 20 word characters.
                if (!Pattern.matches(OrgUpdateImportPlugin.REGEX, taxNo)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("epinfo.number"),
                            "纳税人识别号须为15、17、18或20位", orgMapTemp);
                }
                // Example: two rows with number O1 and tax numbers A and B. The second row fails
                // here because its tax number differs from the first row's A.
                if (!taxNo.equals(currTaxNo)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("epinfo.number"),
                            "相同组织编号，税号必须相同", orgMapTemp);
                }
                // A blank number already got its own error above, so only a non-blank number that
                // is missing from the loaded orgs is reported here.
                if (null == currOrg && StringUtils.isNotBlank(number)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("number"),
                            String.format(
                                    "该组织编号[%s]未引入到发票云企业信息表中，请先前往发票云，基础资料，企业管理引入组织。",
                                    org.get("number")), orgMapTemp);
                }

                // 组织名称在发票云中是否与发票云存在不一致情况
                String name = (String) org.get("name");
                // The sheet name must equal the stored org name exactly; any difference in case or
                // spacing fails the row.
                if (currOrg != null) {
                    String currOrgName = currOrg.getString("name");
                    if (!name.equals(currOrgName)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("name"),
                                String.format("该组织名称[%s]与系统的不一致，请修改后再重新上传。",
                                        org.get("name")), orgMapTemp);
                    }
                }
                //相同数据是否存在不同的业务数据发票云中
                if (currOrg != null && checkFlag) {
                    checkFlag = !this.checkRepeat(currOrg, org, fieldMap, orgMapTemp);
                }

                String publicPerson = (String) org.get("publicperson");
                // The legal person name is limited to 16 as measured by GBKUtils.getGBKLength, not
                // by the string's char count.
                if (GBKUtils.getGBKLength(publicPerson).intValue() > 16) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("publicperson"),
                            String.format("法人名称[%s]长度超长,不能超过16个字", org.get("publicperson")), orgMapTemp);
                }

                // A missing org tree record, or a blank view type, passes. Only a non-blank view
                // type other than "10" fails.
                QFilter orgTypeFilter = new QFilter("number", "=", number);
                final DynamicObject orgTree = BusinessDataServiceHelper.loadSingle("bdm_org_tree_list",
                        "viewtype", orgTypeFilter.toArray());
                if(orgTree !=null) {
                    String viewType = orgTree.getString("viewtype");
                    if (orgTree != null && StringUtils.isNotBlank(viewType) && !"10".equals(viewType)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("number"),
                                String.format(
                                        "当前组织不是核算组织[%s]，不允许导入",
                                        org.get("number")), orgMapTemp);
                    }
                }
                //卷烟行业企业
                String specifications = (String) org.get("specifications");
                // specifications already holds the code set by fillInData, so the comparison is
                // made against enum codes.
                if (EnterpriseQualificationEnum.TOBACCO_PRODUCE.getCode().equals(specifications)
                        || EnterpriseQualificationEnum.TOBACCO_WHOLESALE.getCode()
                        .equals(specifications)) {
                    Object startTime = org.get("tobaccoexpirestarttime");
                    Object endTime = org.get("tobaccoexpireendtime");
                    if (StringUtils.isBlank(startTime)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) org.get("row"),
                                fieldMap.get("tobaccoexpirestarttime"), "企业资质为卷烟企业时，企业开始时间必填",
                                orgMapTemp);
                    }
                    if (StringUtils.isBlank(endTime)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) org.get("row"),
                                fieldMap.get("tobaccoexpireendtime"), "企业资质为卷烟企业时，企业结束时间必填",
                                orgMapTemp);
                    }
                }

                String issueChannel = (String) org.get("issuechannel");
                String authType = (String) org.get("authtype");

                // This branch applies when either the issue channel or the auth type holds this
                // code. Both the enterprise role and the Leqi ID are then required.
                if (EnterpriseConstant.IssueChannelEnum.NATURAL_SYSTEM_AUTH.getCode()
                        .equals(issueChannel)
                        || EnterpriseConstant.AuthTypeEnum.NATURAL_SYSTEM_AUTH.getCode()
                        .equals(authType)) {
                    String leqiId = (String) org.get("leqiid");
                    String enterpriseRole = (String) org.get("enterpriserole");
                    if (StringUtils.isEmpty(enterpriseRole)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) org.get("row"),
                                fieldMap.get("enterpriserole"),
                                "数电开票渠道或者收票通道为乐企平台时，企业角色必填", orgMapTemp);
                    }
                    if (StringUtils.isEmpty(leqiId)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) org.get("row"),
                                fieldMap.get("leqiid"),
                                "数电开票渠道或者收票通道为乐企平台时，乐企ID必填", orgMapTemp);
                    }
                    if (EnterpriseConstant.EnterpriseRoleEnum.USER_UNIT.getCode()
                            .equals(enterpriseRole)) {
                        String accessTaxNo = (String) org.get("accesstaxno");
                        if (StringUtils.isEmpty(accessTaxNo)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage((Row) org.get("row"),
                                    fieldMap.get("accesstaxno"),
                                    "企业角色为使用单位时，接入单位税号必填",
                                    orgMapTemp);
                        } else {
                            // The access unit must already exist as a base info record with this
                            // tax number and the access-unit role.
                            QFilter qFilter = new QFilter("number", "=", accessTaxNo)
                                    .and("enterpriserole", "=", EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode());
                            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle(
                                    "bdm_enterprise_baseinfo",
                                    "number", qFilter.toArray());
                            if (epInfo == null) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage((Row) org.get("row"),
                                        fieldMap.get("accesstaxno"),
                                        "该对应接入单位税号不存在，请重新输入",
                                        orgMapTemp);
                            } else {
                                // A user unit stores the found access unit's key and an empty
                                // secret; updateOrg then writes both onto the base info.
                                org.put("accessepinfo", epInfo.getPkValue());
                                org.put("leqisecret", "");
                            }
                        }

                    } else if (EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode()
                            .equals(enterpriseRole)) {
                        String leqiSecret = (String) org.get("leqisecret");
                        if (StringUtils.isEmpty(leqiSecret)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage((Row) org.get("row"),
                                    fieldMap.get("leqisecret"),
                                    "企业角色为接入单位时，乐企秘钥必填", orgMapTemp);
                        } else {
                            // Looks for an existing access unit that already uses this Leqi ID.
                            QFilter qFilter = new QFilter("leqiid", "=", leqiId)
                                    .and("enterpriserole", "=", EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode());
                            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle(
                                    "bdm_enterprise_baseinfo",
                                    "number", qFilter.toArray());
                            // Only a different tax number counts as a clash. Example: ID L1 held
                            // by tax number X fails for tax number Y but passes when X is imported
                            // again. A free ID or a match on this same tax number sets
                            // accessepinfo to 0.
                            if (epInfo != null && !epInfo.getString("number").equals(taxNo)) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage((Row) org.get("row"),
                                        fieldMap.get("leqiid"),
                                        "该乐企id已存在对应接入企业，请重新输入", orgMapTemp);
                            } else {
                                org.put("accessepinfo", 0);
                            }
                        }
                    }
                }

                // Copies this group's messages into the shared errMap. Since orgMapTemp is never
                // cleared inside the group, earlier rows' messages are copied again along with any
                // new ones.
                if (!kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(orgMapTemp)) {
                    checkFlag = false;
                    errMap.putAll(orgMapTemp);
                }

                if (checkFlag) {
                    try {
                        // This is the same object as currOrg. checkFlag can only still be true
                        // when the number is non-blank and the org was found, so it is never null
                        // here.
                        DynamicObject orgDB = orgMap.get(number);
                        this.updateOrg(orgDB, org);
                        // Runs once for every saved row with that row alone. Settings saved by an
                        // earlier row are found on the next call, so it adds nothing twice across
                        // calls.
                        this.updateTitle(currOrg, Lists.newArrayList(org));
                        // Runs only after updateOrg and updateTitle returned without throwing, and
                        // uses the id of the org just saved.
                        InputPermissionUtils.savePermission(orgDB.getLong("id"));
                        successSize.getAndAdd(1);
                    } catch (KDBizException e) {
                        errMap.put("第" + (((Row) org.get("row")).getRowNum() + 1) + "行", e.getMessage());
                    }
                }
                LOGGER.info("【企业批量导入】处理进度: 总数{},第{}条，税号{}处理结束，准备处理下一条", totalNum, execIndex, taxNo);
                // Releases only a claim this row took; when the claim failed, the other run's
                // claim is left alone.
                if (epDoingKey != null) {
                    CacheHelper.remove(epDoingKey);
                }
            }
            execIndex++;
        }
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
        // Read by uploadFile and compared with the parsed row count to decide whether the form can
        // close.
        returnMap.put("successSize", successSize.intValue());
        return returnMap;
    }

    /**
     * Adds an invoice title setting for each address and bank pair of the given rows that has none
     * yet for the first row's tax number. The currOrg argument is not read.
     */
    private void updateTitle(DynamicObject currOrg, List<Map<String, Object>> orgs) {
        Object taxNo = orgs.get(0).get("epinfo.number");
        DynamicObject[] invoiceSettings = BusinessDataServiceHelper.load(
                "sim_invoice_setting", "invoiceaddr,openuserbank",
                new QFilter("taxno", "=", taxNo).toArray());

        Map<String, DynamicObject> titleMap;

        if (null == invoiceSettings || 0 == invoiceSettings.length) {
            titleMap = Maps.newHashMap();
        } else {
            // Key is address + '_' + bank; on a duplicate key the later setting wins. Example: a
            // stored setting with address "A" and bank "B1" gives key "A_B1".
            titleMap =
                    Arrays.stream(invoiceSettings)
                            .collect(
                                    Collectors.toMap(k -> k.getString("invoiceaddr") + '_' + k
                                                    .getString("openuserbank"), v -> v,
                                            (v1, v2) -> v2));
        }

        ArrayList<DynamicObject> titleList = Lists.newArrayListWithCapacity(titleMap.size());

        for (Map<String, Object> org : orgs) {
            // Built the same way as the stored keys. Example: a row with address "A" and bank "B2"
            // finds no match with "A_B1", so a new setting is created.
            String key = org.get("epinfo.addr") + "_" + org.get("epinfo.openuserbank");
            DynamicObject titleSetting = titleMap.get(key);

            if (Objects.isNull(titleSetting)) {
                titleList.add(
                        this.createTitleSetting(taxNo, org.get("epinfo.addr"),
                                org.get("epinfo.openuserbank")));
            }
        }
        // Saves the new settings only; existing ones are not changed. The list may be empty.
        ImcSaveServiceHelper.save(titleList);
    }

    private DynamicObject createTitleSetting(Object taxNo, Object addrtel, Object bankaccount) {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject(
                "sim_invoice_setting");
        setting.set("invoiceaddr", addrtel);
        setting.set("openuserbank", bankaccount);
        setting.set("taxno", taxNo);
        // New settings start with ischeck "0".
        setting.set("ischeck", "0");
        return setting;
    }

    /**
     * Writes one validated row onto the org, its enterprise base info and its enterprise info, and
     * creates the base or info record when missing. Throws KDBizException when saving fails.
     */
    private void updateOrg(DynamicObject orgDb, Map<String, Object> orgMap) {

        DynamicObject epBaseInfo = (DynamicObject) orgDb.get("epinfo");
        // Looked up before the base info may be created below, so a newly created base info always
        // gets a new info record too.
        DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgDb);
        // A new base info gets its id up front so that the info record and the org can point to it
        // in the same save. enterprisemainorg is set to "1" only in this case.
        if (Objects.isNull(epBaseInfo)) {
            epBaseInfo = BusinessDataServiceHelper.newDynamicObject(
                    "bdm_enterprise_baseinfo");
            long globalLongId = DBServiceHelper.genGlobalLongId();
            epBaseInfo.set("id", globalLongId);
            orgDb.set("epinfo", epBaseInfo);
            orgDb.set("enterprisemainorg", "1");
        }
        if (Objects.isNull(epInfo)) {
            long globalLongId = DBServiceHelper.genGlobalLongId();
            epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
            epInfo.set("id", globalLongId);
            epInfo.set("epinfo", epBaseInfo);
        }
        // Base info that passes checkIsPermission keeps its stored tax number and name; the row
        // can change them only otherwise.
        if (!this.checkIsPermission(epBaseInfo)) {
            //未认证的可以更新税号和纳税人名称
            epBaseInfo.set("number", orgMap.get("epinfo.number"));
            epBaseInfo.set("name", orgMap.get("epinfo.name"));
        }
        // These fields are always overwritten from the row. accessepinfo comes from the Leqi
        // checks in checkOriginalBill.
        epBaseInfo.set("isvoucher", orgMap.get("isvoucher"));
        epBaseInfo.set("authtype", orgMap.get("authtype"));
        epBaseInfo.set("issuechannel", orgMap.get("issuechannel"));
        epBaseInfo.set("enterpriserole", orgMap.get("enterpriserole"));
        epBaseInfo.set("leqiid", orgMap.get("leqiid"));
        epBaseInfo.set("leqisecret", orgMap.get("leqisecret"));
        epBaseInfo.set("publicperson", orgMap.get("publicperson"));
        epBaseInfo.set("accessepinfo", orgMap.get("accessepinfo"));
        // Any exception from setting the org link is ignored, so the saves below still run.
        try {
            epBaseInfo.set("org", orgDb.getPkValue());
        } catch (Exception ignored) {

        }

        epInfo.set("tobaccoexpirestarttime",
                DateUtils.stringToDate((String) orgMap.get("tobaccoexpirestarttime")));
        epInfo.set("tobaccoexpireendtime",
                DateUtils.stringToDate((String) orgMap.get("tobaccoexpireendtime")));
        String devNo = (String) orgMap.get("defaultdev");
        if (StringUtils.isNotBlank(devNo)) {
            DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(devNo,
                    epBaseInfo.getString("number"));
            if (equipment != null) {
                orgDb.set("defaultdev", equipment.getPkValue());
            }
        }
        String specifications = (String) orgMap.get("specifications");
        // Stores the qualification code, which fillInData set to "0" when the sheet text matched
        // no qualification.
        epInfo.set("tobaccomark", specifications);

        boolean success = true;
        // All three saves share one transaction. Any failure rolls back all three, is logged and
        // is rethrown as a KDBizException, so the caller records it on the row and the CA request
        // is skipped.
        TXHandle tx = TX.required();
        try {
            ImcSaveServiceHelper.save(epBaseInfo);
            ImcSaveServiceHelper.save(epInfo);
            ImcSaveServiceHelper.save(orgDb);
        } catch (Exception e) {
            success = false;
            LOGGER.error("【企业批量导入】InvoiceIsmcSyncToImcServiceFail:" + e.getMessage(), e);
            tx.markRollback();
            throw new KDBizException("企业信息保存失败：" + e.getMessage());
        } finally {
            tx.close();
        }

        // Reached only after the transaction handle closed without an exception, since the catch
        // block rethrows.
        if (success) {
            this.createCA(epBaseInfo);
        }
    }

    /**
     * Requests a CA for the enterprise unless castatus is already "1" or no legal person is set.
     * Every exception is logged and swallowed, so a CA failure never fails the row.
     */
    private void createCA(DynamicObject epBaseInfo) {

        try {
            String caStatus = epBaseInfo.getString("castatus");
            String publicPerson = epBaseInfo.getString("publicperson");
            if (!"1".equals(caStatus) && StringUtils.isNotBlank(publicPerson)) {
                //未申请CA
                String taxNo = epBaseInfo.getString("number");
                String epName = epBaseInfo.getString("name");
                MsgResponse response = CAService.caApply(epName, taxNo, publicPerson);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("【企业批量导入】CA申请返回：" + JSONObject.toJSONString(response));
                }
            }
        } catch (Exception e) {
            LOGGER.error("【企业批量导入】申请CA出现异常", e);
        }

    }

    /**
     * Returns true only when a bdm_invoice_permission record points at this base info and its
     * authstate is "1". Null base info gives false.
     */
    private boolean checkIsPermission(DynamicObject baseEp) {
        if (baseEp == null) {
            return false;
        }
        QFilter qFilter = new QFilter("epinfo", "=", baseEp.getPkValue());
        DynamicObject permission = BusinessDataServiceHelper.loadSingle(
                "bdm_invoice_permission", "authstate", qFilter.toArray());
        if (permission != null && "1".equals(permission.getString("authstate"))) {
            //认证过
            return true;
        }
        return false;
    }

    /**
     * Returns false as soon as any device found for the org has authstatus "1", and true
     * otherwise, including when no devices are found.
     */
    private boolean checkIsEdit(DynamicObject dynamicObject) {
        DynamicObject[] equipmentDynamicObjectList = EquipmentUtil.getEquipmentDynamicObjectsByOrg(
                dynamicObject);

        if (equipmentDynamicObjectList != null && equipmentDynamicObjectList.length > 0) {
            for (DynamicObject equipment : equipmentDynamicObjectList) {
                String equipmentAuth = equipment.getString("authstatus");
                if ("1".equals(equipmentAuth)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true and records the message when the row would bind a tax number or name already
     * used by another org, or would change an authenticated enterprise. Returns false when there
     * is no conflict.
     */
    private boolean checkRepeat(DynamicObject currOrg, Map<String, Object> org,
            Map<String, FileField> fieldMap, Map<String, String> orgMapTemp) {
        String epName = (String) org.get("epinfo.name");
        String taxNo = (String) org.get("epinfo.number");
        String orgEpName = currOrg.getString("epinfo.name");
        String orgTaxNo = currOrg.getString("epinfo.number");
        String number = (String) org.get("number");
        // When the name and tax number are unchanged, the other-org lookup is skipped. A null
        // stored value counts as changed.
        boolean baseInfoUnchanged = epName.equals(orgEpName) && taxNo.equals(orgTaxNo);
        if (!baseInfoUnchanged) {
            DynamicObject otherEp = this.checkBindOtherEp(number, taxNo, epName);
            if (otherEp != null) {
                FileField epNameField = fieldMap.get("epinfo.name");
                FileField taxNoField = fieldMap.get("epinfo.number");
                // Marks both the name and tax number cells. Column indexes are shifted down by one
                // and the two field orders are joined with "|".
                ExcelHelper.setEpRepeatErrorMessage((Row) org.get("row"),
                        String.format("企业的名称或者税号已绑定组织[%s]，不允许重复导入",
                                otherEp.getString("name")), orgMapTemp,
                        epNameField.getColIndex() - 1, taxNoField.getColIndex() - 1,
                        epNameField.getFieldOrder() + "|" + taxNoField
                                .getFieldOrder());
                return true;
            }
        }
        //主体认证后的企业不允许修改
        if (StringUtils.isNotEmpty(orgEpName) && StringUtils.isNotEmpty(orgTaxNo)
                && this.checkIsPermission(currOrg.getDynamicObject("epinfo"))) {
            if (!taxNo.equals(orgTaxNo)) {
                ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("epinfo.number"),
                        String.format("当前组织已绑定税号[%s]。", org.get("epinfo.number")), orgMapTemp);
                return true;
            }
            if (!epName.equals(orgEpName)) {
                ExcelHelper.setErrorMessage((Row) org.get("row"), fieldMap.get("epinfo.name"),
                        String.format("当前组织已绑定企业[%s]。", org.get("epinfo.name")), orgMapTemp);
                return true;
            }
        }
        return false;
    }

    /**
     * Finds an org other than the given number whose bound tax number or enterprise name matches
     * the row. Example: row O1 with tax number B finds O2 when O2 is bound to B. Returns null when
     * none is found.
     */
    private DynamicObject checkBindOtherEp(String number, String taxNo, String epName) {

        QFilter qFilter = new QFilter("epinfo.number", "=", taxNo);
        qFilter.or("epinfo.name", "=", epName);
        QFilter nFilter = new QFilter("number", "!=", number);
        return BusinessDataServiceHelper.loadSingle("bdm_org",
                "name", new QFilter[]{qFilter, nFilter});
    }

    /**
     * Loads all orgs named in the rows, with every bdm_org property, in one query, keyed by
     * number; a duplicate number keeps the later record.
     */
    private Map<String, DynamicObject> loadOrg(List<Map<String, Object>> list) {
        HashSet<String> numberSet = Sets.newHashSetWithExpectedSize(list.size());
        for (Map<String, Object> map : list) {
            String number = (String) map.get("number");
            numberSet.add(number);
        }
        QFilter qFilter = new QFilter("number", "in", numberSet);
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_org", true),
                qFilter.toArray());
        // An empty result returns an empty map, so every row later fails the "not imported" check.
        if (orgs.length == 0) {
            return Maps.newHashMap();
        }
        return Arrays.stream(orgs)
                .collect(Collectors.toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v2));
    }

    /**
     * Replaces the display text of five columns in each row map with codes, in place. Text that
     * matches nothing becomes "0" for the qualification, the NO value for isvoucher, and "" for
     * auth type, issue channel and role. An empty role then fails the role check in the Leqi
     * branch.
     */
    private void fillInData(List<Map<String, Object>> list) {

        for (Map<String, Object> map : list) {
            String specifications = (String) map.get("specifications");
            EnterpriseQualificationEnum enterpriseQualification =
                    EnterpriseQualificationEnum.getByName(specifications);
            map.put("specifications", Objects.isNull(enterpriseQualification) ? "0"
                    : enterpriseQualification.getCode());

            String isVoucher = (String) map.get("isvoucher");
            ConfirmationEnum confirmationEnum = ConfirmationEnum.getByDesc(isVoucher);
            map.put("isvoucher", Objects.isNull(confirmationEnum) ? ConfirmationEnum.NO.getValue()
                    : confirmationEnum.getValue());

            String authType = (String) map.get("authtype");
            EnterpriseConstant.AuthTypeEnum authTypeEnum =
                    EnterpriseConstant.AuthTypeEnum.getByName(authType);
            map.put("authtype", Objects.isNull(authTypeEnum) ? "" : authTypeEnum.getCode());

            String issueChannel = (String) map.get("issuechannel");
            EnterpriseConstant.IssueChannelEnum issueChannelEnum =
                    EnterpriseConstant.IssueChannelEnum.getByName(issueChannel);
            map.put("issuechannel",
                    Objects.isNull(issueChannelEnum) ? "" : issueChannelEnum.getCode());

            String enterpriseRole = (String) map.get("enterpriserole");
            EnterpriseConstant.EnterpriseRoleEnum enterpriseRoleEnum =
                    EnterpriseConstant.EnterpriseRoleEnum.getByName(enterpriseRole);
            map.put("enterpriserole",
                    Objects.isNull(enterpriseRoleEnum) ? "" : enterpriseRoleEnum.getCode());

        }
    }

    @Override
    protected void downloadTemplate() {
        // Sends the template workbook named by TEMPLATE_NAME from the templates folder.
        ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
    }
}

/*
 * Tests the organisation import form by uploading workbooks generated from the bundled template.
 * Each test then checks which orgs got enterprise data bound and what the result form reports as
 * total and success counts. Per-row error text is read back from the error workbook whose cache
 * url is passed to that form. setUp seeds eight orgs, ORG05 already bound to an enterprise with an
 * invoice permission, an access enterprise holding leqiid LQ1, and a tree-list row giving ORG08
 * viewtype 20. It also stores a configuration row holding the cloud server's url, which must be
 * recreated each time because Store is cleared.
 */
package kd.imc.bdm.formplugin.org;

import static kd.imc.bdm.formplugin.org.OrgTestData.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.cloud.CertificateAuthority;
import stub.cloud.CloudServer;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;
import stub.host.Store;

class OrgUpdateImportPluginTest {

    /**
     * Tax number used by the rows that are meant to pass validation.
     */
    private static final String T1 = "91330100MA00000011";
    /**
     * Started once for the whole class in startCloud and shared by every test.
     */
    private static CloudServer cloud;

    @BeforeAll
    static void startCloud() {
        cloud = CloudServer.start();
    }

    @BeforeEach
    void setUp() {
        Store.clear();
        Permissions.reset();
        CertificateAuthority.clear();
        save("invsm_param_configuration", "config_type", "bdm_invoice_cloud", "config_key", "url", "config_value", cloud.url());
        // Creates ORG01 to ORG08 with the name taken from the i-th character, e.g. i = 5 gives
        // charAt(4) = 戊 and the name 戊组织.
        for (int i = 1; i <= 8; i++) {
            save("bdm_org", "number", "ORG0" + i, "name", "甲乙丙丁戊庚辛壬".charAt(i - 1) + "组织");
        }
        DynamicObject ep5 = save("bdm_enterprise_baseinfo", "number", "91330100MA00000055", "name", "戊公司");
        // loadSingle selects only the id, so the org is reloaded in full from Store before epinfo
        // is set and saved.
        DynamicObject org5 = BusinessDataServiceHelper.loadSingle("bdm_org", "id", new QFilter("number", "=", "ORG05").toArray());
        org5 = Store.load("bdm_org", org5.getPkValue());
        // Binding ORG05 to 戊公司 makes later rows that reuse that enterprise or give ORG05 another
        // tax number fail.
        org5.set("epinfo", ep5);
        Store.save(org5);
        save("bdm_invoice_permission", "epinfo", ep5.getPkValue(), "authstate", "1");
        // The access enterprise with leqiid LQ1 is what the ORG06 row collides with and what the
        // ORG07 row names as its access unit by tax number.
        save("bdm_enterprise_baseinfo", "number", "91330100MA00000077", "name", "接入公司", "enterpriserole", "1", "leqiid", "LQ1");
        // ORG08 gets a viewtype of 20, which the import rejects as a non-accounting org.
        save("bdm_org_tree_list", "number", "ORG08", "viewtype", "20");
    }

    /**
     * Same two-step load as in setUp: find the id by number, then load the full record.
     */
    private static DynamicObject org(String number) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "id", new QFilter("number", "=", number).toArray());
        return Store.load("bdm_org", org.getPkValue());
    }

    /** Rows from sheet row 3, columns in template order; null cells stay empty. */
    private static byte[] book(String[]... rows) throws IOException {
        // Opens the template from the classpath, so the header rows come with it and the data rows
        // are added below them.
        try (InputStream in = OrgUpdateImportPluginTest.class.getResourceAsStream("/templates/企业信息导入模板.xlsx");
                XSSFWorkbook wb = new XSSFWorkbook(in); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < rows.length; i++) {
                // Index 2 is sheet row 3, so the first data row's errors are reported with row
                // number 3, e.g. D3.
                Row row = wb.getSheetAt(0).createRow(2 + i);
                for (int j = 0; j < rows[i].length; j++) {
                    if (rows[i][j] != null) {
                        row.createCell(j).setCellValue(rows[i][j]);
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    private static String[] row(String name, String number, String epName, String taxNo, String... rest) {
        String[] r = new String[18];
        String[] head = {name, number, epName, taxNo, "杭州市西湖路1号 0571-1", "工行西湖支行 1202"};
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(rest, 0, r, 6, rest.length);
        return r;
    }

    /** The error column of each sheet row (index 0 = sheet row 1), read from the error workbook shown. */
    private static String[] errors(FormView view, Map<String, Object> params) throws IOException {
        // Opens the error workbook from the temp file cache using the url passed to the result
        // form.
        try (XSSFWorkbook wb = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream((String) params.get("url")))) {
            Sheet sheet = wb.getSheetAt(0);
            // Sized so the array index matches the zero-based sheet row; indexes 0 and 1 are
            // header rows and stay null.
            String[] errors = new String[sheet.getLastRowNum() + 1];
            for (int i = 2; i < errors.length; i++) {
                // Column index 18 is the first column after the 18 data columns; a missing cell
                // means that row raised no error.
                errors[i] = sheet.getRow(i).getCell(18) == null ? null : sheet.getRow(i).getCell(18).getStringCellValue();
            }
            return errors;
        }
    }

    @Test
    void downloadTemplateAndImportGoodAndBadRows() throws IOException {
        FormView view = Host.open("bdm_org_import");
        // The template is written to the temp file cache, and its url is the first one the view
        // recorded.
        Host.click(view, "downloadtemplate");
        try (XSSFWorkbook template = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream(view.urls().get(0)))) {
            assertEquals("纳税人识别号", template.getSheetAt(0).getRow(1).getCell(3).getStringCellValue());
        }
        // Only the first row is valid. The second has a five-character tax number, the third an
        // empty org name, the fourth repeats ORG01 with a different tax number, and the fifth
        // reuses 戊公司, which ORG05 already holds.
        Host.upload(view, "btnupload", "orgs.xlsx", book(
                row("甲组织", "ORG01", "甲公司", T1, "张三", "卷烟生产企业", "2024-01-01", "2025-12-31", "是"),
                row("乙组织", "ORG02", "乙公司", "12345"),
                row("", "ORG03", "丙公司", "91330100MA00000033"),
                row("甲组织", "ORG01", "甲公司", "91330100MA00000099"),
                row("丁组织", "ORG04", "戊公司", "91330100MA00000044")));

        DynamicObject org1 = org("ORG01");
        DynamicObject ep1 = org1.getDynamicObject("epinfo");
        assertEquals(T1, ep1.getString("number"));
        assertEquals("甲公司", ep1.getString("name"));
        assertEquals("1", ep1.getString("isvoucher"));
        // One good row creates the enterprise, its info record with tobacco data, an invoice
        // setting, a certificate carrying the legal person and an invoice permission.
        assertEquals("1", org1.getString("enterprisemainorg"));
        DynamicObject info = BusinessDataServiceHelper.loadSingle("bdm_enterprise_info", new QFilter("epinfo", "=", ep1.getPkValue()).toArray());
        assertEquals("1", info.getString("tobaccomark"));
        assertNotNull(info.getDate("tobaccoexpirestarttime"));
        assertNotNull(BusinessDataServiceHelper.loadSingle("sim_invoice_setting", new QFilter("taxno", "=", T1).toArray()));
        assertEquals("张三", CertificateAuthority.certificate(T1).getString("publicperson"));
        assertNotNull(BusinessDataServiceHelper.loadSingle("bdm_invoice_permission", new QFilter("epinfo", "=", ep1.getPkValue()).toArray()));
        // Failed rows bind nothing, so these orgs keep a null epinfo.
        for (String n : new String[] {"ORG02", "ORG03", "ORG04"}) {
            assertNull(org(n).get("epinfo"), n);
        }

        FormShowParameter result = view.formsShown().get(0).getFormShowParameter();
        assertEquals("sim_inv_import_result", result.getFormId());
        assertEquals(5, result.getCustomParam("total"));
        assertEquals(1, result.getCustomParam("success"));
        String[] errors = errors(view, result.getCustomParams());
        // Index 2 is the first data row, which passed, so it has no error text.
        assertNull(errors[2]);
        assertEquals("D4 纳税人识别号：纳税人识别号须为15、17、18或20位", errors[3]);
        assertTrue(errors[4].startsWith("A5 组织名称：组织名称不能为空"), errors[4]);
        assertEquals("D6 纳税人识别号：相同组织编号，税号必须相同", errors[5]);
        assertEquals("C7、D7：企业的名称或者税号已绑定组织[戊组织]，不允许重复导入", errors[6]);
        // The form stays open when any row fails.
        assertTrue(!view.isClosed());
    }

    @Test
    void rowRules() throws IOException {
        FormView view = Host.open("bdm_org_import");
        String lq = "乐企平台";
        // Each row breaks a single rule, except the ORG07 row, which is the one meant to pass.
        Host.upload(view, "btnupload", "rules.xlsx", book(
                row("甲组织", "ORG01", "甲公司", T1, "", "卷烟批发企业"),
                row("乙组织", "ORG02", "乙公司", "91330100MA00000022", "", "", "", "", "", "", lq, "使用单位", "L2"),
                row("丙组织", "ORG03", "丙公司", "91330100MA00000033", "", "", "", "", "", lq),
                row("丁组织X", "ORG04", "丁公司", "91330100MA00000044"),
                row("某组织", "ORG09", "某公司", "91330100MA00000090"),
                row("戊组织", "ORG05", "戊公司", "91330100MA0000005X"),
                row("庚组织", "ORG06", "庚公司", "91330100MA00000066", "", "", "", "", "", "", lq, "接入单位", "LQ1", "S6"),
                row("辛组织", "ORG07", "辛公司", "91330100MA00000088", "", "", "", "", "", "", lq, "使用单位", "L7", "S7",
                        "91330100MA00000077"),
                row("壬组织", "ORG08", "壬公司", "91330100MA00000081"),
                row("甲组织", "ORG01", "甲公司", T1, "名字非常非常非常非常长的法人")));
        // Here the result form's parameters are read through parametersShown instead of the shown
        // form.
        String[] errors = errors(view, view.parametersShown().get(0).getCustomParams());
        assertEquals("I3 卷烟资质开始时间：企业资质为卷烟企业时，企业开始时间必填；J3 卷烟资质结束时间：企业资质为卷烟企业时，企业结束时间必填", errors[2]);
        assertEquals("Q4 接入单位税号：企业角色为使用单位时，接入单位税号必填", errors[3]);
        assertEquals("N5 企业角色：数电开票渠道或者收票通道为乐企平台时，企业角色必填；O5 乐企ID：数电开票渠道或者收票通道为乐企平台时，乐企ID必填", errors[4]);
        assertEquals("A6 组织名称：该组织名称[丁组织X]与系统的不一致，请修改后再重新上传。", errors[5]);
        assertTrue(errors[6].startsWith("B7 组织编码：该组织编号[ORG09]未引入"), errors[6]);
        assertEquals("D8 纳税人识别号：当前组织已绑定税号[91330100MA0000005X]。", errors[7]);
        assertEquals("O9 乐企ID：该乐企id已存在对应接入企业，请重新输入", errors[8]);
        // Only the ORG07 row passes, which matches the success count of 1 checked below.
        assertNull(errors[9]);
        assertEquals("B11 组织编码：当前组织不是核算组织[ORG08]，不允许导入", errors[10]);
        // endsWith is used because this repeated ORG01 row may collect other messages ahead of the
        // length error.
        assertTrue(errors[11].endsWith("G12 法人代表：法人名称[名字非常非常非常非常长的法人]长度超长,不能超过16个字"), errors[11]);
        DynamicObject ep7 = org("ORG07").getDynamicObject("epinfo");
        // The access enterprise is found through the tax number in column Q, the role 使用单位 is
        // stored as "2" and the secret as an empty string.
        assertEquals("91330100MA00000077", ep7.getDynamicObject("accessepinfo").getString("number"));
        assertEquals("", ep7.getString("leqisecret"));
        assertEquals("2", ep7.getString("enterpriserole"));
        assertEquals(1, view.parametersShown().get(0).getCustomParam("success"));
    }

    @Test
    void emptySheetBusyFileAndTaxNoAllGoodCloses() throws IOException {
        FormView view = Host.open("bdm_org_import");
        Host.upload(view, "btnupload", "empty.xlsx", book());
        // A workbook with no data rows gives only a tip, with no result form.
        assertEquals("tip:" + OrgUpdateImportPlugin.NULL_DATA_TIPS, view.lastShown());

        // A cache entry under the file-name key marks a file of that name as in progress, so the
        // whole upload is refused and nothing is bound.
        CacheHelper.put(OrgUpdateImportPlugin.CACHE_KEY_FILE + "busy.xlsx", "wait", 600);
        Host.upload(view, "btnupload", "busy.xlsx", book(row("甲组织", "ORG01", "甲公司", T1)));
        CacheHelper.remove(OrgUpdateImportPlugin.CACHE_KEY_FILE + "busy.xlsx");
        assertEquals("tip:相同名称的文件【busy.xlsx】正在处理，请稍候再试", view.lastShown());
        assertNull(org("ORG01").get("epinfo"));

        // A cache entry under the tax-number key fails only the row with that tax number, and the
        // error is reported in the error workbook rather than as a tip.
        CacheHelper.put(OrgUpdateImportPlugin.CACHE_KEY_TAX_NO + T1, "wait", 600);
        Host.upload(view, "btnupload", "busy.xlsx", book(row("甲组织", "ORG01", "甲公司", T1)));
        CacheHelper.remove(OrgUpdateImportPlugin.CACHE_KEY_TAX_NO + T1);
        assertEquals("D3 纳税人识别号：当前数据正在处理，请稍候再试", errors(view, view.parametersShown().get(0).getCustomParams())[2]);

        // When every row succeeds, the form returns "refresh", hides filepanel and closes.
        Host.upload(view, "btnupload", "busy.xlsx", book(row("甲组织", "ORG01", "甲公司", T1), row("乙组织", "ORG02", "乙公司", "91330100MA00000022")));
        assertEquals("refresh", view.returnData());
        assertTrue(view.isClosed());
        assertEquals(Boolean.FALSE, view.isVisible("filepanel"));
        assertNotNull(org("ORG02").get("epinfo"));

        Permissions.deny("bdm_org", "bdm_org_batch_import");
        FormView denied = Host.open("bdm_org_import");
        byte[] file = book(row("丙组织", "ORG03", "丙公司", "91330100MA00000033"));
        // Without the batch-import permission the upload throws before any org is bound.
        assertThrows(KDBizException.class, () -> Host.upload(denied, "btnupload", "denied.xlsx", file));
        assertNull(org("ORG03").get("epinfo"));
    }

    @Test
    void nonExcelFileIsLeftAndBadDateFailsOnlyItsRow() throws IOException {
        FormView view = Host.open("bdm_org_import");
        // A file that is not .xlsx is ignored with no tip and no result form.
        Host.upload(view, "btnupload", "orgs.txt", "甲组织,ORG01".getBytes(StandardCharsets.UTF_8));
        assertNull(view.lastShown());
        assertTrue(view.parametersShown().isEmpty());

        Host.upload(view, "btnupload", "dates.xlsx", book(
                row("甲组织", "ORG01", "甲公司", T1),
                row("乙组织", "ORG02", "乙公司", "91330100MA00000022"),
                row("甲组织", "ORG01", "甲公司", T1, "", "卷烟生产企业", "2024年1月1日", "2025-12-31")));
        FormShowParameter result = view.parametersShown().get(0);
        assertEquals(3, result.getCustomParam("total"));
        assertEquals(2, result.getCustomParam("success"));
        String[] errors = errors(view, result.getCustomParams());
        // The second row passes, so errors[3] is null; only the third row, with a date the parser
        // rejects, fails. The repeated ORG01 row with the same tax number does not fail the first
        // one, giving 2 successes out of 3.
        assertEquals("null/日期格式错误:2024年1月1日", errors[3] + "/" + errors[4]);
        assertNotNull(org("ORG02").get("epinfo"));
    }
}

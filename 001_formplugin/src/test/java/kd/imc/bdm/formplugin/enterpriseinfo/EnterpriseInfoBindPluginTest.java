/*
 * Exercises the form that binds a tax number and enterprise details to an org, using the
 * OrgTestData helpers to save rows, fill fields and read single stored values. open passes the org
 * context and a view type: "10" is the editable view, while "20" marks a non-accounting org.
 * filled fills the tax number and company name through the updateBuyerTaxNo custom event, then
 * addresses a standard set of fields. saved clicks save and reports either "closed" or the last
 * message, so each check reads as one string.
 */
package kd.imc.bdm.formplugin.enterpriseinfo;

import static kd.imc.bdm.formplugin.org.OrgTestData.field;
import static kd.imc.bdm.formplugin.org.OrgTestData.id;
import static kd.imc.bdm.formplugin.org.OrgTestData.save;
import static kd.imc.bdm.formplugin.org.OrgTestData.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.formplugin.org.OrgTestData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.cloud.Companies;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Store;

class EnterpriseInfoBindPluginTest {

    private static final String TAX_1 = "91110000MA01BIND01";
    private static final String TAX_2 = "91110000MA01BIND02";
    /**
     * Org keys saved fresh in data(), after OrgTestData.reset has cleared earlier rows.
     */
    private long org1;
    private long org2;

    @BeforeEach
    void data() {
        OrgTestData.reset();
        org1 = id(save("bdm_org", "number", "A01", "name", "华北公司"));
        org2 = id(save("bdm_org", "number", "A02", "name", "华南公司"));
    }

    private static FormView open(long orgId, String viewType) {
        return Host.open("bdm_enterpriseinfo_bind", Map.of("number", "A01", "name", "华北公司", "parentName", "集团",
                "orgId", orgId, "viewtype", viewType));
    }

    private static FormView filled(long orgId, String taxNo, String channel) {
        FormView view = open(orgId, "10");
        // The JSON sets the tax number together with a company name built from the org id, as the
        // lookup result would.
        Host.customEvent(view, "epnamequery", "updateBuyerTaxNo", "{\"tax\":\"" + taxNo + "\",\"name\":\"示例公司" + orgId + "\"}");
        type(view, "addrtel", "北京市海淀区 010-12345678", "bankaccount", "工商银行 6222000011112222",
                "epqualification", "0", "issuechannel", channel);
        return view;
    }

    private static String saved(FormView view) {
        Host.itemClick(view, "advtoolbar", "btn_save");
        // A successful save closes the form, so any message left means the save was refused.
        return view.isClosed() ? "closed" : view.lastShown();
    }

    @Test
    void bindsOneOrgOnEachChannel() {
        Companies.add("北方示例科技有限公司", TAX_1);
        Companies.add("南方示例贸易有限公司", TAX_2);
        Companies.add("其他公司", "91110000MA01OTHER1");
        // The tax number is typed in lower case, but the stored number is upper case.
        FormView view = filled(org1, TAX_1.toLowerCase(), "1");
        // The title query returns only a client callback request. The search runs when that
        // callback comes back and finds the two companies that match, not the third.
        Host.customEvent(view, "epnamequery", "queryTitle", "示例");
        assertEquals(List.of("epnamequery"), view.clientCallBacks());
        Host.clientCallBack(view, "epnamequery");
        assertEquals(List.of(TAX_1, TAX_2), OrgTestData.foundTaxNos(view));
        assertEquals("closed", saved(view));
        assertEquals(TAX_1, field("bdm_org", "epinfo.number", "id", org1));
        assertEquals("1", field("bdm_org", "enterprisemainorg", "id", org1));
        assertEquals("0", field("bdm_enterprise_info", "tobaccomark", "epinfo.number", TAX_1));
        // Binding marks the org as the enterprise main org and creates an invoice permission with
        // authstate "0".
        assertEquals("0", field("bdm_invoice_permission", "authstate", "org", org1));

        // A pre-existing invoice setting for the second tax number, with ischeck "1".
        save("sim_invoice_setting", "taxno", TAX_2, "invoiceaddr", "旧地址", "ischeck", "1");
        OrgTestData.LQPT.registerTaxpayer(TAX_2, "南方示例贸易有限公司");
        view = filled(org2, TAX_2, "2");
        type(view, "enterpriserole", "1", "leqiid", "LQ0001", "leqisecret", OrgTestData.SECRET);
        assertEquals("closed", saved(view));
        // On channel "2", the stored taxpayer name comes from the registered taxpayer, not from
        // the name typed on the form.
        assertEquals("南方示例贸易有限公司", field("bdm_enterprise_info", "nsrmc", "epinfo.number", TAX_2));
        assertEquals(TAX_2, field("bdm_lqpt_sxed", "nsrsbh", "nsrsbh", TAX_2));
        // Binding resets the old setting's ischeck to "0". Three invoice-setting rows then exist,
        // the pre-saved one included.
        assertEquals("0", field("sim_invoice_setting", "ischeck", "invoiceaddr", "旧地址"));
        assertEquals(3, Store.loadAll("sim_invoice_setting").size());
    }

    @Test
    void savesNothingWhenACheckFails() {
        // Another org already holds the first tax number, so binding it fails whether the number
        // is typed in upper or lower case.
        save("bdm_org", "number", "A09", "epinfo", save("bdm_enterprise_baseinfo", "number", TAX_1));
        assertEquals("error:该税号已被其他企业绑定，请重新输入", saved(filled(org1, TAX_1, "1")));
        assertEquals("error:该税号已被其他企业绑定，请重新输入", saved(filled(org1, TAX_1.toLowerCase(), "1")));
        assertEquals("error:税号长度有误，请重新输入", saved(filled(org1, "9111000012345", "1")));
        FormView view = filled(org1, TAX_2, "1");
        // Length limits: 50 address characters pass and 51 fail. The bank line has the same limit,
        // and an 11-character legal-person name is already too long.
        type(view, "addrtel", "北".repeat(51));
        assertEquals("error:地址电话长度过长", saved(view));
        type(view, "addrtel", "北".repeat(50), "bankaccount", "银".repeat(51));
        assertEquals("error:开户行及账号长度过长", saved(view));
        type(view, "bankaccount", "银行", "publicperson", "张三李四王五赵六钱七孙");
        assertEquals("error:CA签章法人名称超长", saved(view));
        // On channel "2", a secret the server cannot decrypt or parse refuses the save.
        type(view, "publicperson", "张三", "issuechannel", "2", "enterpriserole", "1", "leqiid", "LQ0001",
                "leqisecret", "ffeeddccbbaa99887766554433221100");
        assertEquals("error:报文无法解密或解析", saved(view));

        // Qualification "1" requires a tobacco start date.
        type(view, "issuechannel", "1", "epqualification", "1");
        assertEquals("error:请选择卷烟企业启用时间", saved(view));
        // After every refusal, only the other org's base info exists, and no invoice setting,
        // enterprise info or org link was written.
        assertEquals(1, Store.loadAll("bdm_enterprise_baseinfo").size());
        assertEquals(0, Store.loadAll("sim_invoice_setting").size() + Store.loadAll("bdm_enterprise_info").size());
        assertNull(BusinessDataServiceHelper.loadSingle(org1, "bdm_org").getDynamicObject("epinfo"));
        type(view, "tobaccostartdate", new Date());
        assertEquals("closed", saved(view));
    }

    @Test
    void nonAccountingOrgIsReadOnly() {
        FormView view = open(org1, "20");
        // The non-accounting view shows a tip on open and disables save.
        assertEquals("tip:非核算组织无法配置税号", view.lastShown());
        assertFalse(view.isEnabled("btn_save"));
    }

    @Test
    void qualificationShowsTobaccoDatesAndLicenceUploadsAndDeletes() {
        FormView view = filled(org1, TAX_1, "1");
        // Qualification "2" shows the tobacco date and "0" hides it again.
        Host.setValue(view, "epqualification", "2");
        assertTrue(view.isVisible("tobaccodate"));
        Host.setValue(view, "epqualification", "0");
        assertFalse(view.isVisible("tobaccodate"));

        // A file name of 101 characters is rejected with an exception.
        assertThrows(KDBizException.class, () -> Host.upload(view, "upload", "x".repeat(101), new byte[1]));
        String url = Host.upload(view, "upload", "licence.png", new byte[1536]);
        // 1536 bytes divided by 1024 gives 1.50, which is appended as "1.50kb" to the file name.
        assertEquals("licence.png1.50kb", view.getModel().getValue("filename"));
        assertEquals(url, view.getModel().getValue("filepath"));
        assertTrue(view.isVisible("deletefile"));
        // Deleting removes the file from the attachment service, hides the button, and leaves an
        // empty licence URL once saved.
        Host.click(view, "deletefile");
        assertFalse(FileServiceFactory.getAttachmentFileService().exists(url));
        assertFalse(view.isVisible("deletefile"));
        assertEquals("closed", saved(view));
        assertEquals("", field("bdm_enterprise_baseinfo", "businesslicenseurl", "number", TAX_1));
    }
}

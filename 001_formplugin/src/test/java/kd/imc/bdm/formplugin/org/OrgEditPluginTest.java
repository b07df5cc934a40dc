/*
 * Exercises the org edit form: opening by id or number, field visibility, saving enterprise and
 * device settings, save-time refusals, deleting an enterprise, CA certificate requests and the
 * seller address grid. data() resets through OrgTestData. It stores two enterprises with their
 * orgs, an enterprise info row and one seller address. It also stores device DEV8 with terminals
 * T1 and T2 and a second device of type 2. openEdit opens org1 and presses edit. saved sends a
 * name and tax number through the epnamequery control, then saves. refused expects the save to
 * throw and returns the exception message. Stored values are read back through OrgTestData.field.
 */
package kd.imc.bdm.formplugin.org;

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
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.cloud.CertificateAuthority;
import stub.cloud.Companies;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;
import stub.host.Store;

class OrgEditPluginTest {

    private static final String TAX_1 = "91110000MA01EDIT01";
    private static final String TAX_2 = "91110000MA01EDIT02";
    /**
     * Ids of the first enterprise and its main org, which every test edits.
     */
    private long ep1;
    private long org1;

    @BeforeEach
    void data() {
        OrgTestData.reset();
        ep1 = id(save("bdm_enterprise_baseinfo", "number", TAX_1, "name", "甲公司", "issuechannel", "1"));
        org1 = id(save("bdm_org", "number", "A01", "name", "总部", "epinfo", ep1, "enterprisemainorg", "1"));
        save("bdm_enterprise_info", "epinfo", ep1, "tobaccomark", "0");
        // The second enterprise is bound to A02 and holds leqi id LQ0002, so reusing its name, tax
        // number or leqi id on org1 is refused.
        long ep2 = id(save("bdm_enterprise_baseinfo", "number", TAX_2, "name", "乙公司", "enterpriserole", "1", "leqiid", "LQ0002"));
        save("bdm_org", "number", "A02", "name", "分部", "epinfo", ep2);
        save("sim_invoice_setting", "taxno", TAX_1, "invoiceaddr", "地址1", "ischeck", "1");
        // Two rows share DEV8 with terminals T1 and T2, which is why the default terminal combo
        // later lists two items.
        for (String terminal : List.of("T1", "T2")) {
            save("bdm_tax_equipment", "equipmentno", "DEV8", "equipmenttype", "8", "terminalno", terminal, "epinfo", ep1);
        }
        save("bdm_tax_equipment", "equipmentno", "44001234567890", "equipmenttype", "2", "epinfo", ep1);
    }

    /**
     * The form opens for viewing only; pressing edit is needed before a save.
     */
    private FormView openEdit() {
        FormView view = Host.open("bdm_org_edit", Map.of("orgId", org1));
        Host.itemClick(view, "toolbarap", "edit");
        return view;
    }

    /**
     * The name and tax are sent as a JSON payload with keys name and tax; the return is the last
     * message shown after saving.
     */
    private static String saved(FormView view, String name, String taxNo) {
        Host.customEvent(view, "epnamequery", "updateBuyerTaxNo", "{\"name\":\"" + name + "\",\"tax\":\"" + taxNo + "\"}");
        Host.itemClick(view, "toolbarap", "save");
        return view.lastShown();
    }

    /**
     * Checks that throw KDBizException are read from the exception rather than from the shown
     * messages.
     */
    private static String refused(FormView view) {
        return assertThrows(KDBizException.class, () -> Host.itemClick(view, "toolbarap", "save")).getMessage();
    }

    private static int items(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().size();
    }

    @Test
    void opensEditsAndSaves() {
        // A bos_org row with org1's id and another name; opening by number copies that name onto
        // bdm_org, as the next assertion shows.
        save("bos_org_structure", "org", save("bos_org", "id", org1, "number", "A01", "name", "北京总部"));
        save("bdm_alleinvoice_account", "taxno", TAX_1, "alleinvoiceaccount", "acc1");
        save("bdm_alleinvoice_account", "taxno", TAX_1, "alleinvoiceaccount", "acc2");
        Companies.add("甲公司新名称有限公司", "91110000MA01EDIT09");
        OrgTestData.LQPT.registerTaxpayer(TAX_1, "甲公司（平台）");
        // An unknown org number makes opening throw.
        assertThrows(KDBizException.class, () -> Host.open("bdm_org_edit", Map.of("orgNumber", "X99")));
        FormView view = Host.open("bdm_org_edit", Map.of("orgNumber", "A01"));
        assertEquals("北京总部", field("bdm_org", "name", "id", org1));
        // In view mode only edit is visible, not save.
        assertTrue(view.isVisible("edit") && !view.isVisible("save"));
        // Both all-e-invoice accounts of TAX_1 become combo items.
        assertEquals(2, items(view, "alleinvoiceaccount"));
        // queryTitle searches companies by partial name and sends the matches to the control, here
        // the one added to Companies.
        Host.customEvent(view, "epnamequery", "queryTitle", "新名称");
        assertEquals(List.of("91110000MA01EDIT09"), OrgTestData.foundTaxNos(view));

        Host.itemClick(view, "toolbarap", "edit");
        // epqualification "1" shows the tobacco date field.
        Host.setValue(view, "epqualification", "1");
        assertTrue(view.isVisible("tobaccodate"));
        // Choosing DEV8 shows the terminal combo, filled with its two terminals.
        type(view, "tobaccostartdate", new Date(), "defaultequipment", "DEV8");
        assertTrue(view.isVisible("defaultterminal"));
        assertEquals(2, items(view, "defaultterminal"));
        type(view, "defaultterminal", "T2", "alleinvoiceaccount", "acc2", "issuechannel", "2", "enterpriserole", "1",
                "leqiid", "LQ0001", "leqisecret", OrgTestData.SECRET);
        // The returned URL must end up as the enterprise's business licence URL.
        String url = Host.upload(view, "upload", "licence.png", new byte[2048]);
        Host.setValue(view, "publicperson", "张三");
        // createca fills the validity period, kept here to compare after reopening.
        Host.itemClick(view, "toolbarap", "createca");
        Object period = view.getModel().getValue("periodofdvalidity");
        Host.itemClick(view, "toolbarap", "save");
        assertTrue(view.shown().contains("success:保存成功"), String.valueOf(view.shown()));
        assertTrue(view.isVisible("edit"));
        // After saving, tobaccomark is "1" and the enterprise info name comes from the taxpayer
        // registered on the Lqpt server.
        assertEquals("1", field("bdm_enterprise_info", "tobaccomark", "epinfo", ep1));
        assertEquals("甲公司（平台）", field("bdm_enterprise_info", "nsrmc", "epinfo", ep1));
        // Device, terminal, account, channel and licence URL are joined with slashes to check them
        // in one assertion.
        assertEquals("DEV8/T2/acc2/2/" + url, field("bdm_org", "defaultdev", "id", org1) + "/"
                + field("bdm_org", "defaultterminal", "id", org1) + "/" + field("bdm_org", "alleaccount.alleinvoiceaccount", "id", org1)
                + "/" + field("bdm_org", "epinfo.issuechannel", "id", org1) + "/" + field("bdm_org", "epinfo.businesslicenseurl", "id", org1));
        // Saving creates an invoice permission for org1 with authstate "0".
        assertEquals("0", field("bdm_invoice_permission", "authstate", "org", org1));

        view = Host.open("bdm_org_edit", Map.of("orgId", org1));
        assertEquals("T2", view.getModel().getValue("defaultterminal"));
        assertEquals("licence.png", view.getModel().getValue("filename"));
        // On reopening, the certificate status "1" and the same validity period are loaded.
        assertEquals("1" + period, view.getModel().getValue("cacertificatestatus") + "" + view.getModel().getValue("periodofdvalidity"));
        // The type 2 device hides the terminal combo.
        Host.setValue(view, "defaultequipment", "44001234567890");
        assertFalse(view.isVisible("defaultterminal"));
        Host.itemClick(view, "toolbarap", "edit");
        // deletefile followed by save clears the stored licence URL.
        Host.click(view, "deletefile");
        Host.itemClick(view, "toolbarap", "save");
        assertNull(field("bdm_org", "epinfo.businesslicenseurl", "id", org1));
    }

    @Test
    void saveChecksRefuseAndRollBack() {
        FormView view = openEdit();
        // All four calls share one form, so each check runs after the earlier refused saves.
        assertEquals("tip:乙公司已被其他组织绑定，请输入新的企业", saved(view, "乙公司", TAX_1));
        assertEquals("tip:企业名称长度不能超过100（一个汉字2个字符长度）", saved(view, "丙".repeat(51), TAX_1));
        // Thirteen characters is none of the allowed lengths 15, 17, 18 or 20.
        assertEquals("tip:税号长度有误，请重新输入(税号长度限制为15,17,18,20位)", saved(view, "丙公司", "9111000012345"));
        assertEquals("tip:该税号已被其他企业绑定，请重新输入", saved(view, "丙公司", TAX_2));

        // A fresh form is used because the checks from here on throw instead of showing a tip.
        view = openEdit();
        Host.setValue(view, "defaultequipment", "DEV8");
        // Each step fixes the previous refusal and triggers the next, following the order in which
        // the save checks run.
        assertEquals("默认设备为百望服务器时，请选择默认终端", refused(view));
        type(view, "defaultterminal", "T1", "epqualification", "2", "tobaccostartdate", new Date(), "issuechannel", "2");
        assertEquals("开(收)票渠道为乐企时，企业角色必填", refused(view));
        type(view, "enterpriserole", "1", "leqiid", "LQ0002", "leqisecret", OrgTestData.SECRET);
        // LQ0002 already belongs to the second enterprise.
        assertEquals("该乐企id已存在对应接入企业", refused(view));
        type(view, "enterpriserole", "2", "accesstaxno", "91110000MA01NONE01");
        assertEquals("该对应接入单位税号不存在，请重新输入", refused(view));
        Host.setValue(view, "enterpriserole", "3");
        assertEquals("企业角色错误", refused(view));
        // The refused saves stored nothing: tobaccomark is still "0" and no default device is set.
        assertEquals("0", field("bdm_enterprise_info", "tobaccomark", "epinfo", ep1));
        assertEquals("", field("bdm_org", "defaultdev", "id", org1));
        // A missing save permission is reported with its own message.
        Permissions.deny("bdm_org_edit", "item_save");
        assertEquals("无“保存”权限，请联系管理员。", refused(view));
    }

    @Test
    void clearingNameAndTaxNoDeletesTheEnterprise() {
        // An invoice permission is stored so the test can show that deletion removes it.
        save("bdm_invoice_permission", "epinfo", ep1, "org", org1, "authstate", "0");
        FormView view = openEdit();
        Host.setValue(view, "taxno", "");
        // Blank name and tax number ask for confirmation; answering yes deletes the enterprise and
        // closes the form.
        assertTrue(saved(view, "", "").startsWith("confirm:企业名称及企业税号同时为空"));
        Host.confirm(view, MessageBoxResult.Yes);
        assertEquals("tip:企业信息删除成功", view.lastShown());
        assertTrue(view.isClosed());
        // The org loses its enterprise and its main org flag; base info, enterprise info, invoice
        // permissions and seller addresses are all gone.
        assertNull(BusinessDataServiceHelper.loadSingle(org1, "bdm_org").getDynamicObject("epinfo"));
        assertEquals("0", field("bdm_org", "enterprisemainorg", "id", org1));
        assertNull(BusinessDataServiceHelper.loadSingle(ep1, "bdm_enterprise_baseinfo"));
        assertEquals("0 0 0", Store.loadAll("bdm_enterprise_info").size() + " " + Store.loadAll("bdm_invoice_permission").size()
                + " " + Store.loadAll("sim_invoice_setting").size());
    }

    @Test
    void appliesAndUpdatesTheCertificate() {
        FormView view = openEdit();
        // updateca is refused until a certificate has been applied for.
        Host.itemClick(view, "toolbarap", "updateca");
        assertEquals("tip:已申请CA证书，才可以进行更新CA", view.lastShown());
        // Nine characters is reported as too long, while two is accepted below.
        Host.setValue(view, "publicperson", "张三李四王五赵六钱");
        Host.itemClick(view, "toolbarap", "createca");
        assertEquals("tip:法人名称长度超长", view.lastShown());
        Host.setValue(view, "publicperson", "张三");
        Host.upload(view, "upload", "licence.png", new byte[1]);
        Host.itemClick(view, "toolbarap", "createca");
        assertEquals("success:申请CA成功", view.lastShown());
        assertEquals("张三", field("bdm_enterprise_baseinfo", "publicperson", "id", ep1));
        Host.itemClick(view, "toolbarap", "updateca");
        assertEquals("success:更新CA成功", view.lastShown());
        // The certificate authority received one apply and then one update, and the certificate
        // carries the enterprise name.
        assertEquals(List.of("CaApply", "CaUpdate"), CertificateAuthority.requests().stream().map(r -> r.getString("func")).toList());
        assertEquals("甲公司", CertificateAuthority.certificate(TAX_1).getString("name"));

        // A second application for the same tax number fails with the authority's reply, and the
        // licence URL removed by deletefile stays empty.
        view = openEdit();
        Host.click(view, "deletefile");
        Host.itemClick(view, "toolbarap", "createca");
        assertEquals("error:申请CA失败:该税号已申请CA证书", view.lastShown());
        assertNull(field("bdm_enterprise_baseinfo", "businesslicenseurl", "id", ep1));
    }

    @Test
    void sellerAddressesAddEditDefaultAndDelete() {
        FormView view = openEdit();
        EntryGrid grid = view.getControl("sim_invoice_setting");
        for (String addr : List.of("地址2", "地址3")) {
            Host.click(view, "invoicesettingadd");
            // Each add opens a dialog as the last shown form; the test stores the row itself using
            // the dialog's taxno parameter, then returns "refresh" so the grid reloads.
            FormView dialog = view.formsShown().get(view.formsShown().size() - 1);
            save("sim_invoice_setting", "taxno", dialog.getFormShowParameter().getCustomParam("taxno"), "invoiceaddr", addr);
            dialog.returnDataToParent("refresh");
            dialog.close();
        }
        assertEquals("success:保存销售方抬头信息成功", view.lastShown());
        // The initial address plus the two added ones.
        assertEquals(3, view.getModel().getEntryRowCount("sim_invoice_setting"));
        // Row 2 is 地址3, which the edit dialog receives with ischeck false.
        grid.selectRows(2);
        Host.click(view, "invoicesettingedit");
        Map<String, Object> params = view.formsShown().get(2).getFormShowParameter().getCustomParams();
        assertEquals("地址3/false", params.get("invoiceaddr") + "/" + params.get("ischeck"));

        // Setting it as default puts the row first in the grid, marked as checked, and stores
        // ischeck "1".
        Host.click(view, "setinvoicesettingdefault");
        assertEquals("success:设置默认成功", view.lastShown());
        assertEquals("地址3是", view.getModel().getValue("invoiceaddr", 0) + "" + view.getModel().getValue("ischeck", 0));
        assertEquals("1", field("sim_invoice_setting", "ischeck", "invoiceaddr", "地址3"));

        // Each of the first two deletes needs confirmation; the third is refused because one
        // address must remain.
        grid.selectRows(1);
        Host.click(view, "deleteinvoicesetting");
        Host.confirm(view, MessageBoxResult.Yes);
        assertEquals("success:删除成功", view.lastShown());
        Host.click(view, "deleteinvoicesetting");
        Host.confirm(view, MessageBoxResult.Yes);
        Host.click(view, "deleteinvoicesetting");
        assertEquals("tip:请至少保留一条销方信息", view.lastShown());
        assertEquals(1, Store.loadAll("sim_invoice_setting").size());
    }
}

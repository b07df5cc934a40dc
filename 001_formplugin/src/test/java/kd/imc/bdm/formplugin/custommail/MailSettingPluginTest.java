/*
 * Drives the mail-setting form through Host, which opens forms, sets field values and clicks
 * toolbar items, while Store holds the saved rows and Permissions decides which actions and
 * organisations are allowed. Before each test the store and permissions are reset and three
 * enterprises are saved, each linked to its own org. A GreenMail SMTP server is started once for
 * the whole class so that the connection test has a real server to reach. storeMail writes schemes
 * straight into the store, newSetting and mailbox fill a fresh form, and mails reads back whatever
 * a save wrote.
 */
package kd.imc.bdm.formplugin.custommail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Html;
import kd.bos.form.control.RichTextEditor;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;
import stub.host.Store;

class MailSettingPluginTest {

    /**
     * Enterprise ids. data() pairs each one with an org id: 201 with 1, 202 with 2 and 203 with 3.
     */
    private static final long EP_A = 201L;
    private static final long EP_B = 202L;
    private static final long EP_C = 203L;
    /**
     * Shared by every test. It is started in startMailServer and stopped only after the last test.
     */
    private static GreenMail mail;

    @BeforeAll
    static void startMailServer() {
        // Port 0 lets the server choose a free port, so mailbox reads the real port back through
        // getSmtp().getPort() instead of using a fixed number.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        // Registers the account whose user name and password the connection test later logs in
        // with. Any other password fails at this server.
        mail.setUser("mailer@example.com", "mailer", "secret");
    }

    @AfterAll
    static void stopMailServer() {
        mail.stop();
    }

    @BeforeEach
    void data() {
        // Both resets run before the rows are written, so no test sees another test's schemes or
        // permission denials.
        Store.clear();
        Permissions.reset();
        // Each pair holds an enterprise id and then the id of the org that points to it through
        // epinfo.
        long[][] eps = {{EP_A, 1L}, {EP_B, 2L}, {EP_C, 3L}};
        for (long[] ep : eps) {
            DynamicObject info = row("bdm_enterprise_baseinfo", ep[0]);
            // The number is "9133" followed by the id, for example 9133201. This is the number
            // that the overlap message prints next to the enterprise name.
            info.set("number", "9133" + ep[0]);
            info.set("name", "企业" + ep[0]);
            Store.save(info);
            DynamicObject org = row("bdm_org", ep[1]);
            org.set("epinfo", ep[0]);
            Store.save(org);
        }
    }

    private static DynamicObject row(String entity, long id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        return obj;
    }

    /**
     * Adds one items entry per enterprise id, in the order given. A status of "1" marks the scheme
     * as enabled and "0" as disabled. The primary key is read only after Store.save, because that
     * is when the key is assigned.
     */
    private static long storeMail(String number, String status, String body, long... eps) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bdm_mail");
        obj.set("number", number);
        obj.set("name", "方案" + number);
        obj.set("status", status);
        obj.set("mailtempoption", "1");
        obj.set("mailbody_tag", body);
        obj.set("nowfilename", "invoiceno");
        obj.set("separator", "_");
        for (long ep : eps) {
            obj.getDynamicObjectCollection("items").addNew().set("epinfo", ep);
        }
        Store.save(obj);
        return (Long) obj.getPkValue();
    }

    /**
     * epinfos is comma-separated id text, the same form the picker writes back.
     */
    private static FormView newSetting(String name, String epinfos) {
        FormView view = Host.open("bdm_mail_setting");
        Host.setValue(view, "name", name);
        Host.setValue(view, "epinfos", epinfos);
        return view;
    }

    /**
     * Points the form at the GreenMail server with the account user name. Only the password
     * varies, so a test can force a failed or a successful login.
     */
    private static void mailbox(FormView view, String password) {
        Host.setValue(view, "sendinvoiceoption", "1");
        Host.setValue(view, "username", "mailer");
        Host.setValue(view, "password", password);
        Host.setValue(view, "serveraddress", "127.0.0.1");
        Host.setValue(view, "port", mail.getSmtp().getPort());
    }

    private static List<DynamicObject> mails() {
        return Store.loadAll("bdm_mail");
    }

    @Test
    void newSettingTakesNumberDefaultBodyAndReactsToOptions() {
        // The body of this enabled scheme becomes the default body of a new form, as the assertion
        // on mailbody shows.
        storeMail("YXSZ000001", "1", "默认正文");
        FormView view = Host.open("bdm_mail_setting");
        String number = (String) view.getModel().getValue("number");
        assertTrue(number.matches("YXSZ\\d{6}"), number);
        // Each open draws its own number, so two new forms never share one.
        assertNotEquals(number, Host.open("bdm_mail_setting").getModel().getValue("number"));
        assertEquals("默认正文", ((RichTextEditor) view.getControl("mailbody")).getText());
        // The shown file name joins the field labels with the separator. Changing the separator to
        // "-" changes the text to match.
        assertEquals("发票代码_发票号码", view.getModel().getValue("shownowfilename"));
        assertFalse(view.isVisible("btn_modify"));

        Host.setValue(view, "separator", "-");
        assertEquals("发票代码-发票号码", view.getModel().getValue("shownowfilename"));
        Host.setValue(view, "mailtempoption", "1");
        assertFalse(view.isVisible("maillinkformat"));
        // Switching the send option to "0" forces the template option to "0", disables it and
        // shows the link format. Switching back to "1" enables it again.
        Host.setValue(view, "sendinvoiceoption", "0");
        assertEquals("0", view.getModel().getValue("mailtempoption"));
        assertFalse(view.isEnabled("mailtempoption"));
        assertTrue(view.isVisible("maillinkformat"));
        Host.setValue(view, "sendinvoiceoption", "1");
        assertTrue(view.isEnabled("mailtempoption"));
    }

    @Test
    void storedSettingLoadsReadOnlyAndOnlyADisabledOneIsModified() {
        storeMail("YXSZ000001", "1", "默认正文");
        // An enabled scheme with two enterprises and an empty body. On load, epinfos shows each id
        // followed by a comma, and the empty body falls back to the default body.
        long enabled = storeMail("YXSZ000002", "1", "", EP_A, EP_B);
        FormView view = Host.open("bdm_mail_setting", Map.of("id", enabled));
        assertEquals("YXSZ000002", view.getModel().getValue("number"));
        assertEquals(EP_A + "," + EP_B + ",", view.getModel().getValue("epinfos"));
        assertEquals("默认正文", ((RichTextEditor) view.getControl("mailbody")).getText());
        // Only the invoice-number label is shown because the stored nowfilename holds a single
        // field.
        assertEquals("发票号码", view.getModel().getValue("shownowfilename"));
        assertFalse(view.isVisible("btn_save"));
        assertFalse(view.isEnabled("name"));
        assertFalse(view.isVisible("maillinkformat"));
        // Modifying an enabled scheme is refused with a tip, and the fields stay locked.
        Host.itemClick(view, "mailtool", "btn_modify");
        assertEquals("tip:该方案为启用状态，无法进行编辑。", view.lastShown());
        assertFalse(view.isEnabled("name"));
        Host.itemClick(view, "mailtool", "btn_reload");
        assertEquals("success:刷新成功", view.lastShown());

        // A disabled scheme becomes editable on modify. Once item_edit is denied, the same click
        // throws KDBizException.
        long disabled = storeMail("YXSZ000003", "0", "正文");
        view = Host.open("bdm_mail_setting", Map.of("id", disabled));
        Host.itemClick(view, "mailtool", "btn_modify");
        assertTrue(view.isEnabled("name"));
        assertTrue(view.isVisible("btn_save"));
        Permissions.deny("bdm_mail", "item_edit");
        FormView denied = view;
        assertThrows(KDBizException.class, () -> Host.itemClick(denied, "mailtool", "btn_modify"));
    }

    @Test
    void savesANewSettingWithItsEnterprises() {
        // Saving stores status "0", sets the creator to user 1 and turns the comma list into one
        // items entry per id, in order. The form then closes and returns "save".
        FormView view = newSetting("新方案", EP_A + "," + EP_B);
        Host.setValue(view, "mailtempoption", "1");
        ((RichTextEditor) view.getControl("mailbody")).setText("<p>${invoiceno}</p>");
        Host.itemClick(view, "mailtool", "btn_save");
        DynamicObject saved = mails().get(0);
        assertEquals(view.getModel().getValue("number"), saved.getString("number"));
        assertEquals("0", saved.getString("status"));
        assertEquals(1L, saved.getLong("creater"));
        // epinfos exists only on the form. The enterprises persist only as items.
        assertNull(saved.get("epinfos"));
        assertEquals("<p>${invoiceno}</p>", saved.getString("mailbody_tag"));
        List<Long> eps = new ArrayList<>();
        saved.getDynamicObjectCollection("items").forEach(i -> eps.add(i.getLong("epinfo")));
        assertEquals(List.of(EP_A, EP_B), eps);
        assertEquals("save", view.returnData());
        assertTrue(view.isClosed());
    }

    @Test
    void saveRefusesEachBadInput() {
        // This scheme covers 201 and 203. It supplies both the duplicate number case and the
        // enterprise overlap case below.
        long other = storeMail("YXSZ900007", "0", "", EP_A, EP_C);
        String[][] cases = {
            {"number", "", "tip:请按要求填写\"编号\"。"},
            {"number", "YXSZ编号", "tip:编号不能包含文字。"},
            {"name", "", "tip:请按要求填写\"方案名称\"。"},
            {"name", "一二三四五六七八九十一二三四五六七八九十一二三四五六", "tip:方案名称不能大于50个字节。"},
            {"nowfilename", "", "tip:请按要求选择\"发票文件名\"。"},
            {"number", "YXSZ900007", "tip:编号已存在。"},
        };
        // Every case uses a fresh form with only enterprise 202, which no stored scheme covers.
        // That way the single bad field is the only thing that can trigger the tip.
        for (String[] c : cases) {
            FormView view = newSetting("方案", EP_B + "");
            Host.setValue(view, c[0], c[1]);
            Host.itemClick(view, "mailtool", "btn_save");
            assertEquals(c[2], view.lastShown(), c[0] + "=" + c[1]);
        }
        // A name of 25 characters saves while 26 is refused. Each of these characters therefore
        // counts as two bytes: 50 passes and 52 exceeds the limit. An empty enterprise list is
        // also accepted.
        FormView view = newSetting("一二三四五六七八九十一二三四五六七八九十一二三四五", "");
        Host.itemClick(view, "mailtool", "btn_save");
        assertTrue(view.isClosed());

        // Enterprise 201 already belongs to the stored scheme, so the save names it by enterprise
        // name and number and refuses.
        FormView overlap = newSetting("方案", EP_A + "," + EP_B);
        Host.itemClick(overlap, "mailtool", "btn_save");
        assertEquals("tip:配置失败\n【企业201+9133201】\n已存在邮箱配置，不可重复设置", overlap.lastShown());
        // Re-saving that stored scheme unchanged closes the form. A scheme's own enterprises are
        // not counted as an overlap against itself.
        FormView self = Host.open("bdm_mail_setting", Map.of("id", other));
        Host.itemClick(self, "mailtool", "btn_modify");
        Host.itemClick(self, "mailtool", "btn_save");
        assertTrue(self.isClosed());

        Permissions.deny("bdm_mail", "item_new");
        FormView denied = newSetting("方案", "");
        assertThrows(KDBizException.class, () -> Host.itemClick(denied, "mailtool", "btn_save"));
        // Only the stored scheme and the 25-character one exist. The refused, denied and
        // self-updating saves added no rows.
        assertEquals(2, mails().size());
    }

    @Test
    void testsTheMailServerAndSavesACustomMailboxOnlyWhenItConnects() {
        FormView view = newSetting("自定义邮箱", "");
        mailbox(view, "wrong");
        // A wrong password gives an error that begins with the connection-failure prefix.
        Host.itemClick(view, "mailtool", "btn_testing");
        assertTrue(view.lastShown().startsWith("error:邮箱服务器连接失败："), view.lastShown());
        Host.itemClick(view, "mailtool", "btn_save");
        // Saving a custom mailbox that failed to connect writes nothing.
        assertTrue(mails().isEmpty());
        Host.setValue(view, "password", "secret");
        Host.itemClick(view, "mailtool", "btn_testing");
        assertEquals("success:邮箱服务器连接成功", view.lastShown());
        // A server address containing Chinese characters is refused with a tip before any
        // connection is tried.
        Host.setValue(view, "serveraddress", "邮件.example");
        Host.itemClick(view, "mailtool", "btn_testing");
        assertEquals("tip:服务器地址不能包含文字。", view.lastShown());
        Host.setValue(view, "serveraddress", "127.0.0.1");
        Host.itemClick(view, "mailtool", "btn_save");
        assertEquals("mailer", mails().get(0).getString("username"));
    }

    @Test
    void showsThePreviewWithSampleValues() {
        FormView view = newSetting("方案", "");
        Host.setValue(view, "mailtitle", "发票${invoiceno}已开具");
        Host.setValue(view, "mailtempoption", "1");
        ((RichTextEditor) view.getControl("mailbody")).setText("金额${totalamount}");
        // The preview opens bdm_mail_show with the placeholders in the title and body filled from
        // sample values.
        Host.itemClick(view, "mailtool", "btn_show");
        FormView preview = view.formsShown().get(0);
        assertEquals("bdm_mail_show", preview.getFormShowParameter().getFormId());
        assertEquals("发票94117473已开具", preview.getModel().getValue("mailtitle"));
        assertEquals("金额100", ((Html) preview.getControl("htmlap")).getConent());
        // With the template option "0", the body comes from a built-in layout that contains the
        // invoice-number label.
        Host.setValue(view, "mailtempoption", "0");
        Host.itemClick(view, "mailtool", "btn_show");
        preview = view.formsShown().get(1);
        assertEquals("发票94117473已开具", preview.getModel().getValue("mailtitle"));
        assertTrue(((Html) preview.getControl("htmlap")).getConent().contains("发票号码："));
    }

    @Test
    void picksOnlyPermittedUnassignedEnterprisesAndKeepsHiddenOnes() {
        // A disabled scheme holding 202 and 203. Restricting the user to orgs 1 and 2 hides 203
        // from them.
        long stored = storeMail("YXSZ000009", "0", "", EP_B, EP_C);
        Permissions.restrictOrgs(1L, 2L);
        FormView view = Host.open("bdm_mail_setting", Map.of("id", stored));
        Host.itemClick(view, "mailtool", "btn_modify");
        Host.itemClick(view, "mailtool", "btn_epinfos");
        FormView list = view.formsShown().get(0);
        // The picker lists 201 because it is unassigned and 202 because it is the scheme's own,
        // and it preselects 202.
        assertEquals(List.of(EP_A, EP_B), list.listRows().stream().map(DynamicObject::getPkValue).toList());
        assertEquals(List.of(EP_B), List.of(((ListShowParameter) view.parametersShown().get(0)).getSelectedRows()));
        list.select(EP_A);
        list.returnDataToParent(list.getSelectedRows());
        list.close();
        assertEquals(EP_A + "", view.getModel().getValue("epinfos"));
        Host.itemClick(view, "mailtool", "btn_save");
        List<Long> eps = new ArrayList<>();
        mails().get(0).getDynamicObjectCollection("items").forEach(i -> eps.add(i.getLong("epinfo")));
        // Choosing only 201 drops 202 but keeps the hidden 203 first and appends 201. Re-saving
        // without changes keeps that same order.
        assertEquals(List.of(EP_C, EP_A), eps);
        view = Host.open("bdm_mail_setting", Map.of("id", stored));
        Host.itemClick(view, "mailtool", "btn_modify");
        Host.itemClick(view, "mailtool", "btn_save");
        eps.clear();
        mails().get(0).getDynamicObjectCollection("items").forEach(i -> eps.add(i.getLong("epinfo")));
        assertEquals(List.of(EP_C, EP_A), eps);
    }

    @Test
    void editedSettingListsItsOwnEnterprisesAndKeepsItsNumberUnique() {
        storeMail("YXSZ000008", "0", "", EP_A);
        long stored = storeMail("YXSZ000009", "0", "", EP_B);
        FormView view = Host.open("bdm_mail_setting", Map.of("id", stored));
        Host.itemClick(view, "mailtool", "btn_modify");
        Host.itemClick(view, "mailtool", "btn_epinfos");
        FormView list = view.formsShown().get(0);
        // With 201 taken by another scheme, this scheme's picker offers its own 202 and the
        // unassigned 203.
        assertEquals(List.of(EP_B, EP_C), list.listRows().stream().map(DynamicObject::getPkValue).toList());
        Host.setValue(view, "number", "YXSZ000008");
        Host.itemClick(view, "mailtool", "btn_save");
        // The duplicate number is refused, the form stays open and the stored number is left
        // unchanged.
        assertEquals("tip:编号已存在。", view.lastShown());
        assertFalse(view.isClosed());
        assertEquals("YXSZ000009", Store.load("bdm_mail", stored).getString("number"));
    }
}

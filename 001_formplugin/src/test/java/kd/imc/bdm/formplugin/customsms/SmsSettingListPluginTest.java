/*
 * Covers the SMS-setting list, which submits selected bills to a review gateway served by
 * CloudServer and reconciles bills under review whenever the list opens. Configuration rows give
 * the cloud URL and map each gateway action to its name, and each test starts from a cleared store
 * with them rewritten. The assertions use billstatus "A" for drafts, "B" after submission, "C"
 * once approved and "D" once rejected. bill writes a draft row, and submit selects rows on a
 * freshly opened list and clicks submit_audit.
 */
package kd.imc.bdm.formplugin.customsms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.cloud.CloudServer;
import stub.cloud.SmsGateway;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;
import stub.host.Store;

class SmsSettingListPluginTest {

    /**
     * One server for the whole class. Its URL is written into the configuration before each test.
     */
    private static CloudServer cloud;

    @BeforeAll
    static void startCloud() {
        cloud = CloudServer.start();
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop();
    }

    @BeforeEach
    void settings() {
        Store.clear();
        Permissions.reset();
        // The cloud URL must be saved again after every Store.clear, or the plugin would have no
        // address for the gateway.
        config("bdm_invoice_cloud", "url", cloud.url());
        config("bdm_sms", "signature_add", "smsSignatureAdd");
        config("bdm_sms", "module_add", "smsModuleAdd");
        config("bdm_sms", "signature_approve_gets", "smsSignatureApproveGets");
        config("bdm_sms", "module_approve_gets", "smsModuleApproveGets");
    }

    private static void config(String type, String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        row.set("config_type", type);
        row.set("config_key", key);
        row.set("config_value", value);
        Store.save(row);
    }

    /**
     * Returns the key assigned on save, which the tests pass to submit and load.
     */
    private static long bill(String billno, String status, String content) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bdm_sms_setting");
        bill.set("billno", billno);
        bill.set("billstatus", status);
        bill.set("formworkcontent", content);
        bill.set("applyreason", "发票通知");
        Store.save(bill);
        return (Long) bill.getPkValue();
    }

    private static DynamicObject load(long id) {
        return Store.load("bdm_sms_setting", id);
    }

    /**
     * With no keys, nothing is selected, which is the empty-selection case. The list is returned
     * so that its last message can be read.
     */
    private static FormView submit(Object... pks) {
        FormView list = Host.open("bdm_sms_setting_list");
        list.select(pks);
        Host.itemClick(list, "submit_audit", "submit_audit");
        return list;
    }

    @Test
    void submitsSignatureAndTemplateForReview() {
        // The bracketed prefix is the signature. It is submitted on its own without the brackets,
        // while the whole content goes in as the template, and each submission's id is stored on
        // the bill.
        long id = bill("DX001", "A", "【示例公司】您的发票${invoiceno}已开具");
        FormView list = submit(id);
        assertEquals("message:提交审批成功", list.lastShown());
        DynamicObject saved = load(id);
        assertEquals("B", saved.getString("billstatus"));
        assertEquals("0", saved.getString("dxqm_status"));
        assertEquals("0", saved.getString("dxnr_status"));
        assertEquals("示例公司", SmsGateway.submission(saved.getString("dxqmid")).getString("text"));
        assertEquals("【示例公司】您的发票${invoiceno}已开具",
                SmsGateway.submission(saved.getString("dxnrid")).getString("text"));
    }

    @Test
    void openingTheListReconcilesBillsUnderAuditWithTheReviews() {
        long approved = bill("DX001", "A", "【甲】内容一");
        long rejected = bill("DX002", "A", "【乙】内容二");
        long halfway = bill("DX003", "A", "【丙】内容三");
        // The three bills get different review outcomes: both parts approved, signature approved
        // but content rejected, and only the signature reviewed.
        submit(approved, rejected, halfway);
        SmsGateway.review(load(approved).getString("dxqmid"), true, null);
        SmsGateway.review(load(approved).getString("dxnrid"), true, null);
        SmsGateway.review(load(rejected).getString("dxqmid"), true, null);
        SmsGateway.review(load(rejected).getString("dxnrid"), false, "含营销内容");
        SmsGateway.review(load(halfway).getString("dxqmid"), true, null);

        // Opening the list is the only trigger here. An approved bill becomes "C", a rejected one
        // becomes "D" with the reason prefixed by the failing part, and a half-reviewed one stays
        // "B".
        Host.open("bdm_sms_setting_list");
        assertEquals("C", load(approved).getString("billstatus"));
        assertEquals("D", load(rejected).getString("billstatus"));
        assertEquals("短信内容:含营销内容", load(rejected).getString("failreason"));
        assertEquals("1", load(rejected).getString("dxqm_status"));
        assertEquals("B", load(halfway).getString("billstatus"));
        assertEquals("1", load(halfway).getString("dxqm_status"));

        // Resubmitting the rejected bill reuses its approved signature id instead of creating a
        // new one, and moves the bill back to "B".
        String signature = load(rejected).getString("dxqmid");
        submit(rejected);
        assertEquals(signature, load(rejected).getString("dxqmid"));
        assertEquals("B", load(rejected).getString("billstatus"));
    }

    @Test
    void submitRefusesBadSelections() {
        assertEquals("message:请先勾选短信配置", submit().lastShown());
        long approved = bill("DX001", "C", "【甲】内容");
        long draft = bill("DX002", "A", "【乙】内容");
        // One approved bill blocks the whole batch. The message names it and joins lines with the
        // platform line separator, and the draft stays "A".
        assertEquals("message:单据编号:DX001,审核状态是:审核通过" + System.lineSeparator() + "不能继续提交审批!",
                submit(approved, draft).lastShown());
        assertEquals("A", load(draft).getString("billstatus"));
        // Eleven bills exceed the limit of ten, so none of them is moved.
        Object[] many = new Object[11];
        for (int i = 0; i < many.length; i++) {
            many[i] = bill("DX1" + i, "A", "【甲】内容");
        }
        assertEquals("message:一次最多提交10条短信配置审核", submit(many).lastShown());
        assertEquals("A", load((Long) many[0]).getString("billstatus"));
        // Content without a bracketed signature throws instead of showing a message.
        long unsigned = bill("DX003", "A", "没有签名的内容");
        KDBizException e = assertThrows(KDBizException.class, () -> submit(unsigned));
        assertEquals("提交审核异常:短信签名不能为空", e.getMessage());
    }
}

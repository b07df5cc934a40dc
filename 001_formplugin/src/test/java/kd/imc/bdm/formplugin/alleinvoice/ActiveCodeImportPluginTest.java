/*
 * Tests the activation-code import dialog. An empty code gets a tip, and a code asks to confirm
 * the tenant. Cancel stops there, while Yes reaches the licence server, whose refusal is thrown
 * and creates no account. A held lock and an unreachable cloud URL are both reported in the view.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.cloud.CloudServer;
import stub.host.FormView;
import stub.host.Host;

class ActiveCodeImportPluginTest {

    private FormView view;

    @BeforeEach
    void setUp() {
        new AccountTestData();
        view = Host.open("import_active_code");
    }

    /**
     * Fills the code, presses OK, checks the tenant confirmation and answers Yes.
     */
    private void confirmCode() {
        Host.setValue(view, "code", "ACT-0001");
        Host.click(view, "btnok");
        assertEquals("confirm:本次导入的租户为：imc_tenant,是否继续导入", view.lastShown());
        Host.confirm(view, MessageBoxResult.Yes);
    }

    @Test
    void codeIsConfirmedForTheTenantThenRefusedByTheLicenceServer() {
        Host.click(view, "btnok");
        assertEquals("tip:请先输入激活码。", view.lastShown());
        Host.setValue(view, "code", "ACT-0001");
        Host.click(view, "btnok");
        Host.confirm(view, MessageBoxResult.Cancel);
        // Cancel adds nothing after the empty-code tip and the confirmation.
        assertEquals(2, view.shown().size());
        KDBizException refused = assertThrows(KDBizException.class, this::confirmCode);
        assertEquals("未取得授权", refused.getMessage());
        assertTrue(QueryServiceHelper.query("bdm_einvoice_account", "id", new QFilter[0]).isEmpty());
    }

    @Test
    void busyLockAndUnreachableServiceAreShown() {
        // Holding the lock here makes the plugin's own lock attempt fail while confirmCode runs.
        try (DLock lock = DLock.create("activecode_activetenant")) {
            lock.tryLock();
            confirmCode();
        }
        assertEquals("tip:当前激活码正在被其他用户使用，请稍后再试。", view.lastShown());
        // Stopping a freshly started server yields a URL nothing listens on. A new view is opened
        // after the config changes.
        CloudServer dead = CloudServer.start();
        dead.stop();
        AccountTestData.cloudUrl(dead.url());
        view = Host.open("import_active_code");
        confirmCode();
        assertTrue(view.lastShown().startsWith("error:导入失败:Connect to 127.0.0.1"), view.lastShown());
    }
}

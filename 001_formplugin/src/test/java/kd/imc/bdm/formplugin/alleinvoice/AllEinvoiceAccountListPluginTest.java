/*
 * Tests the e-invoice account list form. The list is filtered by permitted orgs and refreshes when
 * the import dialog closes. Update needs imported credentials before reaching the licence server.
 * Upgrade runs an enterprise chooser and an email dialog. Assigning to a lower level needs exactly
 * one row whose enterprise has an org.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import static kd.imc.bdm.formplugin.alleinvoice.AccountTestData.account;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;
import stub.host.Store;

class AllEinvoiceAccountListPluginTest {

    private AccountTestData data;
    private long acc1;
    private long acc2;

    @BeforeEach
    void setUp() {
        data = new AccountTestData();
        acc1 = account(AccountTestData.TAX1, data.ep1);
        acc2 = account(AccountTestData.TAX2, data.ep2);
    }

    /**
     * Primary keys of the rows the list currently shows, in display order.
     */
    private static List<Object> rows(FormView list) {
        return list.listRows().stream().map(DynamicObject::getPkValue).toList();
    }

    /**
     * The most recently opened child form.
     */
    private static FormView lastForm(FormView view) {
        return view.formsShown().get(view.formsShown().size() - 1);
    }

    @Test
    void listOfPermittedTaxNosImportDialogRefreshOnCloseAndUpdateRefused() {
        // Only org1 is permitted, and only ep1 (TAX1) is linked to it, so acc2 is hidden.
        Permissions.restrictOrgs(data.org1);
        FormView list = Host.open("bdm_einvoice_account_list");
        assertEquals(List.of(acc1), rows(list));
        Host.itemClick(list, "toolbarap", "importcode");
        FormView dialog = lastForm(list);
        assertEquals("import_active_code", dialog.getFormShowParameter().getFormId());
        // Added while the dialog is open; the list shows it only after the dialog closes.
        long added = account(AccountTestData.TAX1, data.ep1);
        dialog.close();
        assertEquals(List.of(acc1, added), rows(list));

        // Without a clientid the update stops with a tip. Once clientid is set, the request
        // reaches the licence server, whose refusal is thrown.
        Host.itemClick(list, "toolbarap", "update");
        assertEquals("tip:请先导入激活码", list.lastShown());
        DynamicObject withAuth = Store.load("bdm_einvoice_account", acc1);
        withAuth.set("clientid", "c1");
        Store.save(withAuth);
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.itemClick(list, "toolbarap", "update"));
        assertEquals("未取得授权", refused.getMessage());
    }

    @Test
    void upgradeChoosesEnterprisesAsksAnEmailAndShowsTheLicenceRefusal() {
        FormView list = Host.open("bdm_einvoice_account_list");
        Host.itemClick(list, "toolbarap", "upgrade");
        FormView chooser = lastForm(list);
        // ep3 is the only enterprise without an account here, and it is the only row offered.
        assertEquals(List.of(data.ep3), rows(chooser));
        chooser.select(data.ep3);
        chooser.returnDataToParent(chooser.getSelectedRows());
        chooser.close();
        FormView email = lastForm(list);
        assertEquals("bdm_auth_email", email.getFormShowParameter().getFormId());
        Host.setValue(email, "email", "tax@example.com");
        Host.click(email, "btnok");
        assertEquals("error:未取得授权", list.lastShown());
        // The refusal leaves the enterprise's send-email flag unset.
        assertFalse(Store.load("bdm_enterprise_baseinfo", data.ep3).getBoolean("isallsendemail"));
    }

    @Test
    void assignLowerLevelNeedsOneRowWhoseEnterpriseHasAnOrg() {
        FormView list = Host.open("bdm_einvoice_account_list");
        // Clicking with no selection adds no message, as the two-entry shown list below confirms.
        Host.itemClick(list, "toolbarap", "assign_lower_level");
        list.select(acc1, acc2);
        Host.itemClick(list, "toolbarap", "assign_lower_level");
        assertEquals("tip:列表只能勾选一个设备进行分配组织", list.lastShown());
        // acc2 belongs to ep2, whose org field was never set.
        list.select(acc2);
        Host.itemClick(list, "toolbarap", "assign_lower_level");
        assertEquals(List.of("tip:列表只能勾选一个设备进行分配组织", "tip:企业税号未关联组织"), list.shown());
        assertTrue(list.parametersShown().isEmpty());
        list.select(acc1);
        Host.itemClick(list, "toolbarap", "assign_lower_level");
        // The first and only form opened carries the equipment and org ids as custom parameters.
        FormShowParameter dialog = list.formsShown().get(0).getFormShowParameter();
        assertEquals("bdm_issue_auth_org", dialog.getFormId());
        assertEquals(Map.of("equipmentid", acc1, "orgId", data.org1), dialog.getCustomParams());
    }
}

/*
 * Tests the e-invoice account bill, loaded with three rows: A1 (type 1, enabled, default, business
 * 1), A2 (type 2, enabled, business 2) and A4 (type 4, disabled). TaxLogin holds tax-bureau
 * records only for A1 and A2. The tests cover status display on open and refresh, enabling and
 * disabling rows, save validation and remote defaults, and the login and auth dialogs with their
 * returns.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import static kd.imc.bdm.formplugin.alleinvoice.AccountTestData.TAX1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.cloud.TaxLogin;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Store;

class EInvoiceAccountPluginTest {

    private long pk;
    private FormView view;
    private EntryGrid grid;

    @BeforeEach
    void setUp() {
        AccountTestData data = new AccountTestData();
        // Row arrays follow AccountTestData.account's order: account, accounttype, isenable,
        // isdefault, defaultbusiness.
        pk = AccountTestData.account(TAX1, data.ep1, new String[] {"A1", "1", "1", "1", "1"},
                new String[] {"A2", "2", "1", "0", "2"}, new String[] {"A4", "4", "0", "0", ""});
        TaxLogin.addAccount(TAX1, "A1", -1, true, "");
        TaxLogin.addAccount(TAX1, "A2", 2, false, "");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bdm_einvoice_account");
        parameter.setPkId(pk);
        view = Host.open(parameter, null);
        grid = view.getControl("entryentity");
    }

    /**
     * Reads the value on screen, which may differ from what is stored.
     */
    private Object value(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    /**
     * Reads the persisted row from the Store, so it shows what was really saved.
     */
    private String stored(int row, String key) {
        return Store.load("bdm_einvoice_account", pk).getDynamicObjectCollection("entryentity").get(row).getString(key);
    }

    @Test
    void statusOfEnabledRowsOnOpenAndRefresh() {
        // Enabled rows get login and auth status on open. A disabled row has empty status and
        // hides both operations, and filling in the status leaves the model clean.
        assertEquals(List.of("0", "0", "1"), List.of(value("loginstatus", 0), value("authstatus", 0), value("logintype", 0)));
        assertNull(grid.getHiddenOperateItems(0));
        assertEquals(List.of("1", ""), List.of(value("loginstatus", 1), value("authstatus", 1)));
        assertArrayEquals(new String[] {"login", "auth"}, grid.getHiddenOperateItems(1));
        assertArrayEquals(new String[] {"login", "auth"}, grid.getHiddenOperateItems(2));
        assertEquals("", value("loginstatus", 2));
        assertFalse(view.getModel().getDataChanged());
        // Replacing A1's login record changes row 0 only after refreshstatus.
        TaxLogin.addAccount(TAX1, "A1", 1, false, "");
        Host.operate(view, "refreshstatus");
        assertEquals(List.of("1", "1"), List.of(value("loginstatus", 0), value("authstatus", 0)));
    }

    @Test
    void enableAndDisableSelectedRowsButNotTheDefaultOne() {
        // Enabling persists immediately without a save.
        grid.selectRows(2);
        Host.itemClick(view, "tbmain", "enabled");
        assertEquals("1", stored(2, "isenable"));
        // Row 0 is the default, so the whole disable is refused and row 1 stays enabled.
        grid.selectRows(1, 0);
        assertEquals("默认账号不能被禁用", assertThrows(KDBizException.class,
                () -> Host.itemClick(view, "tbmain", "disabled")).getMessage());
        assertEquals("1", stored(1, "isenable"));
        grid.selectRows(1);
        Host.itemClick(view, "tbmain", "disabled");
        assertEquals("0", stored(1, "isenable"));
        assertEquals("0", value("isenable", 1));
    }

    /**
     * Arguments come in triples of (row, key, value); (1, "defaultbusiness", "1") sets row 1's
     * default business to "1". Edits are applied to the same open model, so each call below starts
     * from all earlier edits.
     */
    private String saveRefused(Object... rowKeyValues) {
        for (int i = 0; i < rowKeyValues.length; i += 3) {
            view.getModel().setValue((String) rowKeyValues[i + 1], rowKeyValues[i + 2], (Integer) rowKeyValues[i]);
        }
        return assertThrows(KDBizException.class, () -> Host.itemClick(view, "advcontoolbarap", "save")).getMessage();
    }

    @Test
    void saveChecksEveryDefaultBusinessRuleBeforeAnyRemoteCall() {
        // The calls depend on their order. For example, the third call runs with rows 0 and 1
        // already at business "2" from the second call.
        assertEquals("电子税局账号A2在税局无开票权限，默认业务不能设置为开票管理。", saveRefused(1, "defaultbusiness", "1"));
        assertEquals("电子税局账号A1在税局无收票权限，默认业务不能设置为收票管理。", saveRefused(1, "defaultbusiness", "2", 0, "defaultbusiness", "2"));
        assertEquals("电子税局账号A1在税局无开票+收票权限，默认业务不能设置为开票管理+收票管理。", saveRefused(0, "defaultbusiness", "3"));
        assertEquals("默认账号:A4必须启用", saveRefused(0, "defaultbusiness", "1", 2, "isdefault", "1"));
        assertEquals("默认业务包含开票管理的默认账号只能有1个",
                saveRefused(2, "isenable", "1", 2, "accounttype", "3", 2, "defaultbusiness", "3"));
        assertEquals("默认业务包含收票管理的默认账号只能有1个", saveRefused(0, "isdefault", "0", 1, "isdefault", "1"));
        // No remote default was set and the stored row is unchanged, so every refusal happened
        // before any remote call or save.
        assertNull(TaxLogin.defaultBusiness("A1"));
        assertEquals("4", stored(2, "accounttype"));
    }

    @Test
    void saveSetsTheRemoteDefaultOfEachDefaultRowThenSavesAndRefreshes() {
        // With rows 0 and 1 both default, save sets each account's remote default to its row's
        // default business.
        view.getModel().setValue("isdefault", "1", 1);
        Host.itemClick(view, "advcontoolbarap", "save");
        assertEquals("1", TaxLogin.defaultBusiness("A1"));
        assertEquals("2", TaxLogin.defaultBusiness("A2"));
        assertEquals("1", stored(1, "isdefault"));
        // The form is refreshed after saving, so status comes from A1's login record again.
        assertEquals("0", value("loginstatus", 0));

        // An account unknown to the tax bureau fails the save, and the stored row keeps A2.
        view.getModel().setValue("account", "A9", 1);
        assertTrue(assertThrows(KDBizException.class, () -> Host.itemClick(view, "advcontoolbarap", "save"))
                .getMessage().contains("电子税局账号不存在：A9"));
        assertEquals("A2", stored(1, "account"));
    }

    /**
     * Selects a row, runs the operation and returns the last form opened.
     */
    private FormView loginDialog(String operation, int row) {
        grid.selectRows(row);
        Host.operate(view, operation);
        return view.formsShown().get(view.formsShown().size() - 1);
    }

    /**
     * Echoes the dialog's custom params back in the response DTO, just as the login page returns
     * them.
     */
    private static void returnFrom(FormView dialog) {
        AllEleTaxPlatformResponseDTO response = new AllEleTaxPlatformResponseDTO();
        response.setCustomParams(new HashMap<>(dialog.getFormShowParameter().getCustomParams()));
        dialog.returnDataToParent(response);
        dialog.close();
    }

    @Test
    void loginAndAuthOpenTheLoginDialogWhenNeededAndTakeItsReturn() {
        FormView login = loginDialog("login", 0);
        // The long link name is the tax number and account joined by "_".
        assertEquals(Map.of("taxNo", TAX1, "account", "A1", "longLinkName", TAX1 + "_A1", "loginWebUrls", "/etax/login/A1",
                "loginType", "1", "checkAuth", "0"), login.getFormShowParameter().getCustomParams());
        returnFrom(login);
        assertEquals(List.of("1", "0"), List.of(value("loginstatus", 0), value("authstatus", 0)));
        // After login only the login operation is hidden; auth stays available until the auth
        // return.
        assertArrayEquals(new String[] {"login"}, grid.getHiddenOperateItems(0));
        returnFrom(loginDialog("auth", 0));
        assertEquals("1", value("authstatus", 0));

        // With this login record A2 logs in without opening a dialog, so the form count is
        // unchanged.
        TaxLogin.addAccount(TAX1, "A2", -1, false, "auto");
        view.getModel().setValue("loginstatus", "0", 1);
        int shown = view.formsShown().size();
        grid.selectRows(1);
        Host.operate(view, "login");
        assertEquals(shown, view.formsShown().size());
        assertEquals("1", value("loginstatus", 1));
        // With a null status the dialog is opened again.
        TaxLogin.addAccount(TAX1, "A2", null, false, "");
        Host.operate(view, "login");
        assertEquals(shown + 1, view.formsShown().size());

        // With no tax-bureau records left, login reports the missing account instead of opening a
        // dialog.
        TaxLogin.clear();
        Host.operate(view, "login");
        assertEquals("error:电子税局账号不存在：A2", view.lastShown());
    }
}

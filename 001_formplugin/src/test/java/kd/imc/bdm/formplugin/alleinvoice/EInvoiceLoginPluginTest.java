/*
 * Tests the login entry form: a missing taxno shows an error and an unknown one shows another. A
 * known taxno opens its account bill read-only inside the flexpanelap container and shows no
 * message.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

import stub.host.FormView;
import stub.host.Host;
import stub.host.Store;

class EInvoiceLoginPluginTest {

    @Test
    void opensTheAccountOfTheGivenTaxNoReadOnly() {
        // Starts from an empty Store so the given tax number matches only the account saved here.
        Store.clear();
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("bdm_einvoice_account");
        account.set("taxno", "91330100MA2LOGIN01");
        SaveServiceHelper.save(new DynamicObject[] {account});

        assertEquals("error:参数不能为空", Host.open("bdm_einvoice_login").lastShown());
        FormView unknown = Host.open("bdm_einvoice_login", Collections.singletonMap("taxno", "91330100MA2NOBODY"));
        assertEquals("error:税号错误", unknown.lastShown());

        FormView view = Host.open("bdm_einvoice_login", Collections.singletonMap("taxno", "91330100MA2LOGIN01"));
        BillShowParameter shown = (BillShowParameter) view.parametersShown().get(0);
        assertEquals("bdm_einvoice_account", shown.getFormId());
        assertEquals(account.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals("flexpanelap", shown.getOpenStyle().getTargetKey());
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        // On success nothing is shown besides the embedded bill.
        assertTrue(view.shown().isEmpty());
    }
}

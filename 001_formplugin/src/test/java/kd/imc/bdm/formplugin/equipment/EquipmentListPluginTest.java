/*
 * Exercises the tax-equipment list form through Host. Each test seeds enterprises, orgs and
 * devices through EquipmentTestData, opens "bdm_tax_equipment_list" and selects rows or clicks
 * toolbar items. It then checks the rows shown, the message raised or the dialog opened, and what
 * Store holds afterwards. setUp builds a new EquipmentTestData before every test, which clears
 * Store, Permissions and Devices, so no test sees another test's devices.
 */
package kd.imc.bdm.formplugin.equipment;

import static kd.imc.bdm.formplugin.equipment.EquipmentTestData.device;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.cloud.Devices;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;
import stub.host.Store;

class EquipmentListPluginTest {

    /**
     * Rebuilt for every test; its ep1, ep2 and org1 keys are what the device rows and the expected
     * dialog params refer to.
     */
    private EquipmentTestData data;

    @BeforeEach
    void setUp() {
        data = new EquipmentTestData();
    }

    /**
     * Selects the given rows and clicks the "activate" item of the "activate" toolbar. The click
     * must end in a KDBizException, and its message is returned so a test can tell which rule
     * stopped activation.
     */
    private static String activate(FormView list, Object... pks) {
        list.select(pks);
        return assertThrows(KDBizException.class, () -> Host.itemClick(list, "activate", "activate")).getMessage();
    }

    @Test
    void listShowsDevicesOfPermittedOrgsOnly() {
        // The first device belongs to ep1, whose org1 is the only permitted org, so only its key
        // may appear in the list.
        long mine = device("1", "33000000000001", data.ep1, "0", "", "");
        device("2", "44000000000002", data.ep2, "0", "", "");
        Permissions.restrictOrgs(data.org1);
        FormView list = Host.open("bdm_tax_equipment_list");
        assertEquals(List.of(mine), list.listRows().stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void activateChecksStatusThenTheLicenceBeforeAnyConfirm() {
        // Three devices on ep1 with authstatus "1", "2" (cabinet c1) and "0". Selecting done
        // together with fresh still yields done's already-activated message.
        long done = device("1", "33000000000001", data.ep1, "1", "", "");
        long busy = device("6", "LY0000000001", data.ep1, "2", "c1", "");
        long fresh = device("6", "LY0000000002", data.ep1, "0", "", "");
        FormView list = Host.open("bdm_tax_equipment_list");
        assertEquals("设备编号33000000000001已激活", activate(list, done, fresh));
        assertEquals("设备编号LY0000000001激活中，请稍候", activate(list, busy));
        // fresh fails on the licence check because the fixture grants ep1 no licence.
        assertEquals("设备编号LY0000000002所属企业税号还未授权，请先前往'发票云-基础资料-许可授权'进行许可授权 ", activate(list, fresh));
        // No confirm is pending and fresh's stored authstatus stays "0", so both checks run before
        // anything is asked or written.
        assertNull(list.confirm());
        assertEquals("0", Store.load("bdm_tax_equipment", fresh).getString("authstatus"));
    }

    @Test
    void allocationOpensTheBindDialogWithTheEnterprisesMainOrg() {
        // mine belongs to ep1, whose org has enterprisemainorg "1"; other belongs to ep2, whose
        // only org has "0".
        long mine = device("8", "800000000008", data.ep1, "1", "c8", "T1");
        long other = device("2", "44000000000002", data.ep2, "0", "", "");
        FormView list = Host.open("bdm_tax_equipment_list");
        // With two rows selected the form shows the one-device-only tip. other alone gets the
        // no-linked-org tip, because ep2 has no main org. mine alone opens the bind dialog.
        list.select(mine, other);
        Host.itemClick(list, "activate", "allocation");
        assertEquals("tip:列表只能勾选一个设备进行分配组织", list.lastShown());
        list.select(other);
        Host.itemClick(list, "activate", "allocation");
        assertEquals("tip:企业税号未关联组织", list.lastShown());
        list.select(mine);
        Host.itemClick(list, "activate", "allocation");
        FormShowParameter dialog = list.formsShown().get(0).getFormShowParameter();
        assertEquals("bdm_dev_bind_org", dialog.getFormId());
        assertEquals(Map.of("equipmentid", mine, "devNo", "800000000008", "terminalNo", "T1", "orgId", data.org1),
                dialog.getCustomParams());
    }

    @Test
    void lyActiveStatusIsRefreshedOnOpenAndOnRefresh() {
        // Both LY devices start at authstatus "2", but the cloud reports "1" only for the first,
        // so opening the list updates just that row.
        long first = device("6", "LY0000000001", data.ep1, "2", "c1", "");
        long second = device("6", "LY0000000002", data.ep1, "2", "c1", "");
        Devices.setLyStatus("LY0000000001", "1");
        FormView list = Host.open("bdm_tax_equipment_list");
        assertEquals(List.of("1", "2"), list.listRows().stream().map(d -> d.getString("authstatus")).toList());
        // Once the second device's cloud status also changes, the "refresh" item writes "1" to it,
        // and the first keeps the "1" it got on open.
        Devices.setLyStatus("LY0000000002", "1");
        Host.itemClick(list, "activate", "refresh");
        assertEquals("1", Store.load("bdm_tax_equipment", second).getString("authstatus"));
        assertEquals("1", Store.load("bdm_tax_equipment", first).getString("authstatus"));
    }
}

/*
 * Checks how the device form reacts to device type, cabinets, the enterprise picker and limit
 * sync. EquipmentTestData builds the enterprises and orgs, device stores a device row and returns
 * its key, and openDevice opens the form for that key, or as a new form for null.
 * Devices.addCabinet registers cabinets under a first argument: cabinets under "0" serve type 6
 * and those under "1" serve type 8, as the lists asserted below show.
 */
package kd.imc.bdm.formplugin.equipment;

import static kd.imc.bdm.formplugin.equipment.EquipmentTestData.device;
import static kd.imc.bdm.formplugin.equipment.EquipmentTestData.openDevice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.cloud.Devices;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;

class AddEquipmentPluginTest {

    /**
     * Rebuilt before each test, so every test gets fresh enterprise and org rows.
     */
    private EquipmentTestData data;

    @BeforeEach
    void setUp() {
        data = new EquipmentTestData();
    }

    /**
     * Returns the values of the cabinet combo's items, in combo order.
     */
    private static List<String> cabinets(FormView view) {
        return ((ComboEdit) view.getControl("cabinet")).getComboItems().stream().map(ComboItem::getValue).toList();
    }

    @Test
    void opensDevicesWithTheirCabinetAndLocksActivatedOnes() {
        Devices.addCabinet("0", "c1", "一号柜");
        Devices.addCabinet("1", "c8", "八号柜");
        // For a type 6 device the list holds only the "0" cabinet. With the fourth argument "1",
        // the chosen cabinet is shown but locked.
        FormView ly = openDevice(device("6", "LY0000000001", data.ep1, "1", "c1", ""));
        assertEquals(true, ly.isVisible("cabinet"));
        assertEquals(List.of("c1"), cabinets(ly));
        assertEquals("c1", ly.getModel().getValue("cabinet"));
        assertEquals(false, ly.isEnabled("cabinet"));
        FormView hosted = openDevice(device("8", "800000000008", data.ep1, "0", "c8", "T1"));
        assertEquals(List.of("c8"), cabinets(hosted));
        // For this type 8 device, the enabled state of equipmentno is never set, so it reads null.
        assertNull(hosted.isEnabled("equipmentno"));
        // A type 1 disk hides the cabinet and disables fjh.
        FormView disk = openDevice(device("1", "33000000000001", data.ep1, "2", "", ""));
        assertEquals(false, disk.isVisible("cabinet"));
        assertEquals(false, disk.isEnabled("fjh"));
    }

    @Test
    void typeChangeSetsTheNumberAndTheCabinetList() {
        Devices.addCabinet("0", "c1", "一号柜");
        FormView view = openDevice(null);
        Host.setValue(view, "equipmenttype", "3");
        // Type 3 fills in a 10-character number, and switching to type 6 clears it.
        assertEquals(10, view.getModel().getValue("equipmentno").toString().length());
        Host.setValue(view, "equipmenttype", "6");
        assertEquals("", view.getModel().getValue("equipmentno"));
        assertEquals(true, view.isVisible("cabinet"));
        assertEquals(List.of("c1"), cabinets(view));
        Host.setValue(view, "equipmenttype", "8");
        // No cabinet is registered under "1", so type 8 shows a tip instead of a list.
        assertEquals("tip:托管机柜列表为空，请先到税控系统云添加机柜信息", view.lastShown());
        Host.setValue(view, "equipmenttype", "1");
        assertEquals(false, view.isVisible("cabinet"));
    }

    @Test
    void enterprisePickerOffersPermittedEnterprisesOnly() {
        Permissions.restrictOrgs(data.org1);
        FormView view = openDevice(null);
        // With only org1 permitted, the picker keeps ep1 of the two candidates and sets it on the
        // form.
        assertEquals(List.of(data.ep1), Host.f7(view, "epinfo", -1, data.ep1, data.ep2));
        assertEquals(data.ep1, ((DynamicObject) view.getModel().getValue("epinfo")).getPkValue());
    }

    @Test
    void limitSyncStopsAtTheLicenceCheck() {
        FormView view = openDevice(device("1", "33000000000001", data.ep1, "0", "", ""));
        Host.itemClick(view, "toolbarap", "sync");
        // Sync stops at the licence check for an unauthorised tax number and leaves invoicetypes
        // empty.
        assertEquals("tip:税号还未授权，无法进行限额同步", view.lastShown());
        assertEquals("", view.getModel().getValue("invoicetypes"));
    }
}

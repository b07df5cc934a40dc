/*
 * Runs the save operation of the device form and compares the list of messages it returns, where
 * an empty list means the device was stored. The save helper opens a new form, fills type, number,
 * enterprise, terminal and extension number, and runs "save". device, from EquipmentTestData,
 * stores rows directly to set up the conflicts.
 */
package kd.imc.bdm.formplugin.equipment;

import static kd.imc.bdm.formplugin.equipment.EquipmentTestData.device;
import static kd.imc.bdm.formplugin.equipment.EquipmentTestData.openDevice;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.host.FormView;
import stub.host.Host;
import stub.host.Store;

class AddEquipmentSaveOPTest {

    private EquipmentTestData data;

    @BeforeEach
    void setUp() {
        data = new EquipmentTestData();
    }

    /**
     * Values are set in order, with the type first, before the operation runs.
     */
    private static List<String> save(String type, String no, long ep, String terminalNo, String fjh) {
        FormView view = openDevice(null);
        Host.setValue(view, "equipmenttype", type);
        Host.setValue(view, "equipmentno", no);
        Host.setValue(view, "epinfo", ep);
        Host.setValue(view, "terminalno", terminalNo);
        Host.setValue(view, "fjh", fjh);
        return Host.operate(view, "save").getMessages();
    }

    @Test
    void saveStoresAValidDeviceAndResavesIt() {
        assertEquals(List.of(), save("2", "44000000000002", data.ep1, "", ""));
        Object pk = Store.loadAll("bdm_tax_equipment").get(0).getPkValue();
        // Re-saving the stored device finds no conflict with itself and leaves exactly one row.
        assertEquals(List.of(), Host.operate(openDevice(pk), "save").getMessages());
        assertEquals(1, Store.loadAll("bdm_tax_equipment").size());
    }

    @Test
    void numberRulesPerType() {
        // Type 2 requires 14 digits starting with 44, and type 1 requires 14 starting with 33. For
        // type 4 the length must be 12, 14 or 16.
        assertEquals(List.of("设备编号填写错误，金税盘长度为14位且以44开头"), save("2", "33000000000002", data.ep1, "", ""));
        assertEquals(List.of("设备编号填写错误，税控盘长度为14位且以33开头"), save("1", "3300000000001", data.ep1, "", ""));
        assertEquals(List.of("设备编号长度不符（设备编号长度限制为12，14，16位）"), save("4", "4000000000001", data.ep1, "", ""));
        // Sixteen digits pass for type 0, and type 3 accepts even "X1". Only these two saves add
        // rows, which makes the count 2.
        assertEquals(List.of(), save("0", "0000000000000016", data.ep1, "", ""));
        assertEquals(List.of(), save("3", "X1", data.ep1, "", ""));
        assertEquals(2, Store.loadAll("bdm_tax_equipment").size());
    }

    @Test
    void aNumberIsUniqueAcrossTaxNumbers() {
        device("1", "33000000000001", data.ep1, "0", "", "");
        // The same number on the same tax number is refused for type 1.
        assertEquals(List.of("设备编号33000000000001已存在"), save("1", "33000000000001", data.ep1, "", ""));
        device("8", "800000000008", data.ep1, "0", "c8", "T1");
        // A type 8 number held by another enterprise is refused even with a new terminal.
        assertEquals(List.of("设备编号800000000008已被其他税号使用"), save("8", "800000000008", data.ep2, "T2", ""));
    }

    @Test
    void types8And4ShareANumberWithAnotherTerminalOrExtension() {
        long t1 = device("8", "800000000008", data.ep1, "0", "c8", "T1");
        // Type 8 may repeat a number on the same enterprise only with a terminal number not used
        // yet. The second T2 save collides with the first.
        assertEquals(List.of("终端编号T1已存在"), save("8", "800000000008", data.ep1, "T1", ""));
        assertEquals(List.of(), save("8", "800000000008", data.ep1, "T2", ""));
        assertEquals(List.of("终端编号T2已存在"), save("8", "800000000008", data.ep1, "T2", ""));
        FormView edited = openDevice(t1);
        Host.setValue(edited, "terminalno", "T2");
        // Editing the stored T1 device to T2 collides with the device saved just before.
        assertEquals(List.of("终端编号T2已存在"), Host.operate(edited, "save").getMessages());
        // Type 4 follows the same rule with the extension number fjh instead of the terminal.
        assertEquals(List.of(), save("4", "400000000004", data.ep1, "", "1"));
        assertEquals(List.of("分机号1已存在"), save("4", "400000000004", data.ep1, "", "1"));
        assertEquals(List.of(), save("4", "400000000004", data.ep1, "", "2"));
    }
}

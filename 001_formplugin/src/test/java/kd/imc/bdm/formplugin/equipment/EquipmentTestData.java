/*
 * Builds the common fixture for the equipment tests. The constructor wipes Store, Permissions and
 * Devices and records the CloudServer url as the bdm_invoice_cloud "url" setting. It then saves
 * two enterprises with one org each. Only ep1's org is marked as the enterprise's main org ("1");
 * ep2's gets "0", which the allocation test depends on. device and openDevice are static, so tests
 * can add rows and open a device bill once the constructor has run.
 */
package kd.imc.bdm.formplugin.equipment;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stub.cloud.CloudServer;
import stub.cloud.Devices;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;
import stub.host.Store;

final class EquipmentTestData {

    /**
     * Started once when the class loads and shared by all tests; each constructor only writes its
     * url into a new setting row.
     */
    static final CloudServer CLOUD = CloudServer.start();

    long ep1;
    long ep2;
    long org1;

    EquipmentTestData() {
        // The clears come first so the settings row, enterprises and orgs saved next are the only
        // rows each test starts with.
        Store.clear();
        Permissions.reset();
        Devices.clear();
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        setting.set("config_type", "bdm_invoice_cloud");
        setting.set("config_key", "url");
        setting.set("config_value", CLOUD.url());
        Store.save(setting);
        ep1 = enterprise("91330100MA00000011", "甲公司");
        ep2 = enterprise("91330100MA00000022", "乙公司");
        org1 = org(ep1, "1");
        org(ep2, "0");
    }

    /**
     * Saves an enterprise whose number is the tax number and returns the key Store.save gave it.
     */
    private static long enterprise(String taxNo, String name) {
        DynamicObject ep = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        ep.set("number", taxNo);
        ep.set("name", name);
        Store.save(ep);
        return (Long) ep.getPkValue();
    }

    /**
     * mainOrg is stored as enterprisemainorg; "1" marks the org as the enterprise's main org.
     */
    private static long org(long ep, String mainOrg) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        org.set("epinfo", ep);
        org.set("enterprisemainorg", mainOrg);
        Store.save(org);
        return (Long) org.getPkValue();
    }

    /**
     * Saves one enabled device (disen "1") and returns its key. The tests pass empty cabinet and
     * terminalNo for devices that are not yet activated.
     */
    static long device(String type, String no, long ep, String authStatus, String cabinet, String terminalNo) {
        DynamicObject dev = BusinessDataServiceHelper.newDynamicObject("bdm_tax_equipment");
        dev.set("equipmenttype", type);
        dev.set("equipmentno", no);
        dev.set("epinfo", ep);
        dev.set("authstatus", authStatus);
        dev.set("cabinet", cabinet);
        dev.set("terminalno", terminalNo);
        dev.set("disen", "1");
        Store.save(dev);
        return (Long) dev.getPkValue();
    }

    /**
     * Opens the device bill form for an existing key through a BillShowParameter with no parent
     * view.
     */
    static FormView openDevice(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bdm_tax_equipment");
        parameter.setPkId(pk);
        return Host.open(parameter, null);
    }
}

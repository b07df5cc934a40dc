/*
 * Builds a fresh fixture for the e-invoice account tests. It clears the shared Store, permissions
 * and tax-login accounts, then points the bdm_invoice_cloud URL config at a CloudServer started
 * once per class load. It creates three enterprises and orgs for the first two, linking only ep1
 * back to org1. account adds a bdm_einvoice_account with entry rows, and tests call it after the
 * constructor.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stub.cloud.CloudServer;
import stub.cloud.TaxLogin;
import stub.host.Permissions;
import stub.host.Store;

final class AccountTestData {

    /**
     * Started once when the class loads and shared by every test that builds this fixture.
     */
    static final CloudServer CLOUD = CloudServer.start();
    static final String TAX1 = "91330100MA2ALLE001";
    static final String TAX2 = "91330100MA2ALLE002";

    final long org1;
    final long ep1;
    final long ep2;
    final long ep3;

    AccountTestData() {
        // Resets run before any record is created, so primary keys and permissions from earlier
        // tests do not leak in.
        Store.clear();
        Permissions.reset();
        TaxLogin.clear();
        cloudUrl(CLOUD.url());
        ep1 = enterprise(TAX1);
        ep2 = enterprise(TAX2);
        // ep3 gets no org; the upgrade test expects it to be the only enterprise offered.
        ep3 = enterprise("91330100MA2ALLE003");
        org1 = org(ep1);
        org(ep2);
        // Only ep1 is linked back to its org, so ep2's enterprise has no org.
        DynamicObject ep = Store.load("bdm_enterprise_baseinfo", ep1);
        ep.set("org", org1);
        Store.save(ep);
    }

    /**
     * Updates the existing config row if there is one, otherwise creates it. Calling it twice
     * therefore changes the URL without adding a row.
     */
    static void cloudUrl(String url) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("invsm_param_configuration", "id",
                new QFilter("config_type", "=", "bdm_invoice_cloud").toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
            row.set("config_type", "bdm_invoice_cloud");
            row.set("config_key", "url");
        }
        row.set("config_value", url);
        Store.save(row);
    }

    private static long enterprise(String taxNo) {
        DynamicObject ep = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        ep.set("number", taxNo);
        Store.save(ep);
        return (Long) ep.getPkValue();
    }

    private static long org(long ep) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        org.set("epinfo", ep);
        Store.save(org);
        return (Long) org.getPkValue();
    }

    /** An account record; rows are {account, accounttype, isenable, isdefault, defaultbusiness}. */
    static long account(String taxNo, long ep, String[]... rows) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bdm_einvoice_account");
        obj.set("taxno", taxNo);
        obj.set("epinfo", ep);
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        // Each row must hold at least five values. With no rows the account is saved with an empty
        // entry list.
        for (String[] row : rows) {
            DynamicObject entry = entries.addNew();
            entry.set("account", row[0]);
            entry.set("accounttype", row[1]);
            entry.set("isenable", row[2]);
            entry.set("isdefault", row[3]);
            entry.set("defaultbusiness", row[4]);
        }
        Store.save(obj);
        return (Long) obj.getPkValue();
    }
}

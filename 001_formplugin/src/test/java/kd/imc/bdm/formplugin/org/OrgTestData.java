/*
 * Shared fixtures for the org tests. When the class loads, it starts one cloud server and one
 * LqptServer and registers unit LQ0001. Its helpers reset, seed and read the store and type values
 * into forms. reset belongs before each test: it clears Store, permissions, Companies and CA
 * records, then rewrites the two settings that point at the servers.
 */
package kd.imc.bdm.formplugin.org;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.CompanyInfo;
import stub.cloud.CertificateAuthority;
import stub.cloud.CloudServer;
import stub.cloud.Companies;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;
import stub.host.Store;
import stub.lqpt.LqptServer;

/** Servers and data shared by the enterprise binding and org editing tests. */
public final class OrgTestData {

    public static final String SECRET = "00112233445566778899aabbccddeeff";
    /**
     * Static fields start both servers once, when the class is loaded, and every test using this
     * class shares them.
     */
    public static final CloudServer CLOUD = CloudServer.start();
    public static final LqptServer LQPT = LqptServer.start();

    static {
        // OrgEditPluginTest types LQ0001 and SECRET as leqi id and secret for a save that
        // succeeds.
        LQPT.registerUnit("LQ0001", SECRET);
    }

    private OrgTestData() {
    }

    /** Empty store and settings pointing at the replacements. */
    public static void reset() {
        Store.clear();
        Permissions.reset();
        Companies.clear();
        CertificateAuthority.clear();
        save("invsm_param_configuration", "config_type", "bdm_invoice_cloud", "config_key", "url", "config_value", CLOUD.url());
        save("invsm_param_configuration", "config_type", "bdm_lqpt", "config_key", "baseurl", "config_value", LQPT.baseUrl());
    }

    /**
     * Names sit at even positions and each value follows its name; the object is stored before it
     * is returned.
     */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        Store.save(obj);
        return obj;
    }

    /**
     * Casts the primary key to Long, so it fails with ClassCastException for any other key type.
     */
    public static long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    /** Values typed into the form, in order. */
    public static void type(FormView view, Object... keyValues) {
        // Values are set in argument order, which matters where one field decides which other
        // fields are shown.
        for (int i = 0; i < keyValues.length; i += 2) {
            Host.setValue(view, (String) keyValues[i], keyValues[i + 1]);
        }
    }

    /** A field of the first stored row whose property has the value. */
    public static String field(String entity, String field, String property, Object value) {
        // Loads only the requested field; [0] throws when no row matches, and with several matches
        // the first returned row wins.
        return BusinessDataServiceHelper.load(entity, field, new QFilter(property, "=", value).toArray())[0].getString(field);
    }

    /** The companies the lookup sent to the custom control. */
    @SuppressWarnings("unchecked")
    public static List<String> foundTaxNos(FormView view) {
        Map<String, Object> data = (Map<String, Object>) ((CustomControl) view.getControl("epnamequery")).getData();
        return ((List<CompanyInfo>) data.get("companyInfos")).stream().map(CompanyInfo::getTaxNo).toList();
    }
}

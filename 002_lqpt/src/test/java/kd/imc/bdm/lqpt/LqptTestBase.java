/*
 * Base for the lqpt tests. It starts one stub LqptServer per test class, registered with a shared
 * unit id and secret. Before each test it clears the Store and writes the stub's base URL into
 * invsm_param_configuration, so services reach the stub. Helpers create unique tax numbers, save
 * and query entity rows, and build an enterprise that is registered on the stub and configured
 * locally as its own access unit.
 */
package kd.imc.bdm.lqpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stub.host.Store;
import stub.lqpt.LqptServer;
import stub.lqpt.Taxpayer;

/** One replacement server per test class, an empty store per test, and the enterprise set-up of Example. */
abstract class LqptTestBase {

    static final String UNIT = "LQ0001";
    static final String SECRET = "0123456789abcdef0123456789abcdef";
    /**
     * The stub keeps registered taxpayers for the whole test class while Store is cleared per
     * test, so this static counter keeps tax numbers from colliding on the stub.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    static LqptServer server;

    @BeforeAll
    static void startServer() {
        server = LqptServer.start();
        server.registerUnit(UNIT, SECRET);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void resetStore() {
        Store.clear();
        // Store.clear removes this configuration too, so the base URL is written again before
        // every test.
        save("invsm_param_configuration", "config_type", "bdm_lqpt", "config_key", "baseurl",
                "config_value", server.baseUrl());
    }

    static String taxNo() {
        // Zero-padded six-digit suffix: the third call yields 91110000TEST000003.
        return String.format("91110000TEST%06d", SEQ.incrementAndGet());
    }

    /**
     * pairs alternates field name and value, and each name must be a String.
     */
    static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A taxpayer known to the platform, stored as an enterprise that is its own access unit, with its info row. */
    static Taxpayer enterprise(String taxNo) {
        Taxpayer tp = server.registerTaxpayer(taxNo, "企业" + taxNo);
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", taxNo, "issuechannel", "2",
                "enterpriserole", "1", "leqiid", UNIT, "leqisecret", SECRET);
        // The info row links to the enterprise's primary key through epinfo, which tests query as
        // epinfo.number.
        save("bdm_enterprise_info", "epinfo", ep.getPkValue());
        return tp;
    }

    static DynamicObject row(String entity, String fields, String key, Object value) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter(key, "=", value).toArray());
    }

    static Set<String> values(String entity, String field, String taxNo) {
        Set<String> set = new TreeSet<>();
        QueryServiceHelper.query(entity, field, new QFilter("nsrsbh", "=", taxNo).toArray())
                .forEach(r -> set.add(r.getString(field)));
        return set;
    }

    static int count(String entity, QFilter... filters) {
        return QueryServiceHelper.query(entity, "id", filters).size();
    }

    /**
     * compareTo ignores scale, so expected 800000 matches 800000.00; actual goes through
     * String.valueOf first, so any numeric value or numeric text can be compared.
     */
    static void assertAmount(String expected, Object actual) {
        assertNotNull(actual);
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))),
                "expected " + expected + " but was " + actual);
    }
}

/*
 * Tests the Lqpt test form against an LqptServer started once for the class, with unit LQT001 and
 * one taxpayer registered. Before each test, data() clears Store and saves the server's base URL
 * setting and an enterprise with issuechannel "2", enterpriserole "1" and the unit's id and
 * secret. The first test sends a typed request through the baritemap button and reads the shown
 * reply. The others run baritemrun, which writes a report into the result field; the last runs two
 * forms at once on separate threads.
 */
package kd.imc.bdm.formplugin.lqpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.lqpt.model.request.base.SxedQueryRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.host.FormView;
import stub.host.Host;
import stub.host.Store;
import stub.lqpt.LqptServer;
import stub.lqpt.Taxpayer;

class LqptTestPluginTest {

    /**
     * Registered on the server and stored as the enterprise number, so requests for it find the
     * taxpayer's data.
     */
    private static final String TAX_NO = "91110000MA01TEST01";
    private static final String SECRET = "00112233445566778899aabbccddeeff";
    private static LqptServer server;

    @BeforeAll
    static void startServer() {
        server = LqptServer.start();
        server.registerUnit("LQT001", SECRET);
        server.registerTaxpayer(TAX_NO, "测试企业");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void data() {
        Store.clear();
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        setting.set("config_type", "bdm_lqpt");
        setting.set("config_key", "baseurl");
        setting.set("config_value", server.baseUrl());
        DynamicObject ep = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        ep.set("number", TAX_NO);
        ep.set("issuechannel", "2");
        ep.set("enterpriserole", "1");
        ep.set("leqiid", "LQT001");
        ep.set("leqisecret", SECRET);
        SaveServiceHelper.save(new DynamicObject[] {setting, ep});
    }

    @Test
    void sendsTheTypedRequestAndShowsTheReply() {
        FormView view = Host.open("bdm_lqpt_test");
        // The type field holds the request class name and the message field holds its JSON body.
        Host.setValue(view, "type", SxedQueryRequest.class.getName());
        Host.setValue(view, "message", "{\"nsrsbh\":\"" + TAX_NO + "\"}");
        Host.itemClick(view, "toolbarap", "baritemap");
        // The reply is shown with a "message:" prefix ahead of the JSON.
        JSONObject reply = JSON.parseObject(view.lastShown().substring("message:".length()));
        assertEquals("0000", reply.getString("errcode"));
        // compareTo ignores BigDecimal scale, which equals would count as a difference.
        assertEquals(0, reply.getJSONObject("data").getBigDecimal("bysxed").compareTo(server.getTaxpayer(TAX_NO).getBysxed()));

        // With type and message blank, a second click resends the cached request, so two messages
        // have now been shown.
        Host.setValue(view, "type", "");
        Host.setValue(view, "message", "");
        Host.itemClick(view, "toolbarap", "baritemap");
        assertEquals(2, view.shown().size());
        assertTrue(view.lastShown().contains("\"errcode\":\"0000\""), "blank fields resend the cached request");
    }

    @Test
    void batchRunsCollectAndDeductAgainstTheGivenUrls() {
        Taxpayer tp = server.getTaxpayer(TAX_NO);
        // Records are added to the server taxpayer per interface code; FX-1, CK-1 and HG-1 are
        // expected in the report, FX-2 and HG-2 are not.
        tp.getRecords("FPTSTXXXCX").addAll(List.of(new JSONObject(Map.of("fphm", "FX-1", "fplx", "01", "kprq", "20230131")),
                new JSONObject(Map.of("fphm", "FX-2", "fplx", "02", "kprq", "20230131"))));
        tp.getRecords("PLCKZNXFPXXCX").add(new JSONObject(Map.of("fphm", "CK-1", "fplx", "01", "sjgjrq", "20230101")));
        tp.getRecords("PLCKZNXHGJKSXXCX").addAll(List.of(new JSONObject(Map.of("jkshm", "HG-1", "sjgjrq", "20230115")),
                new JSONObject(Map.of("jkshm", "HG-2", "sjgjrq", "20230201"))));
        FormView view = Host.open("bdm_lqpt_test");
        Host.setValue(view, "nsrsbh", TAX_NO);
        Host.setValue(view, "leqiid", "LQT001");
        Host.setValue(view, "leqisecret", SECRET);
        // The batch calls the collect and deduct URLs typed here.
        Host.setValue(view, "collect_url", server.collectUrl());
        Host.setValue(view, "deduct_url", server.deductUrl());
        Host.itemClick(view, "toolbarap", "baritemrun");
        String result = (String) view.getModel().getValue("result");
        assertFalse(result.contains("出错"), result);
        assertFalse(result.contains("批次不存在"), result);
        // The report must name both feedback interface codes.
        assertTrue(result.contains("接口编码：PLFPXZSQFK") && result.contains("接口编码：WGXSJCSHQDXZSQFKDKGX"), result);
        // Each record number is tested in turn for presence; only the first three appear.
        assertEquals(List.of(true, true, true, false, false), Stream.of("FX-1", "CK-1", "HG-1", "FX-2", "HG-2").map(result::contains).toList());

        // A different tax number must get none of TAX_NO's records.
        Host.setValue(view, "nsrsbh", "91110000MA01OTHER1");
        Host.itemClick(view, "toolbarap", "baritemrun");
        String other = (String) view.getModel().getValue("result");
        assertTrue(Stream.of("FX-1", "CK-1", "HG-1").noneMatch(other::contains), other);

        // A different secret must make the run report an error.
        Host.setValue(view, "leqisecret", "ffeeddccbbaa99887766554433221100");
        Host.itemClick(view, "toolbarap", "baritemrun");
        assertTrue(((String) view.getModel().getValue("result")).contains("出错"), "a wrong secret is reported");
    }

    @Test
    void twoFormsRunTheirBatchesAtOnce() throws InterruptedException {
        // FX-9 belongs only to TAX_NO, so it must appear in the first form's report and not in the
        // second's.
        server.getTaxpayer(TAX_NO).getRecords("FPTSTXXXCX").add(new JSONObject(Map.of("fphm", "FX-9", "fplx", "01", "kprq", "20230131")));
        List<FormView> views = Stream.of(TAX_NO, "91110000MA01OTHER1").map(tax -> {
            FormView view = Host.open("bdm_lqpt_test");
            Host.setValue(view, "nsrsbh", tax);
            Host.setValue(view, "leqiid", "LQT001");
            Host.setValue(view, "leqisecret", SECRET);
            Host.setValue(view, "collect_url", server.collectUrl());
            return view;
        }).toList();
        // The second form runs on its own thread while the first runs here; join waits for it
        // before the results are read, so the check covers the two runs keeping their reports
        // apart.
        Thread other = new Thread(() -> Host.itemClick(views.get(1), "toolbarap", "baritemrun"));
        other.start();
        Host.itemClick(views.get(0), "toolbarap", "baritemrun");
        other.join();
        String mine = (String) views.get(0).getModel().getValue("result");
        String theirs = (String) views.get(1).getModel().getValue("result");
        assertTrue(mine.contains("FX-9") && !mine.contains("OTHER1") && !theirs.contains("FX-9"), mine + theirs);
    }
}

/*
 * Tests LqptService.send and the queued XML download against the stub. For a user unit, send goes
 * through its access enterprise, and the tests check the decoded reply and the bdm_lqpt_log row it
 * writes. They also check the refusal codes for a missing tax number, a missing configuration, a
 * missing secret and a request without an ability, and how a platform error is reported. The last
 * test queues two downloads through ElectInvoiceUploadService.downloadXml and runs LqptTask twice,
 * showing that each queued row is sent only once.
 */
package kd.imc.bdm.lqpt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.request.base.TaxpayerBaseRequest;
import kd.imc.bdm.lqpt.model.request.collect.InvoiceXmlDownloadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.TaxpayerBaseResponse;
import kd.imc.bdm.lqpt.schedule.LqptTask;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import kd.imc.bdm.lqpt.service.LqptService;
import stub.host.Host;

/** LqptService.send and its error paths, queued XML download sent by LqptTask. */
class LqptServiceJobsTest extends LqptTestBase {

    private static LqptResponse send(LqptRequest request, String taxNo) {
        request.setNsrsbh(taxNo);
        return new LqptService().send(request);
    }

    @Test
    void sendGoesThroughTheAccessUnitDecodesTheReplyAndLogsIt() {
        String access = taxNo();
        String user = taxNo();
        enterprise(access);
        server.registerTaxpayer(user, "使用单位");
        // The user registers its own unit id with the stub under a separate secret; its enterprise
        // row stores no secret and points to the access enterprise through accessepinfo.
        server.registerUnit("LQU" + user, "ffffffffffffffffffffffffffffffff");
        Object accessId = row("bdm_enterprise_baseinfo", "id", "number", access).get("id");
        save("bdm_enterprise_baseinfo", "number", user, "issuechannel", "2", "enterpriserole", "2",
                "leqiid", "LQU" + user, "accessepinfo", accessId);

        // The reply must decode to the user's name, and the log row under the user's tax number
        // records the service 202007CXNSRJBXX.
        LqptResponse response = send(new TaxpayerBaseRequest(), user);
        assertEquals("0000", response.getErrcode(), response.getDescription());
        assertEquals("使用单位", ((TaxpayerBaseResponse) response.getData()).getNsrmc());
        DynamicObject log = row("bdm_lqpt_log", "service,error_code,response_tag", "tax_no", user);
        assertEquals("202007CXNSRJBXX", log.getString("service"));
        assertEquals("0000", log.getString("error_code"));
        assertTrue(log.getString("response_tag").contains("使用单位"));

        TaxpayerBaseRequest request = new TaxpayerBaseRequest();
        request.setNsrsbh(user);
        // The second argument is a JSON body, and the reply follows its nsrsbh rather than the
        // request object's, giving the access enterprise's name.
        response = new LqptService().send(request, "{\"nsrsbh\":\"" + access + "\"}");
        assertEquals("企业" + access, ((TaxpayerBaseResponse) response.getData()).getNsrmc());
    }

    @Test
    void sendRefusesMissingTaxNoConfigSecretAndAbility() {
        String taxNo = taxNo();
        enterprise(taxNo);
        String noSecret = taxNo();
        // Enterprise row with a unit id but no leqisecret, to reach the missing-secret refusal.
        save("bdm_enterprise_baseinfo", "number", noSecret, "issuechannel", "2", "enterpriserole", "1", "leqiid", UNIT);
        assertEquals("6010", send(new TaxpayerBaseRequest(), null).getErrcode());
        // A fresh tax number has no enterprise row, which gives 6016.
        assertEquals("6016", send(new TaxpayerBaseRequest(), taxNo()).getErrcode());
        assertEquals("6015", send(new TaxpayerBaseRequest(), noSecret).getErrcode());
        // A bare LqptRequest for a configured taxpayer carries no ability and is refused with
        // 6011.
        assertEquals("6011", send(new LqptRequest(), taxNo).getErrcode());
    }

    @Test
    void aPlatformErrorIsMappedTo69AndItsCode() {
        String taxNo = taxNo();
        server.registerTaxpayer(taxNo, "x");
        // The unit id is unknown to the stub, so the platform itself answers with an error; send
        // reports it as 69 followed by the platform's code, here 691001, both in the response and
        // in the log.
        save("bdm_enterprise_baseinfo", "number", taxNo, "issuechannel", "2", "enterpriserole", "1",
                "leqiid", "LQ-UNKNOWN", "leqisecret", SECRET);
        LqptResponse response = send(new TaxpayerBaseRequest(), taxNo);
        assertEquals("691001", response.getErrcode());
        assertFalse(response.success());
        assertEquals("691001", row("bdm_lqpt_log", "error_code", "tax_no", taxNo).getString("error_code"));
    }

    @Test
    void queuedXmlDownloadIsSentOnceByTheTask() {
        String taxNo = taxNo();
        String unknown = taxNo();
        enterprise(taxNo);
        // One request for a configured taxpayer and one for an unregistered tax number, with the
        // same invoice number.
        for (String nsrsbh : new String[] {taxNo, unknown}) {
            InvoiceXmlDownloadRequest request = new InvoiceXmlDownloadRequest();
            request.setNsrsbh(nsrsbh);
            request.setFphm("26100001000000000001");
            request.setKprq("2026-01-05");
            new ElectInvoiceUploadService().downloadXml(request);
        }
        // downloadXml only queues: the row stays at status 0 until the task runs.
        assertEquals("0", row("bdm_lqpt_schedule", "status", "nsrsbh", taxNo).getString("status"));
        Host.runTask(new LqptTask(), new HashMap<>());
        // The second run finds no row at status 0, so the log holds a single 203067FPWJSQXZ call
        // for the taxpayer.
        Host.runTask(new LqptTask(), new HashMap<>());

        DynamicObject sent = row("bdm_lqpt_schedule", "status,response_body", "nsrsbh", taxNo);
        assertEquals("1", sent.getString("status"));
        assertFalse(JSON.parseObject(sent.getString("response_body")).getString("lsh").isBlank());
        DynamicObject failed = row("bdm_lqpt_schedule", "status,error_code", "nsrsbh", unknown);
        assertEquals("2", failed.getString("status"));
        // For the unregistered tax number, send replies 6016; the task stores that code on the row
        // with status 2.
        assertEquals("6016", failed.getString("error_code"));
        assertEquals(1, count("bdm_lqpt_log", new QFilter("tax_no", "=", taxNo),
                new QFilter("service", "=", "203067FPWJSQXZ")));
    }
}

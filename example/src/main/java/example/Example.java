package example;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.EnterpriseConstant;
import kd.imc.bdm.lqpt.model.request.base.SxedQueryRequest;
import kd.imc.bdm.lqpt.model.request.collect.InvoiceXmlDownloadRequest;
import kd.imc.bdm.lqpt.schedule.LqptTask;
import kd.imc.bdm.lqpt.schedule.TaxpayerQueryTask;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import stub.host.FormView;
import stub.host.Host;
import stub.lqpt.LqptServer;

/**
 * Does the host's part: starts the tax-platform replacement on 127.0.0.1, stores the settings that
 * point at it and one enterprise, runs the scheduled tasks, opens one form, and prints what was
 * stored and shown.
 */
public class Example {

    public static void main(String[] args) {
        String taxNo = "91110000MA01EXAMPL";
        String secret = "0123456789abcdef0123456789abcdef";
        // Started first because its base url, read from the running server, goes into the bdm_lqpt
        // baseurl setting below.
        LqptServer server = LqptServer.start();
        // The same unit id and secret are saved on the enterprise below as leqiid and leqisecret.
        server.registerUnit("LQ0001", secret);
        server.registerTaxpayer(taxNo, "示例科技有限公司");

        setting("bdm_lqpt", "baseurl", server.baseUrl());
        DynamicObject ep = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        ep.set("number", taxNo);
        ep.set("name", "示例科技有限公司");
        ep.set("issuechannel", EnterpriseConstant.IssueChannelEnum.NATURAL_SYSTEM_AUTH.getCode());
        ep.set("enterpriserole", EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode());
        ep.set("leqiid", "LQ0001");
        ep.set("leqisecret", secret);
        SaveServiceHelper.save(new DynamicObject[] {ep});
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
        // Read after the save above, because an object without an id gives 0 as its key.
        info.set("epinfo", ep.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {info});

        Host.runTask(new TaxpayerQueryTask(), new HashMap<>());
        // The dotted path epinfo.number goes from the info row to its base info's tax number.
        DynamicObject base = QueryServiceHelper.queryOne("bdm_enterprise_info", "nsrmc,nsrztdm",
                new QFilter("epinfo.number", "=", taxNo).toArray());
        System.out.println("base info: " + base.getString("nsrmc") + ", status " + base.getString("nsrztdm"));
        DynamicObject sxed = QueryServiceHelper.queryOne("bdm_lqpt_sxed", "bysxed,kysyed,yxzed,yxzwsyed",
                new QFilter("nsrsbh", "=", taxNo).toArray());
        System.out.println("credit quota: month " + sxed.getBigDecimal("bysxed") + ", downloaded "
                + sxed.getBigDecimal("yxzed") + ", left on the platform " + sxed.getBigDecimal("kysyed"));
        System.out.println("classification codes: " + QueryServiceHelper.query("bdm_lqpt_spbm", "number",
                new QFilter("nsrsbh", "=", taxNo).toArray()).size() + ", rates: " + QueryServiceHelper.query(
                "bdm_lqpt_sl", "slzsl", new QFilter("nsrsbh", "=", taxNo).toArray()).size());

        InvoiceXmlDownloadRequest xml = new InvoiceXmlDownloadRequest();
        xml.setNsrsbh(taxNo);
        xml.setFphm("26100001000000000001");
        xml.setKprq("2026-12-17");
        new ElectInvoiceUploadService().downloadXml(xml);
        Host.runTask(new LqptTask(), new HashMap<>());
        DynamicObject queued = QueryServiceHelper.queryOne("bdm_lqpt_schedule", "status,error_code,response_body",
                new QFilter("nsrsbh", "=", taxNo).toArray());
        System.out.println("xml download: status " + queued.getString("status") + ", " + queued.getString("response_body"));

        FormView form = Host.open("bdm_lqpt_test");
        // The type field takes the request class's full name, and message takes its JSON body
        // holding the tax number.
        Host.setValue(form, "type", SxedQueryRequest.class.getName());
        Host.setValue(form, "message", "{\"nsrsbh\":\"" + taxNo + "\"}");
        // Clicks baritemap on the toolbarap toolbar; lastShown then gives what the form displayed
        // in response.
        Host.itemClick(form, "toolbarap", "baritemap");
        System.out.println("lqpt test form shows: " + form.lastShown());

        // Stopped last, after every task and the form above have run against it.
        server.stop();
    }

    /**
     * Each call saves a new invsm_param_configuration row with config_type, config_key and
     * config_value.
     */
    private static void setting(String type, String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        row.set("config_type", type);
        row.set("config_key", key);
        row.set("config_value", value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}

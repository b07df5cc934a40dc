/*
 * Drives a remote service from a test form in two modes, chosen by which toolbar item is clicked.
 * One mode builds a request object by reflection from a class name and JSON text typed on the
 * form, passes it to a service's send method and shows the reply as JSON. The other mode reads
 * credentials and base URLs from the form, runs a fixed sequence of collect calls and then deduct
 * calls, and writes a running log into the "result" field. Every batch call goes through send,
 * which encrypts the body, posts it, decrypts the Data part of the reply and returns it parsed, or
 * returns null on any error. Follow-up calls read a value from an earlier reply and are skipped
 * when that reply is null.
 */
package kd.imc.bdm.formplugin.lqpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.lqpt.utils.SM4Util;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.StringEntity;

public class LqptTestPlugin extends AbstractFormPlugin {
    /**
     * Filled from the form at the start of each batch run. Every step puts it in its body, often
     * under a second key as well.
     */
    private String nsrsbh;
    private String leqiid;
    /**
     * Key that send uses both to encrypt each request body and to decrypt the Data field of each
     * reply.
     */
    private String leqisecret;
    /**
     * Base URLs for the two groups. send appends the call code directly, so any separator must
     * already end the URL. An empty value skips the whole group.
     */
    private String collect_url;
    private String deduct_url;
    private String sim_url;
    /**
     * Log shared by every step. batchRun replaces it at the start of each run.
     */
    private StringBuilder sysOut = new StringBuilder();


    @Override
    public void registerListener(EventObject e) {
        // Only items in the "toolbarap" toolbar reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // "baritemap" sends one request by reflection. Any other item in that toolbar starts the
        // batch run.
        if ("baritemap".equals(evt.getItemKey())) {
            String className = (String) this.getModel().getValue("type");
            String message = (String) this.getModel().getValue("message");
            // An empty form value falls back to the page cache, and a non-empty one is cached.
            // Clicking again with empty fields repeats the last request. If both the field and the
            // cache are empty, className is null and Class.forName throws, which ends up in the
            // catch below.
            if (StringUtils.isEmpty(className)) {
                className = this.getPageCache().get("type");
            } else {
                this.getPageCache().put("type", className);
            }
            if (StringUtils.isEmpty(message)) {
                message = this.getPageCache().get("message");
            } else {
                this.getPageCache().put("message", message);
            }
            try {
                // The request base type and the service are looked up by name at run time, not
                // referenced at compile time.
                Class<?> requestBaseClass = Class.forName("kd.imc.bdm.lqpt.model.request.LqptRequest");
                // Passing false loads the class without running its static initializer, so the
                // subtype check below runs before any of its code.
                Class<?> requestClass = Class.forName(className, false, LqptTestPlugin.class.getClassLoader());
                if (!requestBaseClass.isAssignableFrom(requestClass)) {
                    throw new IllegalArgumentException("type must be a subclass of " + requestBaseClass.getName());
                }
                // The text is parsed into a JSONObject and then mapped onto the concrete class, so
                // JSON keys must match that class's properties.
                Object request = JSONObject.toJavaObject(JSONObject.parseObject(message), requestClass);
                Class<?> serviceClass = Class.forName("kd.imc.bdm.lqpt.service.LqptService");
                // The lookup uses the base type as the parameter type, so the service must declare
                // a public send taking exactly that type.
                Method method = serviceClass.getMethod("send", requestBaseClass);
                // Needs an accessible no-argument constructor. A new service object is made on
                // every click.
                Object service = serviceClass.newInstance();
                this.getView().showMessage(JSON.toJSONString(method.invoke(service, request)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            batchRun();
        }
    }


    private void batchRun() {
        // Resets the log and clears the field so the output of an earlier run does not mix with
        // this one.
        sysOut = new StringBuilder();
        getModel().setValue("result", "");
        //获取填写的授权信息
        nsrsbh = (String) this.getModel().getValue("nsrsbh");
        leqiid = (String) this.getModel().getValue("leqiid");
        leqisecret = (String) this.getModel().getValue("leqisecret");
        collect_url = (String) this.getModel().getValue("collect_url");
        deduct_url = (String) this.getModel().getValue("deduct_url");
        sim_url = (String) this.getModel().getValue("sim_url");
        //执行测试代码
        if (StringUtils.isNotEmpty(collect_url)) {
            //归集相关测试
            testCollectAbility();
        }
        if (StringUtils.isNotEmpty(deduct_url)) {
            //抵扣相关测试
            testDeductAbility();
        }
        // The field is written only once, after all steps finish. send catches its own errors, so
        // each step runs even after an earlier one fails.
        getModel().setValue("result", sysOut.toString());
    }

    /**
     * Each upload or apply step returns its parsed reply, and the query that follows reads "pclsh"
     * from it. A null reply skips only that query; the later steps still run.
     */
    private void testDeductAbility() {
        //查询当前收款所属期与当期税款所属期统计状态
        getTaxPeriod();
        //批量上传抵扣发票
        JSONObject budi = batchUploadDeductInvoice();
        //查询发票抵扣勾选处理结果
        batchUploadDeductInvoiceResult(budi);
        //批量上传海关缴款书抵扣勾选
        JSONObject hgResult = batchUploadDeductHg();
        //查询海关缴款书抵扣勾选处理结果
        queryDeductHgResult(hgResult);
        //申请查询抵扣统计
        JSONObject applyResult = applyDeductStatistics();
        //查询抵扣统计处理结果
        queryDeductStatisticsResult(applyResult);
        //申请确认抵扣统计
        JSONObject confirmResult = applyConfirmDeductStatistics();
        //查询确认抵扣统计处理结果
        queryConfirmDeductStatisticsResult(confirmResult);
        //获取当前税款所属期发票抵扣勾选处理结果
        getCurrentPeriodInvoiceDeductResult();
        //获取当前税款所属期海关缴款书抵扣勾选处理结果
        getCurrentPeriodHgDeductResult();
        //批量上传增值税代扣代缴完税凭证抵扣勾选
        JSONObject dkdjResult = batchUploadDeductDkdj();
        //查询增值税代扣代缴完税凭证抵扣勾选处理结果
        queryDeductDkdjResult(dkdjResult);
        //获取当前税款所属期代扣代缴完税凭证抵扣勾选处理结果
        getCurrentPeriodDkdjDeductResult();
        //申请未勾选数据初始化清单下载
        JSONObject finalResult = applyUncheckedListDownload();
        //未勾选数据初始化清单下载申请反馈
        uncheckedListDownloadFeedback(finalResult);
    }

    /**
     * Reads the batch number from the reply of applyUncheckedListDownload.
     */
    private void uncheckedListDownloadFeedback(JSONObject finalResult) {
        if (finalResult != null) {
            JSONObject body = new JSONObject();
            body.put("nsrsbh", nsrsbh);
            body.put("pclsh", finalResult.getString("pclsh"));
            send("WGXSJCSHQDXZSQFKDKGX", "未勾选数据初始化清单下载申请反馈", body, deduct_url);
        }
    }

    /**
     * The form's nsrsbh is sent as both nsrsbh and gfsbh.
     */
    private JSONObject applyUncheckedListDownload() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("gfsbh", nsrsbh);
        body.put("ywlx", "01");
        body.put("pzzl", "01");
        return send("WGXSJCSHQDXZSQDKGX", "未勾选数据初始化清单下载申请", body, deduct_url);
    }

    /**
     * Needs no earlier reply. It sends nsrsbh under both nsrsbh and kjywrsbh.
     */
    private void getCurrentPeriodDkdjDeductResult() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("kjywrsbh", nsrsbh);
        send("HQDQSKSSQDKDJWSPZDKGXCLJG", "获取当前税款所属期代扣代缴完税凭证抵扣勾选处理结果", body, deduct_url);
    }

    private void queryDeductDkdjResult(JSONObject dkdjResult) {
        if (dkdjResult != null) {
            JSONObject body = new JSONObject();
            body.put("nsrsbh", nsrsbh);
            body.put("pclsh", dkdjResult.getString("pclsh"));
            send("CXZZSDKDJWSPZDKGXCLJG", "查询增值税代扣代缴完税凭证抵扣勾选处理结果", body, deduct_url);
        }
    }

    /**
     * Sends a one-item dkdjmx list with fixed sample values, using nsrsbh as bkjnsrsbh.
     */
    private JSONObject batchUploadDeductDkdj() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("kjywrsbh", nsrsbh);
        body.put("gxlxDm", "01");
        JSONArray dkdjmx = new JSONArray();
        JSONObject obj = new JSONObject();
        obj.put("dkdjwspzh", "123");
        obj.put("tfrq", "20230922");
        obj.put("bkjnsrsbh", nsrsbh);
        dkdjmx.add(obj);
        body.put("dkdjmx", dkdjmx);
        return send("PLSCZZSDKDJWSPZDKGX", "批量上传增值税代扣代缴完税凭证抵扣勾选", body, deduct_url);
    }

    private void getCurrentPeriodHgDeductResult() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("gfsbh", nsrsbh);
        send("HQDQSKSSQHGJKSDKGXCLJG", "获取当前税款所属期海关缴款书抵扣勾选处理结果", body, deduct_url);
    }

    private void getCurrentPeriodInvoiceDeductResult() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("gfsbh", nsrsbh);
        send("HQDQSKSSQFPDKGXCLJG", "获取当前税款所属期发票抵扣勾选处理结果", body, deduct_url);
    }

    /**
     * Reads "pclsh" from the reply of applyConfirmDeductStatistics.
     */
    private void queryConfirmDeductStatisticsResult(JSONObject confirmResult) {
        if (confirmResult != null) {
            JSONObject body = new JSONObject();
            body.put("nsrsbh", nsrsbh);
            body.put("pclsh", confirmResult.getString("pclsh"));
            send("CXQRTJCLJG", "查询确认抵扣统计处理结果", body, deduct_url);
        }
    }

    /**
     * Same body as applyDeductStatistics. Only the call code SQQRDKTJ differs.
     */
    private JSONObject applyConfirmDeductStatistics() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("gfsbh", nsrsbh);
        body.put("sqbz", "1");
        return send("SQQRDKTJ", "申请确认抵扣统计", body, deduct_url);
    }

    private void queryDeductStatisticsResult(JSONObject applyResult) {
        if (applyResult != null) {
            JSONObject body = new JSONObject();
            body.put("nsrsbh", nsrsbh);
            body.put("pclsh", applyResult.getString("pclsh"));
            send("CXTJCLJG", "申请抵扣统计查询处理结果", body, deduct_url);
        }
    }

    /**
     * Its reply supplies the "pclsh" that queryDeductStatisticsResult sends.
     */
    private JSONObject applyDeductStatistics() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("gfsbh", nsrsbh);
        body.put("sqbz", "1");
        return send("SQCXDKTJ", "申请抵扣统计", body, deduct_url);
    }

    private void queryDeductHgResult(JSONObject hgResult) {
        if (hgResult != null) {
            JSONObject body = new JSONObject();
            body.put("nsrsbh", nsrsbh);
            body.put("pclsh", hgResult.getString("pclsh"));
            send("CXHGJKSDKGXCLJG", "查询海关缴款书抵扣勾选处理结果", body, deduct_url);
        }
    }

    /**
     * Sends a one-item hgjksmx list holding a fixed sample number and date, with gxlxDm "01".
     */
    private JSONObject batchUploadDeductHg() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("gfsbh", nsrsbh);
        body.put("gxlxDm", "01");
        JSONArray hgjksmx = new JSONArray();
        JSONObject obj = new JSONObject();
        obj.put("jkshm", "020220231000137685-L01");
        obj.put("tfrq", "20230703");
        hgjksmx.add(obj);
        body.put("hgjksmx", hgjksmx);
        return send("PLHGJKSDKGX", "批量上传海关缴款书抵扣勾选", body, deduct_url);
    }

    /**
     * Reads "pclsh" from the reply of batchUploadDeductInvoice.
     */
    private void batchUploadDeductInvoiceResult(JSONObject budi) {
        if (budi != null) {
            JSONObject body = new JSONObject();
            body.put("nsrsbh", nsrsbh);
            body.put("pclsh", budi.getString("pclsh"));
            send("CXFPDKGXCLJG", "查询发票抵扣勾选处理结果", body, deduct_url);
        }
    }

    /**
     * The invoice code, number and date here match those in queryStatusInvoice, so both groups
     * refer to the same sample invoice.
     */
    private JSONObject batchUploadDeductInvoice() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("gfsbh", nsrsbh);
        body.put("gxlxDm", "01");
        JSONArray fpmx = new JSONArray();
        JSONObject obj = new JSONObject();
        obj.put("kprq", "20230914");
        obj.put("fpdm", "4403231130");
        obj.put("fphm", "03847350");
        obj.put("fplx", "01");
        fpmx.add(obj);
        body.put("fpmx", fpmx);
        return send("PLFPDKGX", "批量上传抵扣发票", body, deduct_url);
    }

    /**
     * First deduct step. Its reply is logged but not used by any later step.
     */
    private void getTaxPeriod() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("gfsbh", nsrsbh);
        send("HQDQSKSSQYDQSKSSQTJZT", "获取当前收款所属期与当期税款所属期统计状态", body, deduct_url);
    }

    /**
     * Three apply and feedback pairs plus two more apply and feedback pairs link replies to
     * follow-up calls. The invoice and xml feedbacks read "lsh", while the three certificate
     * feedbacks read "pclsh". The incremental queries and both export-to-domestic queries stand
     * alone.
     */
    private void testCollectAbility() {
        //批量下载发票申请
        JSONObject bdia = batchDownloadInvoiceApply();
        //批量下载发票申请反馈
        batchDownloadInvoiceFeedback(bdia);
        //查询增量下载发票信息
        queryIncrementInvoice();
        //查询发票风险信息
        queryRiskInvoice();
        //发票用途信息查询
        queryStatusInvoice();
        //取得批量数字化电子发票(xml)文件申请下载
        JSONObject bdxa = batchDownloadXmlApply();
        //取得批量数字化电子发票文件申请结果反馈
        batchDownloadXmlFeedback(bdxa);
        //批量出口转内销发票信息查询
        batchCkznxQuery();
        //批量出口转内销海关缴款书查询
        batchCkznxHgQuery();
        //批量下载增值税代扣代缴完税凭证申请
        JSONObject bvda = batchVatDkdjWsDownloadApply();
        //批量增值税代扣代缴完税凭证下载申请反馈
        batchVatDkdjWsDownloadFeedback(bvda);
        //查询增量下载增值税代扣代缴完税凭证信息
        queryIncrementVatDkdj();
        //批量下载消费税代扣代缴完税凭证申请
        JSONObject bxda = batchXfsDkdjDownloadApply();
        //批量消费税代扣代缴完税凭证下载申请反馈
        batchXfsDkdjDownloadFeedback(bxda);
        //查询增量下载消费税代扣代缴完税凭证信息
        queryIncrementXfsDkdj();
        //批量下载海关缴款书申请
        JSONObject bhda = batchHgDownloadApply();
        //批量海关缴款书下载申请反馈
        batchHgDownloadFeedback(bhda);
        //查询增量下载海关缴款书信息
        queryIncrementHg();
    }

    /**
     * Stand-alone query with one fixed gjrq value and no batch number.
     */
    private void queryIncrementHg() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("gjrq", "20230920");
        send("CXZLXZHGJKSXX", "查询增量下载海关缴款书信息", body, collect_url);
    }


    /**
     * Like the other download feedbacks, it always asks for packageno "1".
     */
    private void batchHgDownloadFeedback(JSONObject bhda) {
        if (bhda != null) {
            JSONObject body = new JSONObject();
            body.put("nsrsbh", nsrsbh);
            body.put("pclsh", bhda.getString("pclsh"));
            body.put("packageno", "1");
            send("PLHGJKSXZSQFK", "批量海关缴款书下载申请反馈", body, collect_url);
        }
    }

    /**
     * The fixed tfrqq to tfrqz range covers one month. Its reply supplies the "pclsh" for
     * batchHgDownloadFeedback.
     */
    private JSONObject batchHgDownloadApply() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("tfrqq", "20230101");
        body.put("tfrqz", "20230131");
        return send("PLHGJKSXZSQ", "批量海关缴款书下载申请", body, collect_url);
    }

    /**
     * Carries nsrsbh three times: as nsrsbh, as the owner of gjrq and as bkjnsrsbh.
     */
    private void queryIncrementXfsDkdj() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("gjrq", "20230920");
        body.put("bkjnsrsbh", nsrsbh);
        send("CXZLXZXFSDKDJWSPZXX", "查询增量下载消费税代扣代缴完税凭证信息", body, collect_url);
    }


    private void batchXfsDkdjDownloadFeedback(JSONObject result) {
        if (result != null) {
            JSONObject body = new JSONObject();
            body.put("nsrsbh", nsrsbh);
            body.put("pclsh", result.getString("pclsh"));
            body.put("packageno", "1");
            send("PLXFSDKDJWSPZXZSQFK", "批量消费税代扣代缴完税凭证下载申请反馈", body, collect_url);
        }
    }

    /**
     * Its reply feeds batchXfsDkdjDownloadFeedback.
     */
    private JSONObject batchXfsDkdjDownloadApply() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("tfrqq", "20230101");
        body.put("tfrqz", "20230131");
        body.put("bkjnsrsbh", nsrsbh);
        return send("PLXFSDKDJWSPZXZSQ", "批量消费税代扣代缴完税凭证下载申请", body, collect_url);
    }


    /**
     * This incremental query alone also sets packageno.
     */
    private void queryIncrementVatDkdj() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("gjrq", "20230920");
        body.put("kjywrsbh", nsrsbh);
        body.put("packageno", "1");
        send("CXZLXZZZSDKDJWSPZXX", "查询增量下载增值税代扣代缴完税凭证信息", body, collect_url);
    }

    private void batchVatDkdjWsDownloadFeedback(JSONObject result) {
        if (result != null) {
            JSONObject body = new JSONObject();
            body.put("nsrsbh", nsrsbh);
            body.put("pclsh", result.getString("pclsh"));
            body.put("packageno", "1");
            send("PLZZSDKDJWSPZXZSQFK", "批量增值税代扣代缴完税凭证下载申请反馈", body, collect_url);
        }
    }

    /**
     * This body has kjywrsbh but no nsrsbh key, unlike the other collect requests.
     */
    private JSONObject batchVatDkdjWsDownloadApply() {
        JSONObject body = new JSONObject();
        body.put("kjywrsbh", nsrsbh);
        body.put("tfrqq", "20230101");
        body.put("tfrqz", "20230131");
        return send("PLZZSDKDJWSPZXZSQ", "批量增值税代扣代缴完税凭证下载申请", body, collect_url);
    }

    /**
     * Uses sjgjrqq and sjgjrqz as the range keys, not the tfrq or kprq keys used elsewhere.
     */
    private void batchCkznxHgQuery() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("sjgjrqq", "20230101");
        body.put("sjgjrqz", "20230131");
        send("PLCKZNXHGJKSXXCX", "批量出口转内销海关缴款书信息查询", body, collect_url);
    }


    /**
     * Same range as batchCkznxHgQuery plus fplx "01".
     */
    private void batchCkznxQuery() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("sjgjrqq", "20230101");
        body.put("sjgjrqz", "20230131");
        body.put("fplx", "01");
        send("PLCKZNXFPXXCX", "批量出口转内销发票信息查询", body, collect_url);
    }

    /**
     * Reads "lsh", not "pclsh", from the reply of batchDownloadXmlApply.
     */
    private void batchDownloadXmlFeedback(JSONObject bdxa) {
        if (bdxa != null) {
            String lsh = bdxa.getString("lsh");
            JSONObject body = new JSONObject();
            body.put("nsrsbh", nsrsbh);
            body.put("lsh", lsh);
            body.put("packageno", "1");
            //取得批量数字化电子发票文件申请结果反馈
            send("FPWJSQJGFK", "取得批量数字化电子发票文件申请结果反馈", body, collect_url);
        }
    }

    /**
     * Names one invoice by fphm and kprq, and sends nsrsbh again as sqrsbh.
     */
    private JSONObject batchDownloadXmlApply() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("fphm", "23352000000018262983");
        body.put("kprq", "20230907");
        body.put("sqrsbh", nsrsbh);
        return send("FPWJSQXZ", "取得批量数字化电子发票(xml)文件申请下载", body, collect_url);
    }

    private void queryStatusInvoice() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("fplx", "01");
        body.put("fpdm", "4403231130");
        body.put("fphm", "03847350");
        body.put("kprq", "20230914");
        send("FPZTXXCX", "发票用途信息查询", body, collect_url);
    }


    /**
     * pagesize is sent as the string "50", not as a number.
     */
    private void queryRiskInvoice() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("fplx", "01");
        body.put("qsrq", "20230101");
        body.put("zzrq", "20230131");
        body.put("pagesize", "50");
        send("FPTSTXXXCX", "发票风险信息查询", body, collect_url);
    }

    /**
     * gjrq is a single date and kprqz only the end of an invoice date range, with no start date.
     */
    private void queryIncrementInvoice() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("gjrq", "20230920");
        body.put("kprqz", "20230131");
        body.put("fplx", "01");
        body.put("sjlx", "1");
        body.put("packageno", "1");
        send("CXZLXZFPXX", "查询增量下载发票信息", body, collect_url);
    }

    /**
     * Reads "lsh" from the reply of batchDownloadInvoiceApply, the first collect step.
     */
    private void batchDownloadInvoiceFeedback(JSONObject result) {
        if (result != null) {
            String lsh = result.getString("lsh");
            JSONObject body = new JSONObject();
            body.put("nsrsbh", nsrsbh);
            body.put("packageno", "1");
            body.put("lsh", lsh);
            send("PLFPXZSQFK", "批量发票下载申请反馈", body, collect_url);
        }
    }

    /**
     * Its reply is the source of "lsh" for batchDownloadInvoiceFeedback.
     */
    private JSONObject batchDownloadInvoiceApply() {
        JSONObject body = new JSONObject();
        body.put("nsrsbh", nsrsbh);
        body.put("kprqq", "20230101");
        body.put("kprqz", "20230131");
        body.put("fplx", "01");
        body.put("sjlx", "1");
        return send("PLFPXZSQ", "批量发票下载申请", body, collect_url);
    }

    /**
     * Logs the call name and code, encrypts the JSON text, posts it to url + type with the id in
     * two headers, then decrypts the reply's body.Response.Data and parses it. Any failure is
     * logged and returns null, which is how callers skip their follow-up steps.
     */
    private JSONObject send(String type, String typeName, JSON body, String url) {
        sysOut.append("开始测试...").append(" 接口名称：").append(typeName).append(",接口编码：").append(type).append("\n");
        try {
            // A missing secret or an encryption error throws and is caught by the outer handler,
            // so no request is sent.
            String content = SM4Util.encryptEcb(leqisecret, body.toJSONString());
            StringEntity httpEntity = new StringEntity(content, "UTF-8");
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "text/plain; charset=utf-8");
            // The same leqiid value goes in both jrdwptbh and sydwptbh.
            headers.put("jrdwptbh", leqiid);
            headers.put("sydwptbh", leqiid);
            // The call code is joined to the base as is. For a collect_url ending in a slash and
            // type PLFPXZSQ, the request goes to that base followed by PLFPXZSQ.
            String reqUrl = url + type;
            // Logs only the base URL, not reqUrl.
            sysOut.append("请求乐企接口地址：").append(url).append("\n");
            sysOut.append("请求乐企接口原始参数：").append(body.toString()).append("\n");
            sysOut.append("请求乐企接口加密参数：").append(content).append("\n");
            String result = HttpUtil.doPost(reqUrl, null, headers, httpEntity, 15000, 15000);
            sysOut.append("乐企接口响应原始结果 :").append(result).append("\n");
            try {
                // The reply must be JSON with body, then Response, then a Data string. A missing
                // level makes a later lookup throw, and the inner handler logs it. The "结束测试" line
                // appears only when decryption and parsing succeed.
                JSONObject resultJson = JSONObject.parseObject(result);
                //解析返回参数
                JSONObject responseBody = resultJson.getJSONObject("body");
                JSONObject Response = responseBody.getJSONObject("Response");
                String Data = Response.getString("Data");
                //解密
                String decodeResult = SM4Util.decryptEcb(leqisecret, Data);
                sysOut.append("乐企接口响应解密结果 :").append(decodeResult).append("\n");
                sysOut.append("结束测试...").append("\n");
                return JSONObject.parseObject(decodeResult);
            } catch (Exception e) {
                // getMessage may be null, for example for a missing JSON level, and StringBuilder
                // then appends the text "null".
                sysOut.append("出错：").append(e.getMessage()).append("\n");
                return null;
            }
        } catch (Exception e) {
            sysOut.append("出错：").append(e.getMessage()).append("\n");
            return null;
        }
    }
}

/*
 * Scheduled job that refreshes stored data for every enterprise whose issue channel equals the
 * NATURAL_SYSTEM_AUTH code. execute loads those tax numbers once through getAllTaxNo and skips
 * blank ones. For each remaining number it calls, in order, base and risk info sync, credit-amount
 * (sxed) sync, and tax-rate plus goods-code sync. Each service call sits in its own try/catch that
 * only logs, so a failure in one step or for one tax number never stops the others. The credit
 * download is throttled by a cache key built from the tax number and the current date.
 */
package kd.imc.bdm.lqpt.schedule;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.EnterpriseConstant;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.service.SpbmAndSlvService;
import kd.imc.bdm.lqpt.service.SxedService;
import kd.imc.bdm.lqpt.service.TaxpayerService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @desc: 定时更新纳税人风险,基本信息
 *
 */
public class TaxpayerQueryTask extends AbstractTask {

    /**
     * The logger is created for AbstractTask.class, so this job's entries are logged under that
     * category rather than under this class.
     */
    private static final Log logger = LogFactory.getLog(AbstractTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("纳税人风险/基本信息查询保存定时任务开始...");
        DynamicObjectCollection epInfoList = getAllTaxNo();
        // CollectionUtils.isEmpty is true for both null and an empty result, and either case ends
        // the run after one log line.
        if (CollectionUtils.isEmpty(epInfoList)) {
            logger.info("纳税人风险/基本信息查询保存，未找到税号");
            return;
        }
        for (DynamicObject epInfo : epInfoList) {
            String taxNo = epInfo.getString("number");
            // A record with a null or blank number is skipped without any sync call or log entry.
            if (StringUtils.isBlank(taxNo)) {
                continue;
            }
            logger.info("同步基本信息{}开始", taxNo);
            // 同步基本信息
            queryBaseInfo(taxNo);
            // 同步授信额度
            downLoadSxed(taxNo);
            //同步可用税率和商品分类编码
            querySpbmAndSlv(taxNo);
            logger.info("同步基本信息{}结束", taxNo);
        }

    }

    /**
     * @desc:查询基本信息和风险信息
     */
    private void queryBaseInfo(String taxNo) {
        // One service instance serves both calls. A failure in base info is logged and risk info
        // is still attempted.
        TaxpayerService taxpayerService = new TaxpayerService();
        try {
            taxpayerService.queryAndSaveBaseInfo(taxNo);
        } catch (Exception e) {
            logger.error("同步基本信息失败" + taxNo, e);
        }
        try {
            taxpayerService.queryAndSaveRiskInfo(taxNo);
        } catch (Exception e) {
            logger.error("同步风险信息失败" + taxNo, e);
        }
    }

    /**
     * @desc:下载授信额度
     */
    private void downLoadSxed(String taxNo) {
        try {
            SxedService sxedService = new SxedService();
            DynamicObject sxedObject = sxedService.getDynamicObject(taxNo);
            // The key changes whenever the formatted current date changes. For a given tax number,
            // each formatted date therefore gets its own key.
            String sxedKey = "sxed" + taxNo + DateUtils.format(new Date());
            // A download runs when there is no local sxed record, or when today's key is absent
            // from the cache. With a record present and the key cached, the tax number is skipped
            // until the key expires or the date changes.
            boolean needDown = (sxedObject == null || StringUtils.isEmpty(CacheHelper.get(sxedKey)));
            if (needDown) {
                sxedService.downLoadSxedFromLqpt(taxNo);
                sxedService.updateSxedTime(taxNo);
                // The key is written only after the download and the time update both finish
                // without throwing, so a failed attempt is retried on the next run. The lifetime
                // 24*60*60 equals 86400, which the inline note reads as one day.
                CacheHelper.put(sxedKey, "1", 24 * 60 * 60);//缓存1天
            }
        } catch (Exception e) {
            logger.error("同步授信额度失败" + taxNo, e);
        }
    }

    /**
     * @desc: 查询同步可用税率和商品分类编码
     */
    private void querySpbmAndSlv(String taxNo) {
        // The rate query and the goods-code query each have their own try/catch, so a failure in
        // one does not prevent the other.
        SpbmAndSlvService spbmAndSlvService = new SpbmAndSlvService();
        try {
            spbmAndSlvService.queryLvFromLq(taxNo);
        } catch (Exception e) {
            logger.error("同步可用税率失败" + taxNo, e);
        }
        try {
            spbmAndSlvService.querySpbmFromLq(taxNo);
        } catch (Exception e) {
            logger.error("同步商品分类编码失败" + taxNo, e);
        }
    }

    /**
     * @desc:获取所有的税号
     */
    private DynamicObjectCollection getAllTaxNo() {
        String entityName = "bdm_enterprise_baseinfo";
        QFilter qFilter = new QFilter("issuechannel","=",EnterpriseConstant.IssueChannelEnum.NATURAL_SYSTEM_AUTH.getCode());
        // Only the number field is selected, and execute reads nothing else from these rows.
        return QueryServiceHelper.query(entityName, "number", qFilter.toArray());
    }

}

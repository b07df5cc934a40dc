/*
 * Keeps a per-tax-number, per-month credit quota record in bdm_lqpt_sxed in step with a remote
 * platform reached through LqptService, and reserves quota for invoices through rows in
 * bdm_lqpt_sxed_log. A caller reserves with subtract, which tops up the local record when the free
 * amount runs short, then settles with updateSxed, which either drops the reservation or deducts
 * it from yxzwsyed. Reservations are tied to the record's version: the free amount counts only log
 * rows of the current version, and each platform refresh bumps the version and deletes older rows.
 * calculateSqed sizes a request, applySxed sends it, and sendBackSxed returns quota to the
 * platform.
 */
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleCreditQuotaResponseDTO;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.constant.LqptErrorCode;
import kd.imc.bdm.lqpt.model.request.base.SxedDownLoadRequest;
import kd.imc.bdm.lqpt.model.request.base.SxedQueryRequest;
import kd.imc.bdm.lqpt.model.request.base.SxedUpdateRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.SxedDownLoadResponse;
import kd.imc.bdm.lqpt.model.response.base.SxedQueryResponse;
import kd.imc.bdm.lqpt.model.response.base.SxedUpdateResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 发送领取发票用额度
 *
 */
public class SxedService {

    private static Log logger = LogFactory.getLog(SxedService.class);

    /**
     * Main entity, one row per tax number and period sq in yyyyMM form, looked up by
     * getDynamicObject.
     */
    private static String SXED_ENTITY = "bdm_lqpt_sxed";

    /**
     * Reservation log, one row per invoice and version holding invoice_amount; getUnCommitSxed
     * sums these rows to find quota held by invoices still being issued.
     */
    private static String SXED_LOG_ENTITY = "bdm_lqpt_sxed_log";

    /**
     * Reads the current month's record only; with no record both figures are "0", otherwise the
     * available figure comes from yxzwsyed and the total from yxzed.
     */
    public AllEleCreditQuotaResponseDTO querySxed(String taxNo) {
        DynamicObject sxedObject = getDynamicObject(taxNo);
        AllEleCreditQuotaResponseDTO dto = new AllEleCreditQuotaResponseDTO();
        if (sxedObject == null) {
            dto.setAvailableVolume("0");
            dto.setTotalVolume("0");
        } else {
            dto.setAvailableVolume(sxedObject.getBigDecimal("yxzwsyed").toString());
            dto.setTotalVolume(sxedObject.getBigDecimal("yxzed").toString());
        }
        return dto;
    }

    /**
     * Refreshes from the platform with no minimum request; when the current month has no record, a
     * new one is built inside the locked call.
     */
    public boolean downLoadSxedFromLqpt(String taxNo) {

        DynamicObject sxedObject = getDynamicObject(taxNo);

        return downLoadSxedFromLqpt(taxNo, sxedObject, null);
    }

    /**
     * 从底层平台获取信息
     * @param taxNo
     * @param sxedObject
     * @param minSqed
     * @return
     */
    private boolean downLoadSxedFromLqpt(String taxNo, DynamicObject sxedObject, BigDecimal minSqed) {
        // The lock is keyed by tax number, so only one refresh per tax number runs at a time; a
        // caller that cannot take it at once gets false and nothing is read or written.
        try (DLock lock = DLock.create("lqpt_sxed" + taxNo, "获取授信额度锁")) {

            if (!lock.tryLock()) {
                return false;
            }
            try {
                if (sxedObject == null) {
                    // A new record is built here but saved only below, after the platform values
                    // are filled in; its version starts at the creation time in milliseconds.
                    sxedObject = newDynamicObject(taxNo);
                }
                LqptService service = new LqptService();
                SxedQueryRequest queryRequest = new SxedQueryRequest();
                queryRequest.setNsrsbh(taxNo);
                LqptResponse queryResponse = service.send(queryRequest);
                SxedQueryResponse sxedQueryResponse = null;
                if (queryResponse.success()) {
                    long oldVersion = sxedObject.getLong("version");
                    sxedQueryResponse = (SxedQueryResponse) queryResponse.getData();
                    // Platform values overwrite the local ones before applySxed, so any top-up is
                    // computed from the platform's current figures.
                    sxedObject.set("ztsxbz", sxedQueryResponse.getZtsxbz());
                    sxedObject.set("bysxed", sxedQueryResponse.getBysxed());
                    sxedObject.set("kysyed", sxedQueryResponse.getKysyed());
                    sxedObject.set("yxzed", sxedQueryResponse.getYxzed());
                    sxedObject.set("yxzwsyed", sxedQueryResponse.getYxzwsyed());
                    // applySxed may request more quota and adjust kysyed, yxzed and yxzwsyed in
                    // memory; its result is not checked and the record is saved either way.
                    applySxed(taxNo, sxedObject, minSqed);

                    // sq comes from the response, and getDynamicObject later matches it against
                    // the current yyyyMM.
                    sxedObject.set("sq", sxedQueryResponse.getSq());
                    sxedObject.set("update_time", new Date());

                    // Bumping the version makes reservations taken against the old figures stop
                    // counting in getUnCommitSxed.
                    sxedObject.set("version", oldVersion + 1L);
                    SaveServiceHelper.save(new DynamicObject[]{sxedObject});

                    // Reservations of the old version and earlier are removed; a later updateSxed
                    // for such an invoice finds no row of the current version and deducts nothing.
                    QFilter filter1 = new QFilter("nsrsbh", "=", taxNo);
                    QFilter filter2 = new QFilter("version", "<=", oldVersion);
                    DeleteServiceHelper.delete(SXED_LOG_ENTITY, new QFilter[]{filter1, filter2});
                } else {
                    // A failed query raises the platform's error code and description; the lock is
                    // still released by the finally block.
                    throw new KDBizException(new ErrorCode(queryResponse.getErrcode(), queryResponse.getDescription()));
                }

                return true;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 根据税号更新授信额度有效期
     *
     * @param taxNo
     * @return
     */
    public boolean updateSxedTime(String taxNo) {
        DynamicObject sxedObject = getDynamicObject(taxNo);
        boolean flag = false;
        if (sxedObject != null) {
            Date syqjz =  sxedObject.getDate("syqjz");
            logger.info("授信额度更新有效期{}", taxNo);
            // Renews only when the stored end date syqjz is already past; a null end date counts
            // as not expired and nothing is sent.
            if (syqjz != null && syqjz.compareTo(new Date()) < 0) {
                SxedUpdateRequest request = new SxedUpdateRequest();
                request.setNsrsbh(taxNo);
                LqptService service = new LqptService();
                LqptResponse queryResponse = service.send(request);
                if (queryResponse.success()) {
                    SxedUpdateResponse sxedResponse = (SxedUpdateResponse) queryResponse.getData();
                    if (sxedResponse != null) {
                        // Dates arrive as strings and are converted through fastjson's
                        // JSONObject.getDate; when syqjq is empty, the stored dates and sq stay
                        // unchanged but update_time is still saved.
                        if (StringUtils.isNotEmpty(sxedResponse.getSyqjq())) {
                            JSONObject dateJson = new JSONObject();
                            dateJson.put("syqjq", sxedResponse.getSyqjq());
                            dateJson.put("syqjz", sxedResponse.getSyqjz());
                            sxedObject.set("syqjq", dateJson.getDate("syqjq"));
                            sxedObject.set("syqjz", dateJson.getDate("syqjz"));
                            sxedObject.set("sq", sxedResponse.getSxedsq());
                        }
                    }
                    sxedObject.set("update_time", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{sxedObject});
                }
                // flag becomes true once the request has been sent, whether or not the platform
                // reported success.
                flag = true;
            } else {
                logger.info("授信额度未失效，不需要更新有效期{}", taxNo);
            }
        } else {
            logger.info("授信额度信息不存在，不需要更新有效期{}", taxNo);
        }
        return flag;

    }


    /**
     * With no record for the current month, this takes the locked platform refresh; otherwise it
     * requests quota from the stored figures, without the lock or a version bump, and saves only
     * when a download happened. Returns false when nothing was downloaded, including when
     * calculateSqed finds no need.
     */
    public boolean downLoadSxed(String taxNo, BigDecimal minSqed) {
        DynamicObject sxedObject = getDynamicObject(taxNo);
        if (sxedObject == null) {
            return downLoadSxedFromLqpt(taxNo, sxedObject, minSqed);
        } else {
            if (applySxed(taxNo, sxedObject, minSqed)) {
                SaveServiceHelper.save(new DynamicObject[]{sxedObject});
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Returns sqed to the platform with request type "1", undoing applySxed: the amount leaves
     * yxzed and yxzwsyed and goes back to kysyed. Example: yxzed 1000, yxzwsyed 600 and kysyed 200
     * with sqed 100 become 900, 500 and 300. On a failed response nothing is changed or saved.
     */
    public void sendBackSxed(String taxNo, BigDecimal sqed) {
        DynamicObject sxedObject = getDynamicObject(taxNo);
        if (sxedObject == null) {
            throw new KDException(LqptErrorCode.SXED_EMPTY);
        }
        LqptService service = new LqptService();
        SxedDownLoadRequest request = new SxedDownLoadRequest();
        request.setNsrsbh(taxNo);
        request.setSqed(sqed);
        request.setSqlx("1");
        LqptResponse response = service.send(request);
        if (response.success()) {
            SxedDownLoadResponse sxedResponse = (SxedDownLoadResponse) response.getData();
            if (sxedResponse != null && StringUtils.isNotEmpty(sxedResponse.getSyqjq())) {

                JSONObject dateJson = new JSONObject();
                dateJson.put("syqjq", sxedResponse.getSyqjq());
                dateJson.put("syqjz", sxedResponse.getSyqjz());
                sxedObject.set("syqjq", dateJson.getDate("syqjq"));
                sxedObject.set("syqjz", dateJson.getDate("syqjz"));

            }

            BigDecimal yxzwsyed = sxedObject.getBigDecimal("yxzwsyed");
            BigDecimal kysyed = sxedObject.getBigDecimal("kysyed");

            BigDecimal yxzed = sxedObject.getBigDecimal("yxzed");

            sxedObject.set("yxzed", yxzed.subtract(sqed));
            sxedObject.set("yxzwsyed", yxzwsyed.subtract(sqed));
            sxedObject.set("kysyed", kysyed.add(sqed));

            SaveServiceHelper.save(new DynamicObject[]{sxedObject});

        }
    }

    /**
     * 扣减授信额度
     * @param taxNo
     * @param invoiceNo
     * @param invoiceAmount
     * @return
     */
    public boolean subtract(String taxNo, String invoiceNo, BigDecimal invoiceAmount) {

        // 1.查询授信额度信息
        DynamicObject sxedObject = getDynamicObject(taxNo);

        // These defaults stand when no record exists for the month, and in that case a download is
        // always attempted.
        BigDecimal yxzwsyed = BigDecimal.ZERO;
        BigDecimal unCommitSxed = BigDecimal.ZERO;
        boolean downFlag = false;
        if (sxedObject != null) {
            // Free quota is yxzwsyed minus what running invoices of the same version already hold;
            // a download is triggered when that is at most invoiceAmount, so an exact fit also
            // tops up. Example: yxzwsyed 1000, held 300 and invoice 700 give 700 <= 700.
            yxzwsyed = sxedObject.getBigDecimal("yxzwsyed");
            // 2.同一税号同一版本下正在执行开票流程已占用的额度
            unCommitSxed = getUnCommitSxed(taxNo, sxedObject.getLong("version"));

            // 可用额度不足时需要下载额度
            downFlag = yxzwsyed.subtract(unCommitSxed).compareTo(invoiceAmount) <= 0;

        } else {
            downFlag = true;
        }

        // 3.判断是否申请
        if (downFlag) {
            // invoiceAmount is passed as the minimum request; the result is ignored and the record
            // is read again, so a failed or skipped download leaves the old figures for the check
            // below.
            downLoadSxed(taxNo, invoiceAmount);
            sxedObject = getDynamicObject(taxNo);
            // If the record still does not exist, for example because the refresh could not take
            // its lock, sxedObject stays null and the reservation is refused.
            if (sxedObject != null) {
                yxzwsyed = sxedObject.getBigDecimal("yxzwsyed");
                unCommitSxed = getUnCommitSxed(taxNo, sxedObject.getLong("version"));
            }
        }

        logger.info("授信额度{},已下载未使用{},已占用{}", taxNo, yxzwsyed, unCommitSxed);

        // 4.判断是否满足
        if (sxedObject != null && yxzwsyed.subtract(unCommitSxed).compareTo(invoiceAmount) >= 0) {

            // Accepts when free quota is at least invoiceAmount, so in the example above 700 >=
            // 700 passes even if nothing was downloaded. An existing row for the same invoice and
            // version is overwritten rather than duplicated, so the amount is stored once per
            // invoice.
            QFilter filter1 = new QFilter("invoice_no", "=", invoiceNo);
            QFilter filter2 = new QFilter("version", "=", sxedObject.getLong("version"));
            DynamicObject logObject = BusinessDataServiceHelper.loadSingle(SXED_LOG_ENTITY,
                    new QFilter[]{filter1, filter2});
            if (logObject == null) {
                logObject = BusinessDataServiceHelper.newDynamicObject(SXED_LOG_ENTITY);
            }
            logObject.set("create_time", new Date());
            logObject.set("nsrsbh", taxNo);
            logObject.set("invoice_no", invoiceNo);
            logObject.set("invoice_amount", invoiceAmount);
            logObject.set("version", sxedObject.getLong("version"));
            SaveServiceHelper.save(new DynamicObject[]{logObject});

            return true;
        }

        return false;
    }

    /**
     * 取在开票中未开票额度
     *
     * @param taxNo
     * @param version
     * @return
     */
    public BigDecimal getUnCommitSxed(String taxNo, Long version) {
        QFilter filter2 = new QFilter("version", "=", version);
        QFilter filter1 = new QFilter("nsrsbh", "=", taxNo);
        DataSet dataSet = null;
        try {
            // Sums invoice_amount over log rows of this tax number and version, using groupBy with
            // no keys so all matching rows fold into one total, which is read from the first row.
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    SXED_LOG_ENTITY, "invoice_amount", new QFilter[]{filter1, filter2}, null).groupBy().sum(
                            "invoice_amount").finish();
            ORM orm = ORM.create();
            DynamicObjectCollection dynamicObjects = orm.toPlainDynamicObjectCollection(dataSet);
            if (dynamicObjects == null || dynamicObjects.isEmpty()) {
                return BigDecimal.ZERO;
            } else {
                return dynamicObjects.get(0).getBigDecimal("invoice_amount");
            }
        } catch (Exception e) {
            // Any query failure is logged and treated as zero held.
            logger.info("授信额度查询失败", e);
            return BigDecimal.ZERO;
        } finally {

            // The DataSet is closed in every case, including the early returns.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 根据开票结果更新授信额度
     *
     * @param taxNo          税号
     * @param invoiceNo      开票id
     * @param invoiceSuccess 开票是否成功
     */
    public void updateSxed(String taxNo, String invoiceNo, boolean invoiceSuccess) {
        // A failed invoice only releases its reservation: rows for this invoice_no are deleted
        // under every version, and yxzwsyed is untouched.
        if (!invoiceSuccess) {
            logger.info("授信额度扣减{},开票失败", invoiceNo);
            QFilter filter1 = new QFilter("invoice_no", "=", invoiceNo);
            DeleteServiceHelper.delete(SXED_LOG_ENTITY, new QFilter[]{filter1});
            return;
        }


        // On success, the amount reserved under the current version is deducted from yxzwsyed and
        // its row is removed. Example: yxzwsyed 1000 and a reserved 700 leave 300. With no record,
        // or no row of the current version, nothing changes.
        DynamicObject sxedObject = getDynamicObject(taxNo);
        if (sxedObject != null) {
            QFilter filter1 = new QFilter("invoice_no", "=", invoiceNo);
            QFilter filter2 = new QFilter("version", "=", sxedObject.getLong("version"));
            DynamicObject logObject = QueryServiceHelper.queryOne(SXED_LOG_ENTITY, "id,invoice_amount",
                    new QFilter[]{filter1, filter2});
            if (logObject != null) {
                BigDecimal yxzwsyed = sxedObject.getBigDecimal("yxzwsyed");
                BigDecimal afteryxzwsyed = yxzwsyed.subtract(logObject.getBigDecimal("invoice_amount"));
                sxedObject.set("yxzwsyed", afteryxzwsyed);

                logger.info("授信额度扣减{},扣减前可用剩余额度{}扣减后{}", invoiceNo, yxzwsyed, afteryxzwsyed);

                SaveServiceHelper.save(new DynamicObject[]{sxedObject});
                DeleteServiceHelper.delete(SXED_LOG_ENTITY,
                        new QFilter[]{new QFilter("id", "=", logObject.get("id"))});
            }
        }
    }

    /**
     * Matches the tax number and sq equal to the current month as yyyyMM, so a new month yields
     * null until a refresh saves a record for it. The id is queried first, then the full object is
     * loaded so callers can modify and save it.
     */
    public DynamicObject getDynamicObject(String taxNo) {

        QFilter filter1 = new QFilter("nsrsbh", "=", taxNo);
        String sq = DateUtils.format(new Date(), "yyyyMM");
        QFilter filter2 = new QFilter("sq", "=", sq);

        DynamicObject obj = QueryServiceHelper.queryOne(SXED_ENTITY, "id", new QFilter[]{filter1, filter2});
        DynamicObject sxedObject = null;
        if (obj != null) {
            sxedObject = BusinessDataServiceHelper.loadSingle(obj.get("id"), SXED_ENTITY);
        }
        return sxedObject;
    }

    /**
     * Builds an unsaved record whose starting version is the current time in milliseconds; quota
     * figures and sq are filled in by the caller.
     */
    private DynamicObject newDynamicObject(String taxNo) {

        DynamicObject sxedObject = BusinessDataServiceHelper.newDynamicObject(SXED_ENTITY);

        sxedObject.set("create_time", new Date());
        sxedObject.set("update_time", new Date());

        sxedObject.set("nsrsbh", taxNo);
        sxedObject.set("version", System.currentTimeMillis());

        return sxedObject;
    }

    /**
     * Sends a top-up sized by calculateSqed and, on success, moves the amount from kysyed into
     * yxzed and yxzwsyed on the given object without saving. Example: kysyed 5000, yxzed 1000,
     * yxzwsyed 100 and a request of 4000 become 1000, 5000 and 4100. Returns true only when a
     * request was sent and succeeded.
     */
    private boolean applySxed(String taxNo, DynamicObject sxedObject, BigDecimal minSqed) {
        LqptService service = new LqptService();
        BigDecimal yxzwsyed = sxedObject.getBigDecimal("yxzwsyed");
        BigDecimal kysyed = sxedObject.getBigDecimal("kysyed");
        BigDecimal bysxed = sxedObject.getBigDecimal("bysxed");
        BigDecimal yxzed = sxedObject.getBigDecimal("yxzed");

        BigDecimal sqEd = calculateSqed(yxzwsyed, kysyed, bysxed, yxzed, minSqed);
        logger.info("授信额度-下载额度计算:{},yxzwsyed:{},kysyed:{},bysxed:{},yxzed:{},minSqed:{},sqEd{}",
                taxNo, yxzwsyed, kysyed, bysxed, yxzed, minSqed, sqEd);


        // null means calculateSqed found no need, and zero or less means nothing is left to
        // request; in both cases the platform is not contacted.
        if (sqEd == null) {
            logger.info("授信额度-无需下载授信额度:{}", taxNo);
        } else if (sqEd.compareTo(BigDecimal.ZERO) <= 0) {
            logger.info("授信额度-没有剩余可用额度:{}", taxNo);
        } else {
            logger.info("授信额度-下载授信额度:{}-{}", taxNo, sqEd);

            SxedDownLoadRequest request = new SxedDownLoadRequest();
            request.setNsrsbh(taxNo);
            request.setSqed(sqEd);
            // Request type "0" downloads quota; sendBackSxed uses "1" to return it.
            request.setSqlx("0");

            LqptResponse response = service.send(request);
            if (response.success()) {
                SxedDownLoadResponse sxedResponse = (SxedDownLoadResponse) response.getData();
                if (sxedResponse != null && StringUtils.isNotEmpty(sxedResponse.getSyqjq())) {
                    JSONObject dateJson = new JSONObject();
                    dateJson.put("syqjq", sxedResponse.getSyqjq());
                    dateJson.put("syqjz", sxedResponse.getSyqjz());
                    sxedObject.set("syqjq", dateJson.getDate("syqjq"));
                    sxedObject.set("syqjz", dateJson.getDate("syqjz"));
                }

                kysyed = kysyed.subtract(sqEd);
                yxzed = yxzed.add(sqEd);
                yxzwsyed = yxzwsyed.add(sqEd);

                sxedObject.set("yxzed", yxzed);
                sxedObject.set("kysyed", kysyed);
                sxedObject.set("yxzwsyed", yxzwsyed);

                return true;
            } else {
                logger.info("授信额度-下载授信额度失败:{}", taxNo);
            }
        }
        return false;
    }

    /**
     * 计算申请额度
     *
     * @param yxzwsyed
     * @param kysyed
     * @param bysxed
     * @param yxzed
     * @param minSqed
     * @return
     */
    public BigDecimal calculateSqed(BigDecimal yxzwsyed, BigDecimal kysyed, BigDecimal bysxed, BigDecimal yxzed,
                                    BigDecimal minSqed) {

        // Nothing can be requested once kysyed is zero or below, so zero is returned before any
        // ratio is taken.
        if (kysyed.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }

        // sqed stays null when no rule below applies, meaning no top-up unless minSqed forces one.
        BigDecimal sqed = null;

        // 判断申请金额
        if (yxzed.compareTo(BigDecimal.ZERO) <= 0) {
            // With yxzed at zero or below, 80% of kysyed is requested. Example: kysyed 5000 gives
            // 4000.0.
            sqed = kysyed.multiply(new BigDecimal("0.8"));
        } else if (yxzwsyed.divide(yxzed, 4, BigDecimal.ROUND_HALF_UP).compareTo(new BigDecimal("0.2")) < 0) {
            // 暂定0.2
            // 初始授信额度的5%
            if (kysyed.divide(bysxed, 4, BigDecimal.ROUND_HALF_UP).compareTo(new BigDecimal("0.05")) <= 0) {
                // When kysyed is at most 5% of bysxed, all of it is requested. Example: bysxed
                // 10000, kysyed 400 gives 0.04, so the request is 400.
                sqed = kysyed;

            } else {
                // This branch is reached when yxzwsyed has fallen below 20% of yxzed, compared at
                // four decimals rounded half up, and kysyed is more than 5% of bysxed. Example:
                // yxzwsyed 100 of yxzed 1000 is 0.1, and kysyed 5000 of bysxed 10000 is 0.5, so
                // the request is 4000.0. At 20% or more, sqed stays null.
                sqed = kysyed.multiply(new BigDecimal("0.8"));
            }
        }


        // minSqed only matters when yxzwsyed is below it; the request is then raised to minSqed
        // but never above kysyed. Example: sqed 4000, minSqed 6000 and kysyed 5000 give 5000; with
        // sqed null (yxzwsyed 500 of 1000), minSqed 800 and kysyed 5000 give 800.
        if (minSqed != null && yxzwsyed.compareTo(minSqed) < 0) {
            if (sqed == null) {
                return kysyed.min(minSqed);
            } else {
                return minSqed.max(sqed).min(kysyed);
            }
        } else {
            // Otherwise the rule-based amount is returned unchanged, possibly null.
            return sqed;
        }

    }

}

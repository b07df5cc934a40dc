/*
 * Fetches a taxpayer's base and risk records from the remote platform through LqptService and
 * writes them onto existing enterprise records. It also checks the stored risk record and throws
 * for taxpayers it rejects. queryAndSaveBaseInfo and queryAndSaveRiskInfo each send a request
 * keyed by the tax number; on success they hand the decoded data to a save method, which loads the
 * existing record through getDynamicObject and does nothing if none exists. isRiskTaxPayer reads
 * local records first, calls the remote query only when a record is missing, then reads it again.
 * init runs the base query, then the risk query only if the base query succeeded, then the
 * SxedService download even when either query returned false.
 */
package kd.imc.bdm.lqpt.service;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.lqpt.constant.LqptErrorCode;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.base.TaxpayerBaseRequest;
import kd.imc.bdm.lqpt.model.request.base.TaxpayerRiskRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.TaxpayerBaseResponse;
import kd.imc.bdm.lqpt.model.response.base.TaxpayerRiskResponse;
import kd.imc.bdm.lqpt.utils.CommonUtil;

import org.apache.commons.lang.StringUtils;

public class TaxpayerService {
	
	private static Log LOGGER = LogFactory.getLog(TaxpayerService.class);

	/**
	 * Builds a one-off LqEpConfig instead of using a stored one and sends a base-info query as a
	 * connectivity check; it returns nothing on success and throws KDException carrying the
	 * platform's errcode and description on failure.
	 */
	public void requestTest(String currentTaxNo, Long epInfo, String lqid, String leqisecret) {
		LqEpConfig lqEpConfig  = new LqEpConfig();
		lqEpConfig.setLqSecret(leqisecret);

		// When epInfo is positive and the record exists, its leqiid and leqisecret replace the
		// passed values; if epInfo is positive but no record is found, jrdwptbh stays unset. For
		// example, epInfo 0 gives jrdwptbh = lqid and keeps the passed secret.
		if(epInfo != null && epInfo > 0) {
			QFilter idFilter = new QFilter("id", "=", epInfo);
			DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo","enterpriserole,leqiid,leqisecret",
					new QFilter[] { idFilter });
			if(ep != null){
				lqEpConfig.setJrdwptbh(ep.getString("leqiid"));
				lqEpConfig.setLqSecret(ep.getString("leqisecret"));
			}
		}else{
			lqEpConfig.setJrdwptbh(lqid);
		}
		lqEpConfig.setSydwptbh(lqid);

		// The timeouts are parsed only when non-blank; a non-numeric value makes Integer.parseInt
		// throw NumberFormatException before any request is sent.
		Map<String,String> map  = ImcConfigUtil.getValue("bdm_lqpt");

		lqEpConfig.setBaseUrl(map.get("baseurl"));
		lqEpConfig.setProxy(map.get("proxy"));
		if(!StringUtils.isBlank(map.get("connect_timeout"))){
			lqEpConfig.setConnectTimeout(Integer.parseInt(map.get("connect_timeout")));
		}
		if(!StringUtils.isBlank(map.get("socket_timeout"))){
			lqEpConfig.setSocketTimeout(Integer.parseInt(map.get("socket_timeout")));
		}

		TaxpayerBaseRequest request =  new TaxpayerBaseRequest();
		request.setNsrsbh(currentTaxNo);
		// 获取纳税人信息
		LqptService service = new LqptService();
		LqptResponse response = service.send(request, lqEpConfig, null);
		if (!response.success()) {
			throw new KDException(new ErrorCode(response.getErrcode(), response.getDescription()));
		}
	}

	public void init(String taxNo) {
		boolean result =  queryAndSaveBaseInfo(taxNo);
		if(result){
			result = queryAndSaveRiskInfo(taxNo);
		}
		SxedService service = new SxedService();
		service.downLoadSxed(taxNo, null);
	}

	/**
	 * 调用纳税人风险信息查询
	 * @param taxNo 税号
	 * @return 返回更新是否成功
	 */
	public boolean queryAndSaveRiskInfo(String taxNo) {
		// An empty tax number is rejected before any remote call.
		if(StringUtils.isEmpty(taxNo)) {
			throw new KDBizException(LqptErrorCode.PARAM_EMPTY);
		}
		TaxpayerRiskRequest request =  new TaxpayerRiskRequest();
		request.setNsrsbh(taxNo);
		// 第一步：获取纳税人风险信息
		LqptService service = new LqptService();
		// Unlike requestTest, no config is passed here, so the one-argument send is used.
		LqptResponse response = service.send(request);
		// A false return leaves the stored record untouched.
		if (response.success()) {
			// 更新纳税人高风险属性信息
			TaxpayerRiskResponse trr = (TaxpayerRiskResponse) response.getData();
			LOGGER.info("税号：{} 纳税人风险信息结果：{}", taxNo, trr.toString());
			saveRiskResult(taxNo, trr);
			return true;
		}
		return false;
	}
	
	/**
	 * 调用纳税人基本信息查询
	 * @param taxNo 税号
	 * @return 返回更新是否成功
	 */
	public boolean queryAndSaveBaseInfo(String taxNo) {
		if (StringUtils.isEmpty(taxNo)) {
			throw new KDBizException(LqptErrorCode.PARAM_EMPTY);
		}
		TaxpayerBaseRequest request = new TaxpayerBaseRequest();
		request.setNsrsbh(taxNo);
		// 第一步：获取纳税人信息
		LqptService service = new LqptService();
		LqptResponse response = service.send(request);
		if (response.success()) {
			// 更新纳税人基本信息
			TaxpayerBaseResponse tbr = (TaxpayerBaseResponse) response.getData();
			LOGGER.info("税号：{} 纳税人基本信息结果：{}", taxNo, tbr.toString());
			saveBaseResult(taxNo,  tbr);
			return true;
		}
		return false;
	}
	
	/**
	 * Copies each field declared directly on the response class (superclass fields are not
	 * included) onto the same-named property by calling its getter through reflection. For
	 * example, field nsrztdm is read with getNsrztdm and written as set("nsrztdm", value). A field
	 * with no matching public getter is logged and skipped, and the remaining fields are still
	 * copied.
	 */
	private void saveBaseResult(String taxNo, TaxpayerBaseResponse response) {
		DynamicObject baseObject = getDynamicObject(taxNo, "bdm_enterprise_info");
		// With no local record nothing is saved and no record is created, yet queryAndSaveBaseInfo
		// still returns true.
		if (baseObject == null) {
			return;
		}
		Field[] fields = response.getClass().getDeclaredFields();
		Arrays.stream(fields).forEach(f -> {
			Method m;
			try {
				m = response.getClass().getMethod("get" + CommonUtil.toUpperFirstOne(f.getName()));
				baseObject.set(f.getName(), m.invoke(response));
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				LOGGER.info("保存纳税人基本信息出错", e);
			}
		});
		SaveServiceHelper.save(new DynamicObject[] { baseObject });
	}
	
	private void saveRiskResult(String taxNo, TaxpayerRiskResponse response) {
		DynamicObject riskObject = getDynamicObject(taxNo, "bdm_enterprise_baseinfo");
		if (riskObject == null) {
			return;
		}
		riskObject.set("fxnsrlx", response.getFxnsrlx());
		riskObject.set("nsrxydj", response.getNsrxydj());
		riskObject.set("nsryjjb", response.getNsryjjb());
		riskObject.set("fxnasrbz", response.getFxnasrbz());
		SaveServiceHelper.save(new DynamicObject[] { riskObject });
	}
	
	/**
	 * bdm_enterprise_baseinfo is matched on its own number; every other entity is matched on
	 * epinfo.number, the number of the linked enterprise record.
	 */
	private DynamicObject getDynamicObject(String taxNo, String entity) {
		DynamicObject object;
		if("bdm_enterprise_baseinfo".equals(entity)) {
			object = BusinessDataServiceHelper.loadSingle(entity, new QFilter[] { new QFilter("number", "=", taxNo) });
		}else {
			object = BusinessDataServiceHelper.loadSingle(entity, new QFilter[] { new QFilter("epinfo.number", "=", taxNo) });
		}
		return object;
	}
	
	/**
	 * 判断是否高风险，是则抛出对应高风险类型的异常
	 * @param taxNo 税号
	 */
	public void isRiskTaxPayer(String taxNo) {
		if(StringUtils.isEmpty(taxNo)) {
			throw new KDBizException(LqptErrorCode.PARAM_EMPTY);
		}
		DynamicObject taxPayerRiskObject =  getRiskInfo(taxNo);
		if(taxPayerRiskObject == null){
			//获取不到，则尝试调用纳税人风险信息查询
			boolean isSuccess = queryAndSaveRiskInfo(taxNo);
			if(!isSuccess){
				//调用纳税人风险信息查询失败，抛错不做处理
				throw new KDBizException(LqptErrorCode.RISK_EMPTY);
			}
			// saveRiskResult only updates rows that already exist, so this read can still return
			// null and reach the RISK_EMPTY branch below.
			taxPayerRiskObject = getRiskInfo(taxNo);
		}
		if (taxPayerRiskObject != null) {
			String fxnsrlx = taxPayerRiskObject.getString("fxnsrlx");
			String nsryjjb = taxPayerRiskObject.getString("nsryjjb");
			String fxnasrbz = taxPayerRiskObject.getString("fxnasrbz");
			// The three risk checks run in order and the first match throws. For example, fxnsrlx
			// "01" together with fxnasrbz "Y" raises RISK_TAXPAYER_I only.
			if("01".equals(fxnsrlx)){
				// 高风险
				throw new KDBizException(LqptErrorCode.RISK_TAXPAYER_I);
			}
			if("01".equals(nsryjjb)) {
				throw new KDBizException(LqptErrorCode.RISK_TAXPAYER_REDLEVEL);
			}
			if("Y".equals(fxnasrbz)) {
				throw new KDBizException(LqptErrorCode.RISK_TAXPAYER_Y);
			}

			// The baseinfo row's id links it to bdm_enterprise_info through that entity's epinfo
			// field.
			Object id =  taxPayerRiskObject.get("id");
			DynamicObject taxPayerBaseObject = getBaseInfo(id);
			if(taxPayerBaseObject == null){
				//获取不到，则尝试调用纳税人基本信息查询
				boolean isSuccess = queryAndSaveBaseInfo(taxNo);
				if(!isSuccess){
					//调用纳税人基本信息查询失败，抛错不做处理
					throw new KDBizException(LqptErrorCode.BASE_EMPTY);
				}
				// This second read is still needed because a successful query saves nothing when
				// no bdm_enterprise_info row exists.
				taxPayerBaseObject = getBaseInfo(id);
				if(taxPayerBaseObject == null){
					throw new KDBizException(LqptErrorCode.BASE_EMPTY);
				}
			}
			String nsrztdm = taxPayerBaseObject.getString("nsrztdm");
			// Only the status codes "03" and "09" pass; any other value, including a null status,
			// throws. For example, "05" throws RISK_TAXPAYER_UNNORMAL.
			if(!"03".equals(nsrztdm) && !"09".equals(nsrztdm)){
				//纳税人非正常
				throw new KDBizException(LqptErrorCode.RISK_TAXPAYER_UNNORMAL);
			}
		}else{
			//调用纳税人风险查询后，数据还是获取不到，则查询失败
			throw new KDBizException(LqptErrorCode.RISK_EMPTY);
		}
	}
	
	private DynamicObject getBaseInfo(Object id) {
		// An empty id returns null, so the caller treats it as a missing record.
		if(ObjectUtils.isEmpty(id)) {
			return null;
		}
		return QueryServiceHelper.queryOne("bdm_enterprise_info", "nsrztdm", new QFilter[] {new QFilter("epinfo", "=", id) });
	}
	
	private DynamicObject getRiskInfo(String taxNo) {
		return QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id, fxnsrlx, nsryjjb, fxnasrbz", new QFilter[] {new QFilter("number", "=", taxNo) });
	}
}

/*
 * Sends one request to the platform and turns the reply into an LqptResponse. newInstance
 * validates the request and config, then reads the request class's LqAbilityAnnotation to get the
 * ability id, service id, response class and an optional subclass to build. doBusiness builds the
 * URL, serialises the body through the overridable getRequestContent, SM4-encrypts it with the
 * secret, posts it, decrypts the returned Data, maps returncode to an error code and parses the
 * payload through parseResult. responseStr keeps the latest raw or decrypted text for saveLog, so
 * each instance holds the state of a single call, and saveLog belongs after doBusiness.
 */
package kd.imc.bdm.lqpt.service.ability;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptErrorCode;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.utils.SM4Util;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;

public class LqptAbilityService {

	static Log log = LogFactory.getLog(LqptAbilityService.class);
	private String abilityId;
	private String serviceId;
	/**
	 * Set by doBusiness first to the raw HTTP reply and then, once Data is decrypted, to the
	 * plaintext; it stays null if the post fails.
	 */
	private String responseStr;
	/**
	 * Protected so that subclasses can cast it and change it before it is serialised.
	 */
	protected LqptRequest request;
	private String responseClass;
	private LqEpConfig lqEpConfig;

	public LqptAbilityService(LqptRequest request, LqEpConfig config, String abilityId, String serviceId,
			String responseClass) {
		this.request = request;
		this.abilityId = abilityId;
		this.serviceId = serviceId;
		this.responseClass = responseClass;
		this.lqEpConfig = config;
	}

	/**
	 * The checks run in order and the first failure throws its own error code, so a missing tax
	 * number is reported before any config problem.
	 */
	public static LqptAbilityService newInstance(LqptRequest request, LqEpConfig config) {
		if (StringUtils.isEmpty(request.getNsrsbh())) {
			throw new KDBizException(LqptErrorCode.CONNECT_NSRSBH_EMPTY);
		}
		if(config == null || StringUtils.isBlank(config.getBaseUrl())){
			throw new KDBizException(LqptErrorCode.CONNECT_LQCONFIG_EMPTY);
		}
		if(StringUtils.isBlank(config.getLqSecret())){
			throw new KDBizException(LqptErrorCode.CONNECT_SECRET_EMPTY);
		}
		if(StringUtils.isBlank(config.getJrdwptbh())){
			throw new KDBizException(LqptErrorCode.CONNECT_JRQY_EMPTY);
		}
		if(StringUtils.isBlank(config.getSydwptbh())){
			throw new KDBizException(LqptErrorCode.CONNECT_SYQY_EMPTY);
		}
		if(StringUtils.isBlank(config.getLqSecret())){
			throw new KDBizException(LqptErrorCode.CONNECT_SECRET_EMPTY);
		}
		LqAbilityAnnotation ability = request.getClass().getAnnotation(LqAbilityAnnotation.class);
		if (ability == null) {
			throw new KDBizException(LqptErrorCode.CONNECT_ABILITY_EMPTY);
		}
		String abilityId = ability.ability();
		if (StringUtils.isEmpty(abilityId)) {
			throw new KDBizException(LqptErrorCode.CONNECT_ABILITY_EMPTY);
		}
		String serviceId = ability.service();
		if (StringUtils.isEmpty(serviceId)) {
			throw new KDBizException(LqptErrorCode.CONNECT_SERVICE_EMPTY);
		}

		// A subclass named here must declare a constructor taking (LqptRequest, LqEpConfig,
		// String, String, String). Any ReflectiveOperationException, including a missing class or
		// an exception thrown by that constructor, falls back to the base class.
		String abilityClass = ability.className();
		if (!StringUtils.isEmpty(abilityClass)) {
			try {
				Class<?> cla = Class.forName(abilityClass);
				Constructor<?> cons = cla.getDeclaredConstructor(LqptRequest.class, LqEpConfig.class, String.class,
						String.class, String.class);
				return (LqptAbilityService) cons.newInstance(request, config, abilityId, serviceId, ability.response());
			} catch (ReflectiveOperationException ex) {
				// 指定的能力服务类无法实例化时，使用默认能力服务
			}
		}
		return new LqptAbilityService(request, config, abilityId, serviceId, ability.response());
	}

	/**
	 * A non-null body is sent as given; null means the body is built from the request. Failures
	 * come back as an LqptResponse instead of an exception: timeouts are built with the flag true,
	 * and protocol and other errors with false.
	 */
	public LqptResponse doBusiness(String body) {
		String url = getInterfaceUrl();
		try {
			if (body == null) {
				body = getRequestContent();
			}
			// Starts as success; the Error block or the returncode overwrites it.
			LqptResponse responseObject = new LqptResponse();
			responseObject.setErrcode(LqptErrorCode.SUCCESS.getCode());
			responseObject.setDescription(LqptErrorCode.SUCCESS.getMessage());
			// The same lqSecret is the SM4 ECB key for encrypting the body and for decrypting Data
			// below.
			String content = SM4Util.encryptEcb(lqEpConfig.getLqSecret(), body);

			StringEntity httpEntity = new StringEntity(content, "UTF-8");
			Map<String, String> headers = new HashMap<>(4);
			headers.put("Content-Type", "text/plain; charset=utf-8");
			headers.put("jrdwptbh", lqEpConfig.getJrdwptbh());
			headers.put("sydwptbh", lqEpConfig.getSydwptbh());
			if (!StringUtils.isEmpty(lqEpConfig.getSxcsbz())) {
				headers.put("sxcsbz", lqEpConfig.getSxcsbz());
			}

			String result = HttpUtil.doPost(url, lqEpConfig.getProxy(), headers, httpEntity, lqEpConfig.getConnectTimeout(),
					lqEpConfig.getSocketTimeout());
			// Reached only after the post returns; an exception earlier is answered with a fresh
			// response from the catch blocks instead.
			responseObject.setRequestLq(true);
			responseStr = result;
			JSONObject resultJson = JSONObject.parseObject(result);
			resultJson.getString("httpStatusCode");
			// The reply must be shaped like {"body":{"Response":{"Error":{...}}}} or
			// {"body":{"Response":{"Data":"..."}}}; a missing body or Response causes a
			// NullPointerException, which the generic catch turns into SEND_ERROR.
			JSONObject responseBody = resultJson.getJSONObject("body");
			JSONObject Response = responseBody.getJSONObject("Response");
			JSONObject error = Response.getJSONObject("Error");
			// A non-empty Error wins and Data is not read. For example, Code "X" yields errcode
			// LQ_ERROR_START + "X".
			if (error != null && !error.isEmpty()) {
				responseObject.setErrcode(LqptErrorCode.LQ_ERROR_START + error.getString("Code"));
				responseObject.setDescription(error.getString("Message"));
				return responseObject;
			}

			String Data = Response.getString("Data");

			String afterDecrypt = SM4Util.decryptEcb(lqEpConfig.getLqSecret(), Data);
			responseStr = afterDecrypt;
			JSONObject dataJsonObject = JSONObject.parseObject(afterDecrypt);
			String returncode = dataJsonObject.getString("returncode");
			responseObject.setDescription(dataJsonObject.getString("returnmsg"));
			// Only "00" counts as success; any other code is prefixed with LQ_ERROR_START, and the
			// data is parsed in both cases.
			if ("00".equals(returncode)) {
				responseObject.setErrcode(LqptErrorCode.SUCCESS.getCode());
			} else {
				responseObject.setErrcode(LqptErrorCode.LQ_ERROR_START + returncode);
			}
			responseObject.setData(parseResult(dataJsonObject));
			return responseObject;
		} catch (ConnectTimeoutException e) {
			log.info("连接超时{}", url);
			return new LqptResponse(LqptErrorCode.CONNECT_TIMEOUT, true);
		} catch (SocketTimeoutException e) {
			log.info("处理超时{}", url);
			return new LqptResponse(LqptErrorCode.SOCKET_TIMEOUT, true);
		} catch (ClientProtocolException e) {
			return new LqptResponse(LqptErrorCode.PROTOCOL_ERROR, false);
		} catch (Exception e) {
			log.error("处理错误", e);
			return new LqptResponse(LqptErrorCode.SEND_ERROR, false);
		}
	}

	/**
	 * The default body is the whole request serialised as JSON; subclasses override this to
	 * reshape it.
	 */
	public String getRequestContent() {
		return SerializationUtils.toJsonString(request);
	}

	/**
	 * When the response class's annotation names a dataField, only that member is converted: an
	 * object becomes one instance and an array becomes a List, one instance per element. A missing
	 * or scalar member falls through to converting the whole data object, and an unresolved class
	 * gives null.
	 */
	protected Object parseResult(JSONObject data) {
		log.info("LqAbilitySerivce parseResult:{}", data);
		Class<?> resClass = getResponseClass();

		if (resClass != null) {
			LqAbilityAnnotation ability = resClass.getAnnotation(LqAbilityAnnotation.class);

			if (ability != null) {
				String dataField = ability.dataField();
				if (!StringUtils.isEmpty(dataField)) {
					Object resultData = data.get(dataField);
					if (resultData instanceof JSONObject) {
						return ((JSONObject) resultData).toJavaObject(resClass);
					} else if (resultData instanceof JSONArray) {
						JSONArray array = (JSONArray) resultData;
						List<Object> list = new ArrayList<>(array.size());
						for (int i = 0; i < array.size(); i++) {
							list.add(array.getJSONObject(i).toJavaObject(resClass));
						}
						return list;
					}
				}
			}
			return data.toJavaObject(resClass);
		}
		return null;
	}

	protected String getInterfaceUrl() {
		// The check avoids a doubled slash: base "x/" and base "x" with ability "a" and service
		// "s" both give "x/a/s".
		if (lqEpConfig.getBaseUrl().endsWith("/")) {
			return lqEpConfig.getBaseUrl() + abilityId + '/' + serviceId;
		}
		return lqEpConfig.getBaseUrl() + '/' + abilityId + '/' + serviceId;
	}

	protected Class<?> getResponseClass() {
		String className = responseClass;
		if (StringUtils.isEmpty(responseClass)) {
			// Derives the name when none is annotated; for example,
			// ...model.request.base.TaxpayerBaseRequest becomes
			// ...model.response.base.TaxpayerBaseResponse. Every occurrence of "Request" in the
			// full name is replaced.
			className = request.getClass().getName().replace(".request.", ".response.").replace("Request", "Response");
		}
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			log.info("响应实体类不存在{}", className);
		}
		return null;
	}

	/**
	 * Writes one bdm_lqpt_log row, with abilityId and serviceId joined without a separator in the
	 * service column. Any exception is only logged, so a failed log never affects the caller.
	 */
	public void saveLog(LqptResponse response, long takeTime) {
		try {
			DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("bdm_lqpt_log");

			RequestContext context = RequestContext.get();
			logObject.set("tax_no", request.getNsrsbh());
			logObject.set("service", abilityId + serviceId);
			logObject.set("traceid", context.getTraceId());
			logObject.set("create_time", new Date());
			logObject.set("error_code", response.getErrcode());
			logObject.set("error_msg", response.getDescription());
			logObject.set("request_tag", SerializationUtils.toJsonString(request));
			logObject.set("response_tag", responseStr);
			logObject.set("creater", context.getUserId());
			logObject.set("take_time", takeTime);
			SaveServiceHelper.save(new DynamicObject[] { logObject });
		} catch (Exception e) {
			log.info("记录日志失败" + e.getMessage());
		}
	}

	public String getAbilityId() {
		return abilityId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getResponseStr() {
		return responseStr;
	}

	public LqEpConfig getLqEpConfig() {
		return lqEpConfig;
	}
}

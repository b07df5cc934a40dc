/*
 * Holds the lqpt module's error codes as shared static constants. Each is an ErrorCode built from
 * a four-digit code string and a Chinese message. The leading digits group them: 0000 is success,
 * 6001–6005 are common call failures, 6010–6016 are missing or bad parameters, 6099–6102 are
 * interface and credit-limit failures, and 6131–6136 are risk-taxpayer checks. The codes are
 * strings, so they compare as text, not as numbers.
 */
package kd.imc.bdm.lqpt.constant;

import kd.bos.exception.ErrorCode;

/**
 * lqpt异常标识码
 */
public class LqptErrorCode {

	/**公共信息*/
	public static final ErrorCode SUCCESS = new ErrorCode("0000", "成功");
	public static final ErrorCode PARAM_EMPTY = new ErrorCode("6001", "参数为空");
	public static final ErrorCode SERVICE_ERROR = new ErrorCode("6002", "接口类型错误");
	public static final ErrorCode SOCKET_TIMEOUT = new ErrorCode("6003", "接口处理超时");
	public static final ErrorCode CONNECT_TIMEOUT = new ErrorCode("6004", "接口连接超时");
	public static final ErrorCode PROTOCOL_ERROR = new ErrorCode("6005", "接口协议错误");
	/**参数相关*/
	public static final ErrorCode CONNECT_NSRSBH_EMPTY = new ErrorCode("6010", "纳税人识别号为空");
	public static final ErrorCode CONNECT_ABILITY_EMPTY = new ErrorCode("6011", "接口参数错误");
	/**
	 * This has the same message as CONNECT_ABILITY_EMPTY, so only the code, 6012 versus 6011,
	 * tells the two apart.
	 */
	public static final ErrorCode CONNECT_SERVICE_EMPTY = new ErrorCode("6012", "接口参数错误");
	public static final ErrorCode CONNECT_JRQY_EMPTY = new ErrorCode("6013", "接入企业为空");
	public static final ErrorCode CONNECT_SYQY_EMPTY = new ErrorCode("6014", "使用企业为空");
	public static final ErrorCode CONNECT_SECRET_EMPTY = new ErrorCode("6015", "秘钥错误");
	public static final ErrorCode CONNECT_LQCONFIG_EMPTY = new ErrorCode("6016", "接入配置错误");
	/**接口相关*/
	public static final ErrorCode SEND_ERROR = new ErrorCode("6099", "接口处理错误");
	public static final ErrorCode SXED_EMPTY = new ErrorCode("6100", "授信额度未下载");
	public static final ErrorCode SXED_STATUS_ERROR = new ErrorCode("6101", "授信额度暂停");
	public static final ErrorCode SXED_LESS = new ErrorCode("6102", "授信额度不够");
	/**异常开票风险纳税人校验*/
	public static final ErrorCode RISK_EMPTY = new ErrorCode("6131", "本地无纳税人风险信息");
	public static final ErrorCode BASE_EMPTY = new ErrorCode("6132", "本地无纳税人基本信息");
	public static final ErrorCode RISK_TAXPAYER_I = new ErrorCode("6133", "风险纳税人-授信类别为I类");
	public static final ErrorCode RISK_TAXPAYER_REDLEVEL = new ErrorCode("6134", "风险纳税人-纳税人预警级别为红色预警");
	public static final ErrorCode RISK_TAXPAYER_Y = new ErrorCode("6135", "该纳税人为风险纳税人");
	public static final ErrorCode RISK_TAXPAYER_UNNORMAL = new ErrorCode("6136", "风险纳税人-纳税人状态非正常与非报验");

	/**
	 * A two-character prefix kept as a plain String, not an ErrorCode, so it carries no message.
	 */
	public static final String LQ_ERROR_START = "69";
}

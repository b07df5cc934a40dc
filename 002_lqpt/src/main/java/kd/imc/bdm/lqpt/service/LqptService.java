/*
 * Sends one request to the remote tax-service interface for a taxpayer and wraps the outcome in an
 * LqptResponse. The two shorter send overloads first build an LqEpConfig from the taxpayer's
 * enterprise record and the system settings. They then hand off to the three-argument send, which
 * creates the ability service, runs it, logs the exchange and records the call. Business
 * exceptions come back as error responses instead of being thrown.
 */
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.EnterpriseConstant;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.lqpt.constant.LqptErrorCode;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.ability.LqptAbilityService;

public class LqptService {

    static Log log = LogFactory.getLog(LqptService.class);

    /**
     * 1、根据收用方纳识别号 查询主体配置
     * 2、生成service
     * 3、请求乐企接口，返回结果
     * 4、返回
     */
    public LqptResponse send(LqptRequest request){
        // The request's taxpayer number selects the enterprise record, and a null body is passed
        // on to doBusiness.
        LqEpConfig config = getLqEpConfig(request.getNsrsbh());
        return send(request,config,null);
    }


    public LqptResponse send(LqptRequest request,String body){
        LqEpConfig config = getLqEpConfig(request.getNsrsbh());
        return send(request,config,body);
    }

    /**
     * Uses the given config as it is. Returns SERVICE_ERROR when newInstance finds no service for
     * the request, and turns a KDBizException into a response that carries its error code. Other
     * exceptions are not caught here.
     */
    public LqptResponse send(LqptRequest request, LqEpConfig config, String body) {
        try{
            LqptAbilityService service = LqptAbilityService.newInstance(request,config);
            if(service != null) {
                long start = System.currentTimeMillis();
                // The guard skips the JSON serialization of the request and the response when info
                // logging is off.
                if(log.isInfoEnabled())
                    log.info(String.format("请求乐企能力编码:[%s], 接口编码:[%s], 参数:[%s]",service.getAbilityId(),service.getServiceId(), JSONObject.toJSONString(request)));
                LqptResponse response = service.doBusiness(body);
                if(log.isInfoEnabled())
                    log.info(String.format("请求乐企能力编码:[%s], 接口编码:[%s], 返回:[%s]",service.getAbilityId(),service.getServiceId(), JSONObject.toJSONString(response)));
                // The elapsed time covers doBusiness and the response logging after it.
                service.saveLog(response,System.currentTimeMillis()-start);
                return response;
            }
        }catch(KDBizException e){
            log.error("请求乐企失败{},{}",e.getErrorCode(),e.getMessage());
            return new LqptResponse(e.getErrorCode());
        }

        return new LqptResponse(LqptErrorCode.SERVICE_ERROR);
    }

    /**
     * When no record matches both the taxpayer number and the natural-system-auth issue channel,
     * an empty config with no fields set is returned.
     */
    private LqEpConfig getLqEpConfig(String nsrsbh) {
        LqEpConfig lqEpConfig = new LqEpConfig();
        QFilter filter1 = new QFilter("issuechannel","=",EnterpriseConstant.IssueChannelEnum.NATURAL_SYSTEM_AUTH.getCode());
        QFilter filter2 = new QFilter("number","=",nsrsbh);

        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo","enterpriserole,leqiid,leqisecret,accessepinfo_id as accessepinfo",new QFilter[]{filter1,filter2});
        if(ep != null) {
            lqEpConfig.setNsrsbh(nsrsbh);
            lqEpConfig.setSydwptbh(ep.getString("leqiid"));
            lqEpConfig.setLqSecret(ep.getString("leqisecret"));
            String enterpriserole = ep.getString("enterpriserole");
            // An access unit uses its own platform id as the access-unit id. Any other role takes
            // the access id and the secret from the linked record referenced by accessepinfo, so
            // that secret replaces its own. If the linked record is missing, the access id stays
            // unset and its own secret is kept.
            if(EnterpriseConstant.EnterpriseRoleEnum.ACCESS_UNIT.getCode().equals(enterpriserole)){
                lqEpConfig.setJrdwptbh(lqEpConfig.getSydwptbh());
            }else {
                QFilter accessFilter = new QFilter("id","=",ep.getLong("accessepinfo"));
                DynamicObject accessEp = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo","enterpriserole,leqiid,leqisecret",new QFilter[]{accessFilter});
                if(accessEp != null) {
                    lqEpConfig.setJrdwptbh(accessEp.getString("leqiid"));
                    lqEpConfig.setLqSecret(accessEp.getString("leqisecret"));
                }
            }

            // Connection settings come from the bdm_lqpt config group. A blank timeout keeps the
            // config's default, and a non-numeric one throws from parseInt.
            Map<String, String> map = ImcConfigUtil.getValue("bdm_lqpt");
            lqEpConfig.setBaseUrl(map.get("baseurl"));
            lqEpConfig.setProxy(map.get("proxy"));

            if(!StringUtils.isBlank(map.get("connect_timeout")))
                lqEpConfig.setConnectTimeout(Integer.parseInt(map.get("connect_timeout")));

            if(!StringUtils.isBlank(map.get("socket_timeout")))
                lqEpConfig.setSocketTimeout(Integer.parseInt(map.get("socket_timeout")));

            if(!StringUtils.isBlank(map.get("sxcsbz")))
                lqEpConfig.setSxcsbz(map.get("sxcsbz"));

        }
        return lqEpConfig;
    }

}

/*
 * Fuzzy company lookup against the cloud function QueryCompanyInfo: the name is sent through
 * RequestUtils, and a successful reply's data string is parsed into a list of CompanyInfo objects.
 */
package kd.imc.bdm.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 云端开放服务
 */
public class OpenInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(OpenInvoiceService.class);

    /**
     * 按企业名称模糊查询企业，查询失败时返回空列表
     */
    public List<CompanyInfo> queryCompany(String name) {
        JSONObject data = new JSONObject();
        data.put("name", name);
        MsgResponse response = RequestUtils.doRequest(UUID.next(), "QueryCompanyInfo", data);
        // A non-success code or missing data is only logged at info level, and the method returns
        // a new empty list, so this path never hands null to callers.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) || response.getRespData() == null) {
            LOGGER.info("企业模糊查询失败：" + response.getErrorMsg());
            return new ArrayList<>();
        }
        return JSON.parseArray(response.getRespData(), CompanyInfo.class);
    }
}

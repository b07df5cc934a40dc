/*
 * Holds the custom parameters for opening the tax login page; the map is stored and returned as
 * given, without copying.
 */
package kd.imc.bdm.common.dto.allele;

import java.util.Map;

/**
 * 税局登录页面返回结果
 */
public class AllEleTaxPlatformResponseDTO {

    // 打开登录页面时的自定义参数
    private Map<String, Object> customParams;

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}

/*
 * Filled by JSON mapping of the cloud service's response data, so property names must match the
 * returned keys. Wrapper types leave absent keys as null, so a caller reading needAuth as a
 * boolean or comparing etaxAccountType must check for null first.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 电子税局账号登录结果
 */
public class AllEleLoginResponseDTO {

    // 税局账号类型，null或-1为未登录
    private Integer etaxAccountType;
    // 是否需要认证
    private Boolean needAuth;
    // 登录方式
    private String loginType;
    // 长链接名称
    private String longLinkName;
    // 登录页面地址
    private String loginWebUrl;

    public Integer getEtaxAccountType() {
        return etaxAccountType;
    }

    public void setEtaxAccountType(Integer etaxAccountType) {
        this.etaxAccountType = etaxAccountType;
    }

    public Boolean getNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(Boolean needAuth) {
        this.needAuth = needAuth;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getLongLinkName() {
        return longLinkName;
    }

    public void setLongLinkName(String longLinkName) {
        this.longLinkName = longLinkName;
    }

    public String getLoginWebUrl() {
        return loginWebUrl;
    }

    public void setLoginWebUrl(String loginWebUrl) {
        this.loginWebUrl = loginWebUrl;
    }
}

/*
 * Holds one taxpayer's connection settings for the lqpt platform: tax id, access and user unit
 * platform numbers, secret, base url, an optional proxy given as host:port, two timeouts in
 * milliseconds and a test flag. It is a plain mutable bean whose setters store values as given,
 * with no checks. Without a setter call, the connect timeout stays at 10000 ms and the socket
 * timeout at 30000 ms.
 */
package kd.imc.bdm.lqpt.model;

/**
 * lqpt主体接入配置
 */
public class LqEpConfig {

    // 纳税人识别号
    private String nsrsbh;
    // 接入单位平台编号
    private String jrdwptbh;
    // 使用单位平台编号
    private String sydwptbh;
    // 秘钥
    private String lqSecret;
    // 接口地址
    private String baseUrl;
    // 代理 host:port
    private String proxy;
    // 连接超时(毫秒)
    private int connectTimeout = 10000;
    // 处理超时(毫秒)
    private int socketTimeout = 30000;
    // 测试标志
    private String sxcsbz;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getJrdwptbh() {
        return jrdwptbh;
    }

    public void setJrdwptbh(String jrdwptbh) {
        this.jrdwptbh = jrdwptbh;
    }

    public String getSydwptbh() {
        return sydwptbh;
    }

    public void setSydwptbh(String sydwptbh) {
        this.sydwptbh = sydwptbh;
    }

    public String getLqSecret() {
        return lqSecret;
    }

    public void setLqSecret(String lqSecret) {
        this.lqSecret = lqSecret;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getProxy() {
        return proxy;
    }

    /**
     * Kept as a raw host:port string; nothing here parses or checks it.
     */
    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Any int is accepted, including zero or negative values.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public String getSxcsbz() {
        return sxcsbz;
    }

    public void setSxcsbz(String sxcsbz) {
        this.sxcsbz = sxcsbz;
    }
}

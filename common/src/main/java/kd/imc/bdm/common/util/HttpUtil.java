/*
 * Performs one blocking POST with Apache HttpClient and returns the response body as UTF-8 text.
 * The timeouts and the optional proxy go into a per-request RequestConfig, and headers are set one
 * by one. A new client is created and closed on every call, so no connection is reused between
 * calls.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * http工具
 */
public class HttpUtil {

    private HttpUtil() {
    }

    /**
     * POST 请求，返回 UTF-8 响应体
     * @param url 地址
     * @param proxy 代理 host:port，空时直连
     * @param headers 请求头
     * @param entity 请求体
     * @param connectTimeout 连接超时(毫秒)
     * @param socketTimeout 处理超时(毫秒)
     */
    public static String doPost(String url, String proxy, Map<String, String> headers, HttpEntity entity,
            int connectTimeout, int socketTimeout) throws IOException {
        RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout);
        if (StringUtils.isNotBlank(proxy)) {
            config.setProxy(HttpHost.create(proxy.trim()));
        }
        HttpPost post = new HttpPost(url);
        post.setConfig(config.build());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                post.setHeader(header.getKey(), header.getValue());
            }
        }
        if (entity != null) {
            post.setEntity(entity);
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(post)) {
            HttpEntity body = response.getEntity();
            // A response without an entity yields null.
            return body == null ? null : EntityUtils.toString(body, StandardCharsets.UTF_8);
        }
    }
}

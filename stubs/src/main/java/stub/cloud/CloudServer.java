// Replacement for the invoice-cloud service used by tests and the example; not the real service.
// One small HTTP server on 127.0.0.1: POST {url}/{funcId} with a JSON body answers
// {"errcode":"0000","description":...,"data":...} (a refusal: its own errcode; a failure: "9999").
// Each area (devices, SMS reviews, companies, CA, e-tax accounts, licences) registers its routes
// here and keeps its data in memory.
package stub.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class CloudServer {

    /** A refusal: the reply carries this code and message instead of data. */
    public static class Refusal extends RuntimeException {
        private final String code;

        public Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Function<JSONObject, Object>> routes = new ConcurrentHashMap<>();

    private CloudServer(HttpServer server) {
        this.server = server;
        // areas
        SmsGateway.install(this);
        Companies.install(this);
        CertificateAuthority.install(this);
        Licence.install(this);
        TaxLogin.install(this);
        Devices.install(this);
    }

    public static CloudServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            CloudServer cloud = new CloudServer(http);
            http.createContext("/", cloud::handle);
            http.start();
            return cloud;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cloud";
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers the handler of one function id: it gets the request's data and returns the reply's data. */
    public void route(String funcId, Function<JSONObject, Object> handler) {
        routes.put(funcId, handler);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String funcId = path.substring(path.lastIndexOf('/') + 1);
        JSONObject reply = new JSONObject();
        try {
            Function<JSONObject, Object> handler = routes.get(funcId);
            if (handler == null) {
                throw new Refusal("1004", "unknown function " + funcId);
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isBlank() ? new JSONObject() : JSON.parseObject(body);
            Object data = handler.apply(request.get("data") instanceof java.util.List || request.getJSONObject("data") == null
                    ? request : request.getJSONObject("data"));
            reply.put("errcode", "0000");
            reply.put("description", "成功");
            reply.put("data", data);
        } catch (Refusal e) {
            reply.put("errcode", e.code);
            reply.put("description", e.getMessage());
        } catch (RuntimeException e) {
            // a request the replacement cannot read or serve still gets an answer
            reply.put("errcode", "9999");
            reply.put("description", "replacement failure: " + e);
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

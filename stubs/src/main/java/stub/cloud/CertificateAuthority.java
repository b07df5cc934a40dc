// Replacement for the invoice-cloud's CA (electronic seal certificates); not the real service. It
// records each request and answers from its records: an apply issues a two-year certificate for a
// tax number that holds none, an update renews one that exists.
package stub.cloud;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CertificateAuthority {

    private static final List<JSONObject> REQUESTS = new CopyOnWriteArrayList<>();
    private static final Map<String, JSONObject> CERTIFICATES = new ConcurrentHashMap<>();

    private CertificateAuthority() {
    }

    public static void install(CloudServer cloud) {
        cloud.route("CaApply", CertificateAuthority::apply);
        cloud.route("CaUpdate", CertificateAuthority::update);
    }

    public static void clear() {
        REQUESTS.clear();
        CERTIFICATES.clear();
    }

    /** Every request received, in order, with its function id under "func". */
    public static List<JSONObject> requests() {
        return REQUESTS;
    }

    /** The certificate of a tax number, or null. */
    public static JSONObject certificate(String taxNo) {
        return CERTIFICATES.get(taxNo);
    }

    private static Object apply(JSONObject data) {
        record("CaApply", data);
        String taxNo = data.getString("taxno");
        if (isBlank(taxNo) || isBlank(data.getString("name")) || isBlank(data.getString("publicperson"))) {
            throw new CloudServer.Refusal("1001", "企业名称、税号、法人名称不能为空");
        }
        if (CERTIFICATES.containsKey(taxNo)) {
            throw new CloudServer.Refusal("1002", "该税号已申请CA证书");
        }
        JSONObject certificate = new JSONObject();
        certificate.put("taxno", taxNo);
        certificate.put("name", data.getString("name"));
        certificate.put("publicperson", data.getString("publicperson"));
        certificate.put("starttime", LocalDate.now().toString());
        certificate.put("endtime", LocalDate.now().plusYears(2).toString());
        CERTIFICATES.put(taxNo, certificate);
        return certificate;
    }

    private static Object update(JSONObject data) {
        record("CaUpdate", data);
        JSONObject certificate = CERTIFICATES.get(data.getString("taxno"));
        if (certificate == null) {
            throw new CloudServer.Refusal("1003", "该税号未申请CA证书");
        }
        certificate.put("starttime", LocalDate.now().toString());
        certificate.put("endtime", LocalDate.now().plusYears(2).toString());
        return certificate;
    }

    private static void record(String func, JSONObject data) {
        JSONObject request = new JSONObject(data);
        request.put("func", func);
        REQUESTS.add(request);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}

// Replacement for the invoice-cloud's licence service (activation codes, tenant and enterprise
// authorisation, activation mails); not the real service. It grants nothing: every call is refused.
package stub.cloud;

import com.alibaba.fastjson.JSONObject;

public final class Licence {

    private Licence() {
    }

    public static void install(CloudServer cloud) {
        cloud.route("ALLE_ACTIVE", Licence::refuse);
        cloud.route("ALLE_TENANT_AUTH", Licence::refuse);
        cloud.route("ALLE_AUTH_EMAIL", Licence::refuse);
        cloud.route("EnterpriseAuth", Licence::refuse);
    }

    private static Object refuse(JSONObject data) {
        throw new CloudServer.Refusal("2001", "未取得授权");
    }
}

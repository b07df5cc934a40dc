// Replacement for the invoice-cloud's SMS gateway (signature and template review); not the real
// service. It takes signature and template submissions, gives them ids and keeps their review
// state; review(...) is the gateway's own review, which tests and the example call.
package stub.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class SmsGateway {

    /** Review states: pending, approved, rejected. */
    public static final String PENDING = "0";
    public static final String APPROVED = "1";
    public static final String REJECTED = "2";

    private static final Map<String, JSONObject> SUBMISSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    private SmsGateway() {
    }

    public static void install(CloudServer cloud) {
        cloud.route("smsSignatureAdd", data -> submit("sid", "QM", data.getString("sign"), "短信签名不能为空"));
        cloud.route("smsModuleAdd", data -> submit("smscode", "MB", data.getString("content"), "短信内容不能为空"));
        cloud.route("smsSignatureApproveGets", data -> results("sid", data));
        cloud.route("smsModuleApproveGets", data -> results("smscode", data));
    }

    /** The gateway's review of a submission. */
    public static void review(String id, boolean approved, String reason) {
        JSONObject submission = SUBMISSIONS.get(id);
        if (submission == null) {
            throw new IllegalArgumentException("no submission " + id);
        }
        submission.put("status", approved ? APPROVED : REJECTED);
        submission.put("reason", approved ? "" : reason);
    }

    /** A submission as the gateway holds it (keyName, text, reason, status), or null. */
    public static JSONObject submission(String id) {
        return SUBMISSIONS.get(id);
    }

    private static JSONObject submit(String keyName, String prefix, String text, String blankMessage) {
        if (text == null || text.isBlank()) {
            throw new CloudServer.Refusal("2001", blankMessage);
        }
        String id = prefix + IDS.incrementAndGet();
        JSONObject submission = new JSONObject();
        submission.put(keyName, id);
        submission.put("text", text);
        submission.put("status", PENDING);
        submission.put("reason", "");
        SUBMISSIONS.put(id, submission);
        JSONObject reply = new JSONObject();
        reply.put(keyName, id);
        return reply;
    }

    private static JSONArray results(String keyName, JSONObject data) {
        JSONArray results = new JSONArray();
        JSONArray ids = data.getJSONArray(keyName);
        for (int i = 0; ids != null && i < ids.size(); i++) {
            JSONObject submission = SUBMISSIONS.get(ids.getString(i));
            if (submission != null && submission.containsKey(keyName)) {
                JSONObject result = new JSONObject();
                result.put(keyName, ids.getString(i));
                result.put("status", submission.getString("status"));
                result.put("reason", submission.getString("reason"));
                results.add(result);
            }
        }
        return results;
    }
}

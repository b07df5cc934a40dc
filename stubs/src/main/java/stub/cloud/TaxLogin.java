// Replacement for the invoice-cloud's e-tax login service (login and auth status of e-tax
// accounts, default business of an account); not the real service. It answers from the e-tax
// accounts that tests and the example register; it logs no one in by itself.
package stub.cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TaxLogin {

    private static final Map<String, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();

    private TaxLogin() {
    }

    public static void install(CloudServer cloud) {
        cloud.route("ALLE_LOGIN_CHECK", TaxLogin::loginCheck);
        cloud.route("ALLE_SET_DEFAULT", TaxLogin::setDefault);
    }

    public static void clear() {
        ACCOUNTS.clear();
    }

    /**
     * An e-tax account of a tax number: its e-tax account type when logged in (-1 or null when not),
     * whether it needs auth, and its login type ("auto" logs in without the user).
     */
    public static void addAccount(String taxNo, String account, Integer etaxAccountType, boolean needAuth, String loginType) {
        JSONObject row = new JSONObject();
        row.put("taxNo", taxNo);
        row.put("etaxAccountType", etaxAccountType);
        row.put("needAuth", needAuth);
        row.put("loginType", loginType);
        ACCOUNTS.put(account, row);
    }

    /** The default business last set for an account, or null. */
    public static String defaultBusiness(String account) {
        JSONObject row = ACCOUNTS.get(account);
        return row == null ? null : row.getString("defaultBusiness");
    }

    private static JSONObject account(String account) {
        JSONObject row = ACCOUNTS.get(account);
        if (row == null) {
            throw new CloudServer.Refusal("3001", "电子税局账号不存在：" + account);
        }
        return row;
    }

    private static Object loginCheck(JSONObject data) {
        JSONObject row = account(data.getString("account"));
        if (!row.getString("taxNo").equals(data.getString("taxNo"))) {
            throw new CloudServer.Refusal("3002", "电子税局账号不属于税号：" + data.getString("taxNo"));
        }
        JSONObject answer = new JSONObject();
        answer.put("etaxAccountType", row.getInteger("etaxAccountType"));
        answer.put("needAuth", row.getBooleanValue("needAuth"));
        answer.put("loginType", row.getString("loginType"));
        answer.put("longLinkName", data.getString("taxNo") + "_" + data.getString("account"));
        answer.put("loginWebUrl", "/etax/login/" + data.getString("account"));
        return answer;
    }

    private static Object setDefault(JSONObject data) {
        account(data.getString("account")).put("defaultBusiness", data.getString("defaultBusiness"));
        return null;
    }
}

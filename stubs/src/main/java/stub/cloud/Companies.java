// Replacement for the invoice-cloud's company search; not the real service. The companies are data
// that tests and the example register; a query answers those whose name contains the given text.
package stub.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Companies {

    private static final List<JSONObject> COMPANIES = new CopyOnWriteArrayList<>();

    private Companies() {
    }

    public static void install(CloudServer cloud) {
        cloud.route("QueryCompanyInfo", Companies::query);
    }

    public static void clear() {
        COMPANIES.clear();
    }

    public static void add(String name, String taxNo) {
        JSONObject company = new JSONObject();
        company.put("name", name);
        company.put("taxNo", taxNo);
        COMPANIES.add(company);
    }

    private static Object query(JSONObject data) {
        String name = data.getString("name");
        JSONArray list = new JSONArray();
        if (name == null || name.isBlank()) {
            return list;
        }
        for (JSONObject company : COMPANIES) {
            if (company.getString("name").contains(name.trim())) {
                list.add(company);
            }
        }
        return list;
    }
}

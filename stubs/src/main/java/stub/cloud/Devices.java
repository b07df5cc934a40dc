// Replacement for the invoice-cloud's device services (hosted cabinets, device activation, LY
// activation status, limit sync); not the real service. Cabinets, devices with their limits and LY
// statuses are data that tests and the example register.
package stub.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Devices {

    private static final List<JSONObject> CABINETS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> TAX_NOS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> LIMITS = new ConcurrentHashMap<>();
    private static final Map<String, String> LY_STATUS = new ConcurrentHashMap<>();

    private Devices() {
    }

    public static void install(CloudServer cloud) {
        cloud.route("TrusteeServerInfo", Devices::cabinets);
        cloud.route("GetLyActive", Devices::lyActive);
        cloud.route("EquipmentActive", Devices::activate);
        cloud.route("EntityUKeyQuota", Devices::componentQuota);
        cloud.route("LyServerQuota", Devices::lyQuota);
    }

    public static void clear() {
        CABINETS.clear();
        TAX_NOS.clear();
        LIMITS.clear();
        LY_STATUS.clear();
    }

    /** A hosted cabinet; type "0" for LY servers, "1" for type 8 devices. */
    public static void addCabinet(String type, String id, String name) {
        JSONObject cabinet = new JSONObject();
        cabinet.put("type", type);
        cabinet.put("id", id);
        cabinet.put("name", name);
        CABINETS.add(cabinet);
    }

    /** A device known to the cloud, of a tax number, with its limits by invoice type (004, 007, 026, 028, 025, 005). */
    public static void addDevice(String devNo, String taxNo, Map<String, String> limits) {
        TAX_NOS.put(devNo, taxNo);
        LIMITS.put(devNo, limits);
    }

    /** The LY activation status of a device ("1" done, "2" in progress, ...). */
    public static void setLyStatus(String devNo, String status) {
        LY_STATUS.put(devNo, status);
    }

    private static Object cabinets(JSONObject data) {
        JSONArray list = new JSONArray();
        for (JSONObject cabinet : CABINETS) {
            if (cabinet.getString("type").equals(data.getString("type"))) {
                JSONObject item = new JSONObject();
                item.put("id", cabinet.getString("id"));
                item.put("name", cabinet.getString("name"));
                list.add(item);
            }
        }
        return list;
    }

    private static Object lyActive(JSONObject request) {
        JSONArray list = new JSONArray();
        for (Object o : request.getJSONArray("data")) {
            String devNo = ((JSONObject) o).getString("equipmentno");
            if (LY_STATUS.containsKey(devNo)) {
                JSONObject item = new JSONObject();
                item.put("devno", devNo);
                item.put("status", LY_STATUS.get(devNo));
                list.add(item);
            }
        }
        return list;
    }

    private static Object activate(JSONObject data) {
        String devNo = data.getString("devno");
        known(devNo);
        if (!TAX_NOS.get(devNo).equals(data.getString("taxno"))) {
            throw new CloudServer.Refusal("2002", "设备" + devNo + "不属于税号" + data.getString("taxno"));
        }
        String cabinet = data.getString("cabinet");
        if (cabinet != null && !cabinet.isEmpty() && CABINETS.stream().noneMatch(c -> cabinet.equals(c.getString("id")))) {
            throw new CloudServer.Refusal("2003", "机柜" + cabinet + "不存在");
        }
        LY_STATUS.putIfAbsent(devNo, "2");
        return null;
    }

    private static Object componentQuota(JSONObject data) {
        String devNo = data.getString("devno");
        JSONObject reply = new JSONObject();
        if (!TAX_NOS.containsKey(devNo)) {
            reply.put("errcode", "1");
            reply.put("description", "设备" + devNo + "未连接");
            return reply;
        }
        String[][] keys = {{"004", "zyfpkpxe"}, {"007", "ptfpkpxe"}, {"026", "djdpfpkpxe"}, {"028", "djdpzyfpkpxe"}};
        JSONObject sjd = new JSONObject();
        for (String[] key : keys) {
            if (LIMITS.get(devNo).containsKey(key[0])) {
                sjd.put(key[1], LIMITS.get(devNo).get(key[0]));
            }
        }
        reply.put("errcode", "0");
        reply.put("description", "成功");
        reply.put("sjd", sjd);
        return reply;
    }

    private static Object lyQuota(JSONObject data) {
        String devNo = data.getString("devno");
        known(devNo);
        JSONArray list = new JSONArray();
        LIMITS.get(devNo).forEach((type, limit) -> {
            JSONObject item = new JSONObject();
            item.put("invoiceType", type);
            item.put("limit", limit);
            list.add(item);
        });
        return list;
    }

    private static void known(String devNo) {
        if (!TAX_NOS.containsKey(devNo)) {
            throw new CloudServer.Refusal("2001", "设备" + devNo + "未在税控系统云登记");
        }
    }
}

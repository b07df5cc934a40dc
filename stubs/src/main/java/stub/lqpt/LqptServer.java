// Replacement for the tax platform (lqpt) used by tests and the example; not the real service.
package stub.lqpt;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.lang3.StringUtils;

/**
 * Small in-memory tax platform: POST {baseUrl}/{ability}/{service}, {collectUrl}{code} and
 * {deductUrl}{code}, each with headers jrdwptbh/sydwptbh and an SM4 body.
 * State is kept per tax number; every answer is computed from the request and that state.
 */
public class LqptServer {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** Route table: "lqpt/ability/service", "collect/CODE" or "deduct/CODE" -> {kind, args...}. */
    private static final Map<String, String[]> ROUTES = new HashMap<>();

    static {
        for (String s : List.of("CXNSRJBXX", "CXNSRFXXX", "CXSXED", "XZTHSXED", "TZSXEDYXQ", "CXKYSL", "CXSSFLBM",
                "LYFPHM", "QDFPSC", "CXQDFPSCJG")) {
            route("lqpt/202007/" + s, "ability");
        }
        route("lqpt/202038/QDFPSC", "ability");
        route("lqpt/202026/QDFPSC", "ability");
        route("lqpt/203067/FPWJSQXZ", "apply", "lsh");
        // collect: apply -> serial field; feedback -> apply code; query -> apply codes listed;
        // records -> the record's date field, then the request's first and last date fields
        route("collect/PLFPXZSQ", "apply", "lsh");
        route("collect/FPWJSQXZ", "apply", "lsh");
        route("collect/PLZZSDKDJWSPZXZSQ", "apply", "pclsh");
        route("collect/PLXFSDKDJWSPZXZSQ", "apply", "pclsh");
        route("collect/PLHGJKSXZSQ", "apply", "pclsh");
        route("collect/PLFPXZSQFK", "feedback", "PLFPXZSQ");
        route("collect/FPWJSQJGFK", "feedback", "FPWJSQXZ");
        route("collect/PLZZSDKDJWSPZXZSQFK", "feedback", "PLZZSDKDJWSPZXZSQ");
        route("collect/PLXFSDKDJWSPZXZSQFK", "feedback", "PLXFSDKDJWSPZXZSQ");
        route("collect/PLHGJKSXZSQFK", "feedback", "PLHGJKSXZSQ");
        route("collect/CXZLXZFPXX", "query", "PLFPXZSQ");
        route("collect/FPTSTXXXCX", "records", "kprq", "qsrq", "zzrq");
        route("collect/FPZTXXCX", "query", "PLFPDKGX");
        route("collect/PLCKZNXFPXXCX", "records", "sjgjrq", "sjgjrqq", "sjgjrqz");
        route("collect/PLCKZNXHGJKSXXCX", "records", "sjgjrq", "sjgjrqq", "sjgjrqz");
        route("collect/CXZLXZZZSDKDJWSPZXX", "query", "PLZZSDKDJWSPZXZSQ");
        route("collect/CXZLXZXFSDKDJWSPZXX", "query", "PLXFSDKDJWSPZXZSQ");
        route("collect/CXZLXZHGJKSXX", "query", "PLHGJKSXZSQ");
        // deduct
        for (String s : List.of("PLFPDKGX", "PLHGJKSDKGX", "SQCXDKTJ", "SQQRDKTJ", "PLSCZZSDKDJWSPZDKGX",
                "WGXSJCSHQDXZSQDKGX")) {
            route("deduct/" + s, "apply", "pclsh");
        }
        route("deduct/CXFPDKGXCLJG", "feedback", "PLFPDKGX");
        route("deduct/CXHGJKSDKGXCLJG", "feedback", "PLHGJKSDKGX");
        route("deduct/CXTJCLJG", "feedback", "SQCXDKTJ");
        route("deduct/CXQRTJCLJG", "feedback", "SQQRDKTJ");
        route("deduct/CXZZSDKDJWSPZDKGXCLJG", "feedback", "PLSCZZSDKDJWSPZDKGX");
        route("deduct/WGXSJCSHQDXZSQFKDKGX", "feedback", "WGXSJCSHQDXZSQDKGX");
        route("deduct/HQDQSKSSQYDQSKSSQTJZT", "query", "SQCXDKTJ", "SQQRDKTJ");
        route("deduct/HQDQSKSSQFPDKGXCLJG", "query", "PLFPDKGX");
        route("deduct/HQDQSKSSQHGJKSDKGXCLJG", "query", "PLHGJKSDKGX");
        route("deduct/HQDQSKSSQDKDJWSPZDKGXCLJG", "query", "PLSCZZSDKDJWSPZDKGX");
    }

    private static void route(String key, String... kindAndArgs) {
        ROUTES.put(key, kindAndArgs);
    }

    /** A batch opened by an apply code; read back by its serial. */
    private record Batch(String code, String serialField, String serial, String nsrsbh, JSONObject request,
                         LocalDateTime opened) {
    }

    /** One upload: its taxpayer and the per-invoice results decided on arrival. */
    private record Upload(String nsrsbh, JSONArray resultList) {
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, String> units = new HashMap<>();
    private final Map<String, Taxpayer> taxpayers = new LinkedHashMap<>();
    private final Map<String, Batch> batches = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private long serialSeq;
    private long taxpayerSeq;

    private LqptServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the replacement on a free port of 127.0.0.1. */
    public static LqptServer start() {
        try {
            return new LqptServer();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the lqpt replacement", e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/lqpt";
    }

    public String collectUrl() {
        return "http://127.0.0.1:" + getPort() + "/collect/";
    }

    public String deductUrl() {
        return "http://127.0.0.1:" + getPort() + "/deduct/";
    }

    /** Registers an access or using unit; an access unit's secret (32 hex chars) decrypts its requests. */
    public synchronized void registerUnit(String platformId, String hexSecret) {
        units.put(platformId, hexSecret);
    }

    /** Registers (or replaces) a taxpayer with default figures; the returned record is live. */
    public synchronized Taxpayer registerTaxpayer(String nsrsbh, String nsrmc) {
        Taxpayer tp = new Taxpayer(nsrsbh, nsrmc, ++taxpayerSeq);
        taxpayers.put(nsrsbh, tp);
        return tp;
    }

    public synchronized Taxpayer getTaxpayer(String nsrsbh) {
        return taxpayers.get(nsrsbh);
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                reply(ex, 405, "only POST is served");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = StringUtils.strip(ex.getRequestURI().getPath(), "/");
            String answer;
            try {
                answer = dispatch(path, ex.getRequestHeaders().getFirst("jrdwptbh"),
                        ex.getRequestHeaders().getFirst("sydwptbh"), body);
            } catch (RuntimeException e) {
                reply(ex, 500, "replacement failure: " + e);
                return;
            }
            reply(ex, 200, answer);
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String dispatch(String path, String jrdwptbh, String sydwptbh, String body) {
        String requestId = UUID.randomUUID().toString();
        String secret = jrdwptbh == null ? null : units.get(jrdwptbh);
        if (secret == null) {
            return envelope(requestId, "Error", error("1001", "接入单位未注册: " + jrdwptbh));
        }
        if (sydwptbh == null || !units.containsKey(sydwptbh)) {
            return envelope(requestId, "Error", error("1002", "使用单位未注册: " + sydwptbh));
        }
        String[] route = ROUTES.get(path);
        if (route == null) {
            return envelope(requestId, "Error", error("1004", "接口不存在: /" + path));
        }
        Object request;
        try {
            request = JSON.parse(LqptSm4.decrypt(secret, body));
        } catch (RuntimeException e) {
            request = null;
        }
        boolean upload = path.endsWith("/QDFPSC");
        if (!(upload ? request instanceof JSONArray : request instanceof JSONObject)) {
            return envelope(requestId, "Error", error("1003", "报文无法解密或解析"));
        }
        String code = path.substring(path.lastIndexOf('/') + 1);
        JSONObject data = switch (route[0]) {
            case "ability" -> upload ? upload(request) : ability(code, (JSONObject) request);
            // the ability route of an apply serves only known taxpayers, as the 202007 services do
            case "apply" -> path.startsWith("lqpt/") && !taxpayers.containsKey(owner((JSONObject) request))
                    ? result("02", "纳税人识别号不存在: " + owner((JSONObject) request))
                    : apply(code, route[1], (JSONObject) request);
            case "feedback" -> feedback(route[1], (JSONObject) request);
            case "records" -> records(code, route, (JSONObject) request);
            default -> query(code, Arrays.copyOfRange(route, 1, route.length), (JSONObject) request);
        };
        return envelope(requestId, "Data", LqptSm4.encrypt(secret, data.toJSONString()));
    }

    private static String envelope(String requestId, String key, Object value) {
        JSONObject response = new JSONObject(new LinkedHashMap<>());
        response.put("RequestId", requestId);
        response.put(key, value);
        JSONObject body = new JSONObject();
        body.put("Response", response);
        JSONObject root = new JSONObject(new LinkedHashMap<>());
        root.put("httpStatusCode", 200);
        root.put("body", body);
        return root.toJSONString();
    }

    private static JSONObject error(String code, String message) {
        JSONObject e = new JSONObject(new LinkedHashMap<>());
        e.put("Code", code);
        e.put("Message", message);
        return e;
    }

    private static JSONObject ok() {
        return result("00", "成功");
    }

    private static JSONObject result(String returncode, String returnmsg) {
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("returncode", returncode);
        r.put("returnmsg", returnmsg);
        return r;
    }

    private String nextSerial() {
        return LocalDateTime.now().format(STAMP) + String.format("%06d", ++serialSeq);
    }

    // ---------------------------------------------------------------- ability services

    private JSONObject ability(String service, JSONObject req) {
        String nsrsbh = req.getString("nsrsbh");
        Taxpayer tp = nsrsbh == null ? null : taxpayers.get(nsrsbh);
        if (tp == null) {
            return result("02", "纳税人识别号不存在: " + nsrsbh);
        }
        synchronized (tp) {
            return switch (service) {
                case "CXNSRJBXX" -> baseInfo(tp);
                case "CXNSRFXXX" -> with(ok(), "fxnsrlx", tp.getFxnsrlx(), "nsrxydj", tp.getNsrxydj(),
                        "nsryjjb", tp.getNsryjjb(), "fxnasrbz", tp.getFxnasrbz());
                case "CXSXED" -> with(ok(), "ztsxbz", tp.getZtsxbz(), "bysxed", tp.getBysxed(), "kysyed",
                        tp.getKysyed(), "yxzed", tp.getYxzed(), "yxzwsyed", tp.getYxzwsyed(),
                        "sq", LocalDate.now().format(MONTH));
                case "XZTHSXED" -> sxed(tp, req);
                case "TZSXEDYXQ" -> {
                    LocalDate today = LocalDate.now();
                    tp.setSyqjq(today.withDayOfMonth(1).atStartOfDay());
                    tp.setSyqjz(today.with(TemporalAdjusters.lastDayOfMonth()).atTime(LocalTime.of(23, 59, 59)));
                    yield with(ok(), "syqjq", tp.getSyqjq().format(TIME), "syqjz", tp.getSyqjz().format(TIME),
                            "sxedsq", today.format(MONTH));
                }
                case "CXKYSL" -> rates(tp);
                case "CXSSFLBM" -> with(ok(), "ssbmList", new JSONArray(new ArrayList<>(tp.getCodes())));
                case "LYFPHM" -> numberPack(tp, req);
                case "CXQDFPSCJG" -> {
                    Upload up = uploads.get(req.getString("sllsh"));
                    boolean mine = up != null && up.nsrsbh().equals(nsrsbh);
                    yield with(ok(), "sllsh", req.getString("sllsh"), "resultList",
                            mine ? up.resultList() : new JSONArray());
                }
                default -> result("03", "不支持的服务: " + service);
            };
        }
    }

    private static JSONObject with(JSONObject target, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            target.put((String) pairs[i], pairs[i + 1]);
        }
        return target;
    }

    private static JSONObject baseInfo(Taxpayer tp) {
        JSONObject jcxx = with(new JSONObject(new LinkedHashMap<>()),
                "djxh", String.format("1%019d", tp.getSeq()), "nsrsbh", tp.getNsrsbh(), "nsrmc", tp.getNsrmc(),
                "nsrlx", tp.getNsrlx(), "scjydz", tp.getScjydz(), "zcdlxdh", tp.getZcdlxdh(),
                "fddbrxm", tp.getFddbrxm(), "hydm", tp.getHydm(), "nsrztdm", tp.getNsrztdm(),
                "yxqq", tp.getRegistered().format(DAY), "yxqz", "9999-12-31");
        return with(ok(), "jcxx", jcxx);
    }

    private static JSONObject rates(Taxpayer tp) {
        JSONArray list = new JSONArray();
        for (String rate : tp.getRates()) {
            list.add(with(new JSONObject(new LinkedHashMap<>()), "csxz", "1", "slzsl", rate, "yslbz", "N",
                    "dyysl", rate, "cszt", "1", "yxqq", tp.getRegistered().format(DAY), "yxqz", "9999-12-31",
                    "tyrq", ""));
        }
        return with(ok(), "slzslList", list);
    }

    /** XZTHSXED: sqlx "0" downloads sqed out of kysyed, "1" returns it out of the downloaded-unused part. */
    private static JSONObject sxed(Taxpayer tp, JSONObject req) {
        BigDecimal sqed;
        try {
            sqed = req.getBigDecimal("sqed");
        } catch (RuntimeException e) {
            sqed = null;
        }
        String sqlx = req.getString("sqlx");
        if (sqed == null || sqed.signum() <= 0 || !("0".equals(sqlx) || "1".equals(sqlx))) {
            return result("03", "参数错误: sqed 必须为正数, sqlx 为 0 或 1");
        }
        if ("0".equals(sqlx)) {
            if (!"N".equals(tp.getZtsxbz())) {
                return result("01", "授信额度已暂停");
            }
            if (sqed.compareTo(tp.getKysyed()) > 0) {
                return result("01", "申请额度" + sqed.toPlainString() + "超过可用额度" + tp.getKysyed().toPlainString());
            }
            tp.setKysyed(tp.getKysyed().subtract(sqed));
            tp.setYxzed(tp.getYxzed().add(sqed));
            tp.setYxzwsyed(tp.getYxzwsyed().add(sqed));
        } else {
            if (sqed.compareTo(tp.getYxzwsyed()) > 0) {
                return result("01", "退回额度" + sqed.toPlainString() + "超过已下载未使用额度"
                        + tp.getYxzwsyed().toPlainString());
            }
            tp.setKysyed(tp.getKysyed().add(sqed));
            tp.setYxzed(tp.getYxzed().subtract(sqed));
            tp.setYxzwsyed(tp.getYxzwsyed().subtract(sqed));
        }
        return with(ok(), "syqjq", tp.getSyqjq().format(TIME), "syqjz", tp.getSyqjz().format(TIME), "sqed", sqed);
    }

    /** LYFPHM: lysl consecutive 20-digit numbers (yy + 18-digit counter) after the last one handed out. */
    private static JSONObject numberPack(Taxpayer tp, JSONObject req) {
        Integer lysl;
        try {
            lysl = req.getInteger("lysl");
        } catch (RuntimeException e) {
            lysl = null;
        }
        if (lysl == null || lysl <= 0 || lysl > 10000) {
            return result("03", "参数错误: lysl 必须在 1 到 10000 之间");
        }
        String yy = LocalDate.now().format(DateTimeFormatter.ofPattern("yy"));
        long first = tp.lastInvoiceCounter + 1;
        tp.lastInvoiceCounter += lysl;
        return with(ok(), "fpqshm", yy + String.format("%018d", first),
                "fpzzhm", yy + String.format("%018d", tp.lastInvoiceCounter), "lysl", lysl);
    }

    /**
     * QDFPSC: every element must be an invoice object of the first one's nsrsbh ("03" otherwise).
     * The invoices are stored under a new sllsh and judged now: "02" when the buyer number is
     * non-blank and unknown here, "03" when its fphm was accepted before, "00" otherwise. An accepted
     * invoice uses hjje of the seller's downloaded-unused credit (yxzwsyed, not below zero).
     */
    private JSONObject upload(Object request) {
        JSONArray invoices = (JSONArray) request;
        if (invoices.isEmpty()) {
            return result("03", "参数错误: 上传内容为空");
        }
        String nsrsbh = invoices.get(0) instanceof JSONObject first ? first.getString("nsrsbh") : null;
        for (Object o : invoices) {
            if (!(o instanceof JSONObject inv) || !Objects.equals(inv.getString("nsrsbh"), nsrsbh)) {
                return result("03", "参数错误: 每张发票须为对象, 且纳税人识别号相同");
            }
        }
        Taxpayer tp = nsrsbh == null ? null : taxpayers.get(nsrsbh);
        if (tp == null) {
            return result("02", "纳税人识别号不存在: " + nsrsbh);
        }
        JSONArray results = new JSONArray();
        for (Object o : invoices) {
            JSONObject inv = (JSONObject) o;
            String buyer = inv.getString("gmfnsrsbh");
            boolean refused = StringUtils.isNotBlank(buyer) && !taxpayers.containsKey(buyer);
            boolean repeat = !refused && !tp.uploaded.add(inv.getString("fphm"));
            if (!refused && !repeat && inv.getBigDecimal("hjje") != null) {
                synchronized (tp) {
                    tp.setYxzwsyed(tp.getYxzwsyed().subtract(inv.getBigDecimal("hjje")).max(BigDecimal.ZERO));
                }
            }
            results.add(with(new JSONObject(new LinkedHashMap<>()), "fphm", inv.getString("fphm"),
                    "status", refused ? "02" : repeat ? "03" : "00",
                    "message", refused ? "购买方纳税人识别号不存在" : repeat ? "重复上传" : "成功"));
        }
        String sllsh = nextSerial();
        uploads.put(sllsh, new Upload(nsrsbh, results));
        return with(ok(), "sllsh", sllsh);
    }

    // ---------------------------------------------------------------- collect / deduct batches

    private static String owner(JSONObject req) {
        for (String key : List.of("nsrsbh", "kjywrsbh", "gfsbh")) {
            if (StringUtils.isNotBlank(req.getString(key))) {
                return req.getString(key);
            }
        }
        return null;
    }

    private JSONObject apply(String code, String serialField, JSONObject req) {
        String nsrsbh = owner(req);
        if (nsrsbh == null) {
            return result("03", "纳税人识别号为空");
        }
        String serial = nextSerial();
        batches.put(serial, new Batch(code, serialField, serial, nsrsbh, (JSONObject) req.clone(),
                LocalDateTime.now()));
        return with(ok(), serialField, serial);
    }

    private JSONObject feedback(String applyCode, JSONObject req) {
        Batch batch = null;
        for (String field : List.of("lsh", "pclsh")) {
            Batch b = req.getString(field) == null ? null : batches.get(req.getString(field));
            if (b != null && b.serialField().equals(field)) {
                batch = b;
            }
        }
        String nsrsbh = owner(req);
        if (batch == null || !batch.code().equals(applyCode) || nsrsbh != null && !nsrsbh.equals(batch.nsrsbh())) {
            return result("01", "批次不存在");
        }
        JSONObject data = (JSONObject) batch.request().clone();
        data.putAll(summary(batch));
        if (req.containsKey("packageno")) {
            data.put("packageno", req.get("packageno"));
        }
        return with(data, "returncode", "00", "returnmsg", "成功");
    }

    private static JSONObject summary(Batch b) {
        return with(new JSONObject(new LinkedHashMap<>()), "jkbm", b.code(), b.serialField(), b.serial(),
                "nsrsbh", b.nsrsbh(), "clzt", "02", "sqsj", b.opened().format(TIME));
    }

    /**
     * Record queries: the records registered for that nsrsbh under the code whose date lies between
     * the asked dates (yyyyMMdd) and whose fplx, when asked, is the one asked.
     */
    private JSONObject records(String code, String[] route, JSONObject req) {
        Taxpayer tp = taxpayers.get(owner(req));
        JSONArray list = new JSONArray();
        for (JSONObject r : tp == null ? List.<JSONObject>of() : tp.getRecords(code)) {
            String day = r.getString(route[1]);
            if (day.compareTo(req.getString(route[2])) >= 0 && day.compareTo(req.getString(route[3])) <= 0
                    && (!req.containsKey("fplx") || req.getString("fplx").equals(r.getString("fplx")))) {
                list.add(r);
            }
        }
        return with(ok(), "nsrsbh", owner(req), "total", list.size(), "dataList", list);
    }

    /** Plain queries: the batches opened for that nsrsbh under the related apply codes (plus the tax period). */
    private JSONObject query(String code, String[] applyCodes, JSONObject req) {
        String nsrsbh = owner(req);
        if (nsrsbh == null) {
            return result("03", "纳税人识别号为空");
        }
        String period = LocalDate.now().format(MONTH);
        JSONArray list = new JSONArray();
        boolean counted = false;
        boolean confirmed = false;
        for (Batch b : batches.values()) {
            if (b.nsrsbh().equals(nsrsbh) && Arrays.asList(applyCodes).contains(b.code())) {
                list.add(summary(b));
                if (b.opened().format(MONTH).equals(period)) {
                    counted |= "SQCXDKTJ".equals(b.code());
                    confirmed |= "SQQRDKTJ".equals(b.code());
                }
            }
        }
        JSONObject data = with(ok(), "nsrsbh", nsrsbh, "total", list.size(), "dataList", list);
        if (code.startsWith("HQDQSKSSQ")) {
            data.put("skssq", period);
        }
        if ("HQDQSKSSQYDQSKSSQTJZT".equals(code)) {
            data.put("dqskssq", period);
            data.put("tjzt", confirmed ? "02" : counted ? "01" : "00");
        }
        return data;
    }
}

// Replacement for the tax platform (lqpt) used by tests and the example; not the real service.
package stub.lqpt;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * State the replacement server keeps for one tax number. Every reply about this taxpayer is
 * computed from these fields; tests change them through the setters. Credit figures keep the
 * invariant kysyed + yxzed = bysxed (download moves kysyed to yxzed, return moves it back).
 */
public class Taxpayer {

    private final String nsrsbh;
    private final LocalDate registered = LocalDate.now();
    private final long seq;
    private String nsrmc;
    private String nsrlx = "1";
    private String scjydz;
    private String zcdlxdh;
    private String fddbrxm;
    private String hydm = "6510";
    private String nsrztdm = "03";
    private String fxnsrlx = "02";
    private String nsrxydj = "A";
    private String nsryjjb = "03";
    private String fxnasrbz = "N";
    private String ztsxbz = "N";
    private BigDecimal bysxed = new BigDecimal("1000000.00");
    private BigDecimal kysyed = bysxed;
    private BigDecimal yxzed = BigDecimal.ZERO;
    private BigDecimal yxzwsyed = BigDecimal.ZERO;
    private LocalDateTime syqjq = LocalDate.now().atStartOfDay();
    private LocalDateTime syqjz = LocalDate.now().with(TemporalAdjusters.lastDayOfMonth()).atTime(LocalTime.of(23, 59, 59));
    private final List<String> rates = new ArrayList<>(List.of("0.13", "0.09", "0.06"));
    private final List<JSONObject> codes = new ArrayList<>();
    private final Map<String, List<JSONObject>> records = new HashMap<>();
    /** Last 18-digit counter value handed out in a number pack; 10^17 + seq * 10^12 keeps taxpayers apart. */
    long lastInvoiceCounter;
    /** Invoice numbers of accepted uploads; a repeat of one is answered 03. */
    final Set<String> uploaded = new HashSet<>();

    Taxpayer(String nsrsbh, String nsrmc, long seq) {
        this.nsrsbh = nsrsbh;
        this.nsrmc = nsrmc;
        this.seq = seq;
        this.lastInvoiceCounter = 100_000_000_000_000_000L + seq * 1_000_000_000_000L;
        addCode("1010101020000000000", "稻谷", "0.09", "0111");
        addCode("3040201990000000000", "其他软件服务", "0.06", "6510");
    }

    /** Adds a classification code with one industry entry; the returned object may be edited further. */
    public synchronized JSONObject addCode(String bm, String mc, String zzssl, String industry) {
        JSONObject hy = new JSONObject();
        hy.put("hydm", industry);
        hy.put("dydhy", industry);
        hy.put("hydydzspm1", "1010" + industry);
        hy.put("hydydzsmc1", mc);
        JSONObject code = new JSONObject();
        code.put("sphfwssflhbbm", bm);
        code.put("sphfwmc", mc);
        code.put("sphfwfljc", mc);
        code.put("zzssl", zzssl);
        code.put("zsl", zzssl);
        code.put("sfhzx", "Y");
        code.put("qyrq", registered.toString());
        code.put("zspmList", new JSONArray(new ArrayList<>(List.of(hy))));
        codes.add(code);
        return code;
    }

    /** Live list of rates (e.g. "0.13"); callers may clear or change it. */
    public synchronized List<String> getRates() { return rates; }

    /** Live list of classification-code objects (the ssbmList items); callers may clear or change it. */
    public synchronized List<JSONObject> getCodes() { return codes; }

    /** Live list of the records a collect query lists (FPTSTXXXCX, PLCKZNXFPXXCX, PLCKZNXHGJKSXXCX); callers add to it. */
    public synchronized List<JSONObject> getRecords(String code) { return records.computeIfAbsent(code, c -> new ArrayList<>()); }

    /** Sets the monthly total; kysyed becomes the part not yet downloaded (bysxed - yxzed). */
    public synchronized void setBysxed(BigDecimal bysxed) {
        this.bysxed = bysxed;
        this.kysyed = bysxed.subtract(yxzed);
    }

    public String getNsrsbh() { return nsrsbh; }
    public LocalDate getRegistered() { return registered; }
    public long getSeq() { return seq; }
    public synchronized String getNsrmc() { return nsrmc; }
    public synchronized String getNsrlx() { return nsrlx; }
    public synchronized String getScjydz() { return scjydz; }
    public synchronized String getZcdlxdh() { return zcdlxdh; }
    public synchronized String getFddbrxm() { return fddbrxm; }
    public synchronized String getHydm() { return hydm; }
    public synchronized String getNsrztdm() { return nsrztdm; }
    public synchronized void setNsrztdm(String v) { nsrztdm = v; }
    public synchronized String getFxnsrlx() { return fxnsrlx; }
    public synchronized void setFxnsrlx(String v) { fxnsrlx = v; }
    public synchronized String getNsrxydj() { return nsrxydj; }
    public synchronized void setNsrxydj(String v) { nsrxydj = v; }
    public synchronized String getNsryjjb() { return nsryjjb; }
    public synchronized void setNsryjjb(String v) { nsryjjb = v; }
    public synchronized String getFxnasrbz() { return fxnasrbz; }
    public synchronized void setFxnasrbz(String v) { fxnasrbz = v; }
    public synchronized String getZtsxbz() { return ztsxbz; }
    public synchronized BigDecimal getBysxed() { return bysxed; }
    public synchronized BigDecimal getKysyed() { return kysyed; }
    public synchronized void setKysyed(BigDecimal v) { kysyed = v; }
    public synchronized BigDecimal getYxzed() { return yxzed; }
    public synchronized void setYxzed(BigDecimal v) { yxzed = v; }
    public synchronized BigDecimal getYxzwsyed() { return yxzwsyed; }
    public synchronized void setYxzwsyed(BigDecimal v) { yxzwsyed = v; }
    public synchronized LocalDateTime getSyqjq() { return syqjq; }
    public synchronized void setSyqjq(LocalDateTime v) { syqjq = v; }
    public synchronized LocalDateTime getSyqjz() { return syqjz; }
    public synchronized void setSyqjz(LocalDateTime v) { syqjz = v; }
}

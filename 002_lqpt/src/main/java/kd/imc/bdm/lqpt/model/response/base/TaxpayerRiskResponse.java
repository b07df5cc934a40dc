/*
 * Holds a taxpayer's risk type, credit grade, warning level and risk flag as four Strings, and
 * toString renders all four.
 */
package kd.imc.bdm.lqpt.model.response.base;

/**
 * 纳税人风险信息
 */
public class TaxpayerRiskResponse {

    // 风险纳税人类型
    private String fxnsrlx;
    // 纳税人信用等级
    private String nsrxydj;
    // 纳税人预警级别
    private String nsryjjb;
    // 风险纳税人标志
    private String fxnasrbz;

    public String getFxnsrlx() {
        return fxnsrlx;
    }

    public void setFxnsrlx(String fxnsrlx) {
        this.fxnsrlx = fxnsrlx;
    }

    public String getNsrxydj() {
        return nsrxydj;
    }

    public void setNsrxydj(String nsrxydj) {
        this.nsrxydj = nsrxydj;
    }

    public String getNsryjjb() {
        return nsryjjb;
    }

    public void setNsryjjb(String nsryjjb) {
        this.nsryjjb = nsryjjb;
    }

    public String getFxnasrbz() {
        return fxnasrbz;
    }

    public void setFxnasrbz(String fxnasrbz) {
        this.fxnasrbz = fxnasrbz;
    }

    /**
     * Builds the text by plain concatenation, so unset fields print as null; for example, with
     * only fxnsrlx set to A the result is TaxpayerRiskResponse{fxnsrlx=A, nsrxydj=null,
     * nsryjjb=null, fxnasrbz=null}.
     */
    @Override
    public String toString() {
        return "TaxpayerRiskResponse{"
                + "fxnsrlx=" + fxnsrlx
                + ", nsrxydj=" + nsrxydj
                + ", nsryjjb=" + nsryjjb
                + ", fxnasrbz=" + fxnasrbz
                + "}";
    }
}

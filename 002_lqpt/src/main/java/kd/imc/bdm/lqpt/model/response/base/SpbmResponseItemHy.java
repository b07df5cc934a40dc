/*
 * One industry row under a tax classification code, pairing an industry code and name with up to
 * two levy items, each given as a code and a name. The numbered pairs are separate fields rather
 * than a list, so there is no slot for a third item, and an absent second pair is simply null.
 */
package kd.imc.bdm.lqpt.model.response.base;

/**
 * 商品税收分类编码-行业征收品目
 */
public class SpbmResponseItemHy {

    // 行业代码
    private String hydm;
    // 对应的行业
    private String dydhy;
    // 行业对应征收品目1
    private String hydydzspm1;
    // 行业对应征收品目名称1
    private String hydydzsmc1;
    // 行业对应征收品目2
    private String hydydzspm2;
    // 行业对应征收品目名称2
    private String hydydzsmc2;

    public String getHydm() {
        return hydm;
    }

    public void setHydm(String hydm) {
        this.hydm = hydm;
    }

    public String getDydhy() {
        return dydhy;
    }

    public void setDydhy(String dydhy) {
        this.dydhy = dydhy;
    }

    /**
     * The code in hydydzspm1 goes with the name in hydydzsmc1; keep the numeric suffixes matched
     * when copying values.
     */
    public String getHydydzspm1() {
        return hydydzspm1;
    }

    public void setHydydzspm1(String hydydzspm1) {
        this.hydydzspm1 = hydydzspm1;
    }

    public String getHydydzsmc1() {
        return hydydzsmc1;
    }

    public void setHydydzsmc1(String hydydzsmc1) {
        this.hydydzsmc1 = hydydzsmc1;
    }

    public String getHydydzspm2() {
        return hydydzspm2;
    }

    public void setHydydzspm2(String hydydzspm2) {
        this.hydydzspm2 = hydydzspm2;
    }

    public String getHydydzsmc2() {
        return hydydzsmc2;
    }

    public void setHydydzsmc2(String hydydzsmc2) {
        this.hydydzsmc2 = hydydzsmc2;
    }
}

/*
 * One available tax or levy rate with its parameter nature, preferential flag, original rate,
 * status and validity dates. Every value, including the rate and the dates, is a String, so no
 * numeric or date parsing happens here.
 */
package kd.imc.bdm.lqpt.model.response.base;

/**
 * 可用税率明细
 */
public class SlvResponseItem {

    // 参数性质
    private String csxz;
    // 税率/征收率
    private String slzsl;
    // 优惠税率标志
    private String yslbz;
    // 对应原税率
    private String dyysl;
    // 参数状态
    private String cszt;
    // 有效期起
    private String yxqq;
    // 有效期止
    private String yxqz;
    // 停用日期
    private String tyrq;

    public String getCsxz() {
        return csxz;
    }

    public void setCsxz(String csxz) {
        this.csxz = csxz;
    }

    /**
     * The rate is text and must be converted before it is used in any arithmetic.
     */
    public String getSlzsl() {
        return slzsl;
    }

    public void setSlzsl(String slzsl) {
        this.slzsl = slzsl;
    }

    public String getYslbz() {
        return yslbz;
    }

    public void setYslbz(String yslbz) {
        this.yslbz = yslbz;
    }

    public String getDyysl() {
        return dyysl;
    }

    public void setDyysl(String dyysl) {
        this.dyysl = dyysl;
    }

    public String getCszt() {
        return cszt;
    }

    public void setCszt(String cszt) {
        this.cszt = cszt;
    }

    public String getYxqq() {
        return yxqq;
    }

    public void setYxqq(String yxqq) {
        this.yxqq = yxqq;
    }

    /**
     * yxqq and yxqz compare only as strings unless converted, and string order matches date order
     * only for fixed-width formats.
     */
    public String getYxqz() {
        return yxqz;
    }

    public void setYxqz(String yxqz) {
        this.yxqz = yxqz;
    }

    public String getTyrq() {
        return tyrq;
    }

    public void setTyrq(String tyrq) {
        this.tyrq = tyrq;
    }
}

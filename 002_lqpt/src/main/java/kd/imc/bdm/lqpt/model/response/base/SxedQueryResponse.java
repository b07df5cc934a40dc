/*
 * Credit quota snapshot for one period: suspension flag, the month's quota, remaining usable
 * amount, downloaded amount and downloaded-but-unused amount. The amounts are independent
 * BigDecimals, so this class neither checks nor computes any relation among them.
 */
package kd.imc.bdm.lqpt.model.response.base;

import java.math.BigDecimal;

/**
 * 授信额度查询结果
 */
public class SxedQueryResponse {

    // 暂停授信标志
    private String ztsxbz;
    // 本月授信额度
    private BigDecimal bysxed;
    // 可用剩余额度
    private BigDecimal kysyed;
    // 已下载额度
    private BigDecimal yxzed;
    // 已下载未使用额度
    private BigDecimal yxzwsyed;
    // 属期 yyyyMM
    private String sq;

    public String getZtsxbz() {
        return ztsxbz;
    }

    /**
     * ztsxbz is a text flag and is compared as a String, never read as a boolean.
     */
    public void setZtsxbz(String ztsxbz) {
        this.ztsxbz = ztsxbz;
    }

    public BigDecimal getBysxed() {
        return bysxed;
    }

    public void setBysxed(BigDecimal bysxed) {
        this.bysxed = bysxed;
    }

    public BigDecimal getKysyed() {
        return kysyed;
    }

    public void setKysyed(BigDecimal kysyed) {
        this.kysyed = kysyed;
    }

    public BigDecimal getYxzed() {
        return yxzed;
    }

    public void setYxzed(BigDecimal yxzed) {
        this.yxzed = yxzed;
    }

    public BigDecimal getYxzwsyed() {
        return yxzwsyed;
    }

    public void setYxzwsyed(BigDecimal yxzwsyed) {
        this.yxzwsyed = yxzwsyed;
    }

    /**
     * sq is a String whose format is not validated, so any text is stored as is.
     */
    public String getSq() {
        return sq;
    }

    public void setSq(String sq) {
        this.sq = sq;
    }
}

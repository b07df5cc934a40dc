/*
 * One tax classification code entry: the merged goods-and-services code, its names, its parent
 * code, VAT and consumption-tax rules, dates, and a nested list of industry levy rows. Every
 * scalar is a String, so rates, flags and dates are not parsed or validated here. zspmList
 * attaches SpbmResponseItemHy rows to the entry, and both the list and its rows are shared by
 * reference with whoever set them.
 */
package kd.imc.bdm.lqpt.model.response.base;

import java.util.List;

/**
 * 商品税收分类编码明细
 */
public class SpbmResponseItem {

    // 商品和服务税收分类合并编码
    private String sphfwssflhbbm;
    // 商品和服务名称
    private String sphfwmc;
    // 父级编码
    private String fjbm;
    // 特定业务类型代码
    private String tdyslxdm;
    // 差额征税
    private String cezs;
    // 标志
    private String bzs;
    // 即征即退代码
    private String jzjtdm;
    // 商品和服务分类简称
    private String sphfwfljc;
    // 说明
    private String sm;
    // 增值税税率
    private String zzssl;
    // 征收率
    private String zsl;
    // 增值税特殊管理
    private String zzstsgl;
    // 增值税政策依据
    private String zzszcyj;
    // 增值税特殊内容代码
    private String zzstsnrdm;
    // 消费税管理
    private String xfsgl;
    // 消费税政策依据
    private String xfszcyj;
    // 消费税特殊内容代码
    private String xfstsnrdm;
    // 关键字
    private String gjz;
    // 是否汇总项
    private String sfhzx;
    // 对应统计局编码
    private String dytjjbm;
    // 海关进出口商品品目
    private String hgjcksppm;
    // 启用日期
    private String qyrq;
    // 停用日期
    private String tyrq;
    // 行业征收品目列表
    private List<SpbmResponseItemHy> zspmList;

    public String getSphfwssflhbbm() {
        return sphfwssflhbbm;
    }

    public void setSphfwssflhbbm(String sphfwssflhbbm) {
        this.sphfwssflhbbm = sphfwssflhbbm;
    }

    public String getSphfwmc() {
        return sphfwmc;
    }

    public void setSphfwmc(String sphfwmc) {
        this.sphfwmc = sphfwmc;
    }

    /**
     * fjbm holds the parent's code only as text; no reference to a parent entry object is kept.
     */
    public String getFjbm() {
        return fjbm;
    }

    public void setFjbm(String fjbm) {
        this.fjbm = fjbm;
    }

    public String getTdyslxdm() {
        return tdyslxdm;
    }

    public void setTdyslxdm(String tdyslxdm) {
        this.tdyslxdm = tdyslxdm;
    }

    public String getCezs() {
        return cezs;
    }

    public void setCezs(String cezs) {
        this.cezs = cezs;
    }

    /**
     * bzs is a flag string whose values this class does not interpret.
     */
    public String getBzs() {
        return bzs;
    }

    public void setBzs(String bzs) {
        this.bzs = bzs;
    }

    public String getJzjtdm() {
        return jzjtdm;
    }

    public void setJzjtdm(String jzjtdm) {
        this.jzjtdm = jzjtdm;
    }

    public String getSphfwfljc() {
        return sphfwfljc;
    }

    public void setSphfwfljc(String sphfwfljc) {
        this.sphfwfljc = sphfwfljc;
    }

    public String getSm() {
        return sm;
    }

    public void setSm(String sm) {
        this.sm = sm;
    }

    /**
     * The VAT rate is kept as text and is not converted; convert it before any arithmetic, and
     * expect null until it is set.
     */
    public String getZzssl() {
        return zzssl;
    }

    public void setZzssl(String zzssl) {
        this.zzssl = zzssl;
    }

    /**
     * zsl is stored separately from zzssl, and nothing here chooses between them, so the caller
     * decides which one applies.
     */
    public String getZsl() {
        return zsl;
    }

    public void setZsl(String zsl) {
        this.zsl = zsl;
    }

    public String getZzstsgl() {
        return zzstsgl;
    }

    public void setZzstsgl(String zzstsgl) {
        this.zzstsgl = zzstsgl;
    }

    public String getZzszcyj() {
        return zzszcyj;
    }

    public void setZzszcyj(String zzszcyj) {
        this.zzszcyj = zzszcyj;
    }

    public String getZzstsnrdm() {
        return zzstsnrdm;
    }

    public void setZzstsnrdm(String zzstsnrdm) {
        this.zzstsnrdm = zzstsnrdm;
    }

    public String getXfsgl() {
        return xfsgl;
    }

    public void setXfsgl(String xfsgl) {
        this.xfsgl = xfsgl;
    }

    public String getXfszcyj() {
        return xfszcyj;
    }

    public void setXfszcyj(String xfszcyj) {
        this.xfszcyj = xfszcyj;
    }

    public String getXfstsnrdm() {
        return xfstsnrdm;
    }

    public void setXfstsnrdm(String xfstsnrdm) {
        this.xfstsnrdm = xfstsnrdm;
    }

    /**
     * gjz is a single String; if it holds several keywords, splitting them is left to the caller.
     */
    public String getGjz() {
        return gjz;
    }

    public void setGjz(String gjz) {
        this.gjz = gjz;
    }

    /**
     * sfhzx is text rather than a boolean, so it must be compared as a String.
     */
    public String getSfhzx() {
        return sfhzx;
    }

    public void setSfhzx(String sfhzx) {
        this.sfhzx = sfhzx;
    }

    public String getDytjjbm() {
        return dytjjbm;
    }

    public void setDytjjbm(String dytjjbm) {
        this.dytjjbm = dytjjbm;
    }

    public String getHgjcksppm() {
        return hgjcksppm;
    }

    public void setHgjcksppm(String hgjcksppm) {
        this.hgjcksppm = hgjcksppm;
    }

    /**
     * qyrq and tyrq are unparsed Strings, and a null here means only that the value was never set.
     */
    public String getQyrq() {
        return qyrq;
    }

    public void setQyrq(String qyrq) {
        this.qyrq = qyrq;
    }

    public String getTyrq() {
        return tyrq;
    }

    public void setTyrq(String tyrq) {
        this.tyrq = tyrq;
    }

    /**
     * Returns the stored list itself, so adding or removing items through it changes this entry.
     */
    public List<SpbmResponseItemHy> getZspmList() {
        return zspmList;
    }

    /**
     * Stores the caller's list without copying it, so later changes to that list show up here;
     * null is accepted.
     */
    public void setZspmList(List<SpbmResponseItemHy> zspmList) {
        this.zspmList = zspmList;
    }
}

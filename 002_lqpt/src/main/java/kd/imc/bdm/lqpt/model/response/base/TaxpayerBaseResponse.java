/*
 * Carries taxpayer base information as a mutable bean. Every field but one is a String, and yxqq
 * is a java.util.Date. Each field has a getter and a setter that only read or write it, with no
 * check, conversion or default. All fields start null, so anything never set comes back as null.
 */
package kd.imc.bdm.lqpt.model.response.base;

import java.util.Date;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;

/**
 * The class parses nothing itself. The annotation with dataField jcxx is the only tie it declares
 * to a payload, and values get in only through the setters.
 */
@LqAbilityAnnotation(dataField = "jcxx")
public class TaxpayerBaseResponse {
    /**
     * 登记序号
     */
    private String djxh;
    private String ssdabh;
    /**
     * 纳税人名称
     */
    private String nsrmc;
    /**
     * 纳税人类型
     */
    private String nsrlx;
    /**
     * 生产经营地址
     */
    private String scjydz;
    /**
     * 邮政编码
     */
    private String zcdyzbm;
    /**
     * 注册电话
     */
    private String zcdlxdh;
    /**
     * 法定代表人姓名
     */
    private String fddbrxm;
    /**
     * 登记注册类型代码
     */
    private String djzclxdm;
    /**
     * 行业代码
     */
    private String hydm;
    /**
     * 所属税务局（所）
     */
    private String qxjswjgdm;
    /**
     * 主管税务科所
     */
    private String zgswskfjdm;
    /**
     * 主管税务科所名称
     */
    private String zgswskfjmc;
    /**
     * 财务负责人
     */
    private String cwfzrxm;
    /**
     * 开户行名称
     */
    private String khhmc;
    /**
     * 银行账号
     */
    private String yhzh;
    /**
     * 办税人
     */
    private String bsrxm;
    private String xdpsdqybz;
    /**
     * 出口企业分类代码
     */
    private String ckqyfldm;
    private String zfjglxdm;
    private String yhyywddm;
    /**
     * 纳税人状态代码
     */
    private String nsrztdm;
    /**
     * 有效期起
     */
    private Date yxqq;
    /**
     * 有效期止
     */
    private String yxqz;
    private String qyhyxzdm;
    /**
     * 消费税纳税人类型代码
     */
    private String xfsnsrlxdm;

    public String getDjxh() {
        return this.djxh;
    }

    /**
     * Setters accept null and blank values alike, and a second call simply overwrites the first.
     * No setter touches any field but its own.
     */
    public void setDjxh(String djxh) {
        this.djxh = djxh;
    }

    public String getSsdabh() {
        return this.ssdabh;
    }

    public void setSsdabh(String ssdabh) {
        this.ssdabh = ssdabh;
    }

    public String getNsrmc() {
        return this.nsrmc;
    }

    public void setNsrmc(String nsrmc) {
        this.nsrmc = nsrmc;
    }

    public String getNsrlx() {
        return this.nsrlx;
    }

    public void setNsrlx(String nsrlx) {
        this.nsrlx = nsrlx;
    }

    public String getScjydz() {
        return this.scjydz;
    }

    public void setScjydz(String scjydz) {
        this.scjydz = scjydz;
    }

    public String getZcdyzbm() {
        return this.zcdyzbm;
    }

    public void setZcdyzbm(String zcdyzbm) {
        this.zcdyzbm = zcdyzbm;
    }

    public String getZcdlxdh() {
        return this.zcdlxdh;
    }

    public void setZcdlxdh(String zcdlxdh) {
        this.zcdlxdh = zcdlxdh;
    }

    public String getFddbrxm() {
        return this.fddbrxm;
    }

    public void setFddbrxm(String fddbrxm) {
        this.fddbrxm = fddbrxm;
    }

    public String getDjzclxdm() {
        return this.djzclxdm;
    }

    public void setDjzclxdm(String djzclxdm) {
        this.djzclxdm = djzclxdm;
    }

    public String getHydm() {
        return this.hydm;
    }

    public void setHydm(String hydm) {
        this.hydm = hydm;
    }

    public String getQxjswjgdm() {
        return this.qxjswjgdm;
    }

    public void setQxjswjgdm(String qxjswjgdm) {
        this.qxjswjgdm = qxjswjgdm;
    }

    public String getZgswskfjdm() {
        return this.zgswskfjdm;
    }

    public void setZgswskfjdm(String zgswskfjdm) {
        this.zgswskfjdm = zgswskfjdm;
    }

    public String getZgswskfjmc() {
        return this.zgswskfjmc;
    }

    public void setZgswskfjmc(String zgswskfjmc) {
        this.zgswskfjmc = zgswskfjmc;
    }

    public String getCwfzrxm() {
        return this.cwfzrxm;
    }

    public void setCwfzrxm(String cwfzrxm) {
        this.cwfzrxm = cwfzrxm;
    }

    public String getKhhmc() {
        return this.khhmc;
    }

    public void setKhhmc(String khhmc) {
        this.khhmc = khhmc;
    }

    public String getYhzh() {
        return this.yhzh;
    }

    public void setYhzh(String yhzh) {
        this.yhzh = yhzh;
    }

    public String getBsrxm() {
        return this.bsrxm;
    }

    public void setBsrxm(String bsrxm) {
        this.bsrxm = bsrxm;
    }

    public String getXdpsdqybz() {
        return this.xdpsdqybz;
    }

    public void setXdpsdqybz(String xdpsdqybz) {
        this.xdpsdqybz = xdpsdqybz;
    }

    public String getCkqyfldm() {
        return this.ckqyfldm;
    }

    public void setCkqyfldm(String ckqyfldm) {
        this.ckqyfldm = ckqyfldm;
    }

    public String getZfjglxdm() {
        return this.zfjglxdm;
    }

    public void setZfjglxdm(String zfjglxdm) {
        this.zfjglxdm = zfjglxdm;
    }

    public String getYhyywddm() {
        return this.yhyywddm;
    }

    public void setYhyywddm(String yhyywddm) {
        this.yhyywddm = yhyywddm;
    }

    public String getNsrztdm() {
        return this.nsrztdm;
    }

    public void setNsrztdm(String nsrztdm) {
        this.nsrztdm = nsrztdm;
    }

    /**
     * The validity start is the only Date field in the class, while its partner yxqz is a String,
     * so comparing or ordering the pair needs one side converted first.
     */
    public Date getYxqq() {
        return this.yxqq;
    }

    /**
     * The Date reference is stored as passed, with no copy. Later changes to the caller's object
     * therefore show through getYxqq, and changes to the object that getter returns show up here
     * too.
     */
    public void setYxqq(Date yxqq) {
        this.yxqq = yxqq;
    }

    public String getYxqz() {
        return this.yxqz;
    }

    /**
     * No format is enforced on the end of validity; whatever text is set, including null or an
     * empty string, is returned unchanged.
     */
    public void setYxqz(String yxqz) {
        this.yxqz = yxqz;
    }

    public String getQyhyxzdm() {
        return this.qyhyxzdm;
    }

    public void setQyhyxzdm(String qyhyxzdm) {
        this.qyhyxzdm = qyhyxzdm;
    }

    public String getXfsnsrlxdm() {
        return this.xfsnsrlxdm;
    }

    public void setXfsnsrlxdm(String xfsnsrlxdm) {
        this.xfsnsrlxdm = xfsnsrlxdm;
    }
}

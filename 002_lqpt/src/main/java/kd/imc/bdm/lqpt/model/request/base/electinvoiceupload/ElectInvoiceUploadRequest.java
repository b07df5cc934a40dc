/*
 * Abstract base holding the header fields shared by list-invoice upload requests: invoice number,
 * issue date, seller name, buyer identity, three amounts and a platform number. Unlike the
 * concrete requests beside it, it has no LqAbilityAnnotation of its own, and because it is
 * abstract it can only be created through a subclass. Each field is set and read on its own, with
 * no validation.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import java.math.BigDecimal;

import kd.imc.bdm.lqpt.model.request.LqptRequest;

/**
 * 清单发票上传请求公共要素
 */
public abstract class ElectInvoiceUploadRequest extends LqptRequest {

    // 发票号码
    private String fphm;
    // 开票日期
    private String kprq;
    // 销售方名称
    private String xsfmc;
    // 购买方纳税人识别号
    private String gmfnsrsbh;
    // 购买方名称
    private String gmfmc;
    // 合计金额
    private BigDecimal hjje;
    // 合计税额
    private BigDecimal hjse;
    // 价税合计
    private BigDecimal jshj;
    // 平台编号
    private String ptbh;

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getKprq() {
        return kprq;
    }

    /**
     * kprq is free text, and no date format is parsed or checked here.
     */
    public void setKprq(String kprq) {
        this.kprq = kprq;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getGmfmc() {
        return gmfmc;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
    }

    public BigDecimal getHjje() {
        return hjje;
    }

    public void setHjje(BigDecimal hjje) {
        this.hjje = hjje;
    }

    public BigDecimal getHjse() {
        return hjse;
    }

    public void setHjse(BigDecimal hjse) {
        this.hjse = hjse;
    }

    public BigDecimal getJshj() {
        return jshj;
    }

    /**
     * Nothing derives jshj from hjje and hjse, so callers must set all three; for example, hjje
     * 100.00 and hjse 13.00 give a jshj of 113.00 only if the caller supplies that value.
     */
    public void setJshj(BigDecimal jshj) {
        this.jshj = jshj;
    }

    public String getPtbh() {
        return ptbh;
    }

    public void setPtbh(String ptbh) {
        this.ptbh = ptbh;
    }
}

/*
 * Holds the real-estate-sale elements of an uploaded invoice as four independent Strings. kdsbz
 * also appears in the construction elements, so each type keeps its own copy of the flag. mjdw is
 * free text, and no unit list is enforced.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys;

/**
 * 不动产销售特定要素
 */
public class ElecInvoiceUploadEstateSale {

    // 不动产地址
    private String bdcdz;
    // 跨地市标志
    private String kdsbz;
    // 产权证书号
    private String cqzsh;
    // 面积单位
    private String mjdw;

    public String getBdcdz() {
        return bdcdz;
    }

    public void setBdcdz(String bdcdz) {
        this.bdcdz = bdcdz;
    }

    public String getKdsbz() {
        return kdsbz;
    }

    public void setKdsbz(String kdsbz) {
        this.kdsbz = kdsbz;
    }

    public String getCqzsh() {
        return cqzsh;
    }

    public void setCqzsh(String cqzsh) {
        this.cqzsh = cqzsh;
    }

    public String getMjdw() {
        return mjdw;
    }

    public void setMjdw(String mjdw) {
        this.mjdw = mjdw;
    }
}

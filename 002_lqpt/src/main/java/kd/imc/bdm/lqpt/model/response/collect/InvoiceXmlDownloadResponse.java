/*
 * Holds the single value, lsh, returned when an invoice XML download is requested.
 */
package kd.imc.bdm.lqpt.model.response.collect;

/**
 * 发票文件(XML)下载申请结果
 */
public class InvoiceXmlDownloadResponse {

    // 流水号
    private String lsh;

    public String getLsh() {
        return lsh;
    }

    public void setLsh(String lsh) {
        this.lsh = lsh;
    }
}

/*
 * Result of a list-invoice upload, carrying the serial number to pass in
 * ElectInvoiceUploadResultRequest.
 */
package kd.imc.bdm.lqpt.model.response.base.electinvoiceupload;

/**
 * 清单发票上传结果
 */
public class ElectInvoiceUploadResponse {

    // 受理流水号
    private String sllsh;

    public String getSllsh() {
        return sllsh;
    }

    public void setSllsh(String sllsh) {
        this.sllsh = sllsh;
    }
}

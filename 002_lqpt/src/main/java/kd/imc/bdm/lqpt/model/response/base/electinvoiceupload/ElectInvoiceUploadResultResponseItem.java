/*
 * Outcome of one uploaded invoice: its number, a status code and a message.
 */
package kd.imc.bdm.lqpt.model.response.base.electinvoiceupload;

/**
 * 清单发票上传结果明细
 */
public class ElectInvoiceUploadResultResponseItem {

    // 发票号码
    private String fphm;
    // 状态 00成功 02失败 03重复上传
    private String status;
    // 结果信息
    private String message;

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    /**
     * status is a String, so writing "00".equals(item.getStatus()) handles a null status without
     * throwing.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

/*
 * Wraps the per-invoice upload outcomes; the list is held and returned by reference, and it is
 * null until set.
 */
package kd.imc.bdm.lqpt.model.response.base.electinvoiceupload;

import java.util.List;

/**
 * 清单发票上传结果查询
 */
public class ElectInvoiceUploadResultResponse {

    // 上传结果列表
    private List<ElectInvoiceUploadResultResponseItem> resultList;

    public List<ElectInvoiceUploadResultResponseItem> getResultList() {
        return resultList;
    }

    public void setResultList(List<ElectInvoiceUploadResultResponseItem> resultList) {
        this.resultList = resultList;
    }
}

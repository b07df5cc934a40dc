/*
 * Query for the outcome of a list-invoice upload, keyed by the serial number that
 * ElectInvoiceUploadResponse returns in its own sllsh field.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

/**
 * 开票能力-清单发票上传结果查询
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO, service = LqptInterfaceConstant.INTERFACE_CXQDFPSCJG)
public class ElectInvoiceUploadResultRequest extends LqptRequest {

    // 受理流水号
    private String sllsh;

    public String getSllsh() {
        return sllsh;
    }

    /**
     * Null or empty values are accepted without any check.
     */
    public void setSllsh(String sllsh) {
        this.sllsh = sllsh;
    }
}

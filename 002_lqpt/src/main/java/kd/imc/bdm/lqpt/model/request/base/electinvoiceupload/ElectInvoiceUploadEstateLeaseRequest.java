/*
 * Estate-lease upload request that adds two plain string fields, the address and the lease period,
 * to ElectInvoiceUploadRequest. It is the only variant tied to ABILITY_KAIPIAO_ESTATE_LEASE, and
 * it uses the same service and handler classes as the others.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;

/**
 * 开票能力-不动产租赁-清单发票上传
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO_ESTATE_LEASE, service = LqptInterfaceConstant.INTERFACE_QDFPSC, className = "kd.imc.bdm.lqpt.service.ability.ElectInvoiceUploadAbilityService", response = "kd.imc.bdm.lqpt.model.response.base.electinvoiceupload.ElectInvoiceUploadResponse")
public class ElectInvoiceUploadEstateLeaseRequest extends ElectInvoiceUploadRequest {

    // 不动产座落地址
    private String bdczldz;
    // 租赁期起止
    private String zlqqz;


    public String getBdczldz() {
        return bdczldz;
    }

    public void setBdczldz(String bdczldz) {
        this.bdczldz = bdczldz;
    }

    /**
     * The lease start and end come as one unparsed string, and no format is checked here.
     */
    public String getZlqqz() {
        return zlqqz;
    }

    public void setZlqqz(String zlqqz) {
        this.zlqqz = zlqqz;
    }
}

/*
 * Estate-sale upload request carrying one nested ElecInvoiceUploadEstateSale of sale-specific
 * elements. It shares ABILITY_KAIPIAO and QDFPSC with the build and oil variants, so its class,
 * not the codes, sets it apart.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys.ElecInvoiceUploadEstateSale;

/**
 * 开票能力-不动产-清单发票上传
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO, service = LqptInterfaceConstant.INTERFACE_QDFPSC, className = "kd.imc.bdm.lqpt.service.ability.ElectInvoiceUploadAbilityService", response = "kd.imc.bdm.lqpt.model.response.base.electinvoiceupload.ElectInvoiceUploadResponse")
public class ElectInvoiceUploadEstateSaleRequest extends ElectInvoiceUploadRequest {

    // 不动产销售特定要素
    private ElecInvoiceUploadEstateSale bdcxstdys;

    public ElecInvoiceUploadEstateSale getBdcxstdys() {
        return bdcxstdys;
    }

    /**
     * Stores the reference as given, so passing null clears the elements.
     */
    public void setBdcxstdys(ElecInvoiceUploadEstateSale bdcxstdys) {
        this.bdcxstdys = bdcxstdys;
    }
}

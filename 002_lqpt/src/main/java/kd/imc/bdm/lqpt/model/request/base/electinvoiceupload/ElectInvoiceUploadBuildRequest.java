/*
 * Upload request for construction services. It extends ElectInvoiceUploadRequest with one nested
 * object of construction-specific elements, and its annotation binds ability ABILITY_KAIPIAO and
 * service QDFPSC to the named service and response classes.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys.ElecInvoiceUploadBuildInfo;

/**
 * 开票能力-建筑服务-清单发票上传
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO, service = LqptInterfaceConstant.INTERFACE_QDFPSC, className = "kd.imc.bdm.lqpt.service.ability.ElectInvoiceUploadAbilityService", response = "kd.imc.bdm.lqpt.model.response.base.electinvoiceupload.ElectInvoiceUploadResponse")
public class ElectInvoiceUploadBuildRequest extends ElectInvoiceUploadRequest {

    // 建筑服务特定要素
    private ElecInvoiceUploadBuildInfo jzfwtdys;

    /**
     * Returns null until setJzfwtdys is called.
     */
    public ElecInvoiceUploadBuildInfo getJzfwtdys() {
        return jzfwtdys;
    }

    public void setJzfwtdys(ElecInvoiceUploadBuildInfo jzfwtdys) {
        this.jzfwtdys = jzfwtdys;
    }
}

package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;

/**
 * 开票能力-油品-清单发票上传
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO, service = LqptInterfaceConstant.INTERFACE_QDFPSC, className = "kd.imc.bdm.lqpt.service.ability.ElectInvoiceUploadAbilityService", response = "kd.imc.bdm.lqpt.model.response.base.electinvoiceupload.ElectInvoiceUploadResponse")
public class ElectInvoiceUploadOilRequest extends ElectInvoiceUploadRequest {

    // 油品暂无特定要素
}

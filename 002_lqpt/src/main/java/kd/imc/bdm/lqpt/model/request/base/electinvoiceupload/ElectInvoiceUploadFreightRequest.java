/*
 * Freight upload request that adds a list of ElecInvoiceUploadFreight rows under
 * ABILITY_KAIPIAO_FREIGHT. The list field carries a BeanFieldAnnotation that names the dynamic
 * field freights and the row class, linking the rows to that field name.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import java.util.List;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys.ElecInvoiceUploadFreight;

/**
 * 开票能力-运费-清单发票上传
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO_FREIGHT, service = LqptInterfaceConstant.INTERFACE_QDFPSC, className = "kd.imc.bdm.lqpt.service.ability.ElectInvoiceUploadAbilityService", response = "kd.imc.bdm.lqpt.model.response.base.electinvoiceupload.ElectInvoiceUploadResponse")
public class ElectInvoiceUploadFreightRequest extends ElectInvoiceUploadRequest {

    // 运费特定要素
    @BeanFieldAnnotation(dynamicFiled = "freights", classType = ElecInvoiceUploadFreight.class)
    private List<ElecInvoiceUploadFreight> ysmxList;

    /**
     * Returns the live list, or null if it was never set, so callers that add rows change this
     * request.
     */
    public List<ElecInvoiceUploadFreight> getYsmxList() {
        return ysmxList;
    }

    public void setYsmxList(List<ElecInvoiceUploadFreight> ysmxList) {
        this.ysmxList = ysmxList;
    }
}

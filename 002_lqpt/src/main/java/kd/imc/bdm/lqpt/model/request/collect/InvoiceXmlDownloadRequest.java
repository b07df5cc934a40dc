/*
 * Request under the collection ability that asks for an invoice's XML file by invoice number and
 * issue date, on behalf of the taxpayer given in sqrsbh. All three fields are Strings stored
 * without checks, so any date formatting is left to the caller.
 */
package kd.imc.bdm.lqpt.model.request.collect;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

/**
 * 归集能力-发票文件(XML)下载申请
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_GUIJI, service = LqptInterfaceConstant.INVOICE_XML_DOWNLOAD)
public class InvoiceXmlDownloadRequest extends LqptRequest {

    // 发票号码
    private String fphm;
    // 开票日期
    private String kprq;
    // 申请人识别号
    private String sqrsbh;

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getKprq() {
        return kprq;
    }

    public void setKprq(String kprq) {
        this.kprq = kprq;
    }

    public String getSqrsbh() {
        return sqrsbh;
    }

    public void setSqrsbh(String sqrsbh) {
        this.sqrsbh = sqrsbh;
    }
}

/*
 * Request for claiming invoice numbers under the INTERFACE_LYFPHM service named in its annotation;
 * the only field it adds is the count to claim.
 */
package kd.imc.bdm.lqpt.model.request.base;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

/**
 * 开票能力-领用发票号码
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO, service = LqptInterfaceConstant.INTERFACE_LYFPHM)
public class InvoiceNoRequest extends LqptRequest {

    // 领用数量
    private int lysl;

    public int getLysl() {
        return lysl;
    }

    /**
     * lysl is a primitive int, so a count that is never set stays 0, never null, and a negative
     * count is not rejected.
     */
    public void setLysl(int lysl) {
        this.lysl = lysl;
    }
}

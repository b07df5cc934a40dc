/*
 * Request to download or return credit quota under the INTERFACE_XZTHSXED service, carrying the
 * amount and the direction code.
 */
package kd.imc.bdm.lqpt.model.request.base;

import java.math.BigDecimal;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

/**
 * 开票能力-下载/退回授信额度
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO, service = LqptInterfaceConstant.INTERFACE_XZTHSXED)
public class SxedDownLoadRequest extends LqptRequest {

    // 申请额度
    private BigDecimal sqed;
    // 申请类型 0下载 1退回
    private String sqlx;

    public BigDecimal getSqed() {
        return sqed;
    }

    /**
     * Neither sqed nor sqlx is checked here, so a negative amount or a code other than the two
     * listed is stored unchanged.
     */
    public void setSqed(BigDecimal sqed) {
        this.sqed = sqed;
    }

    public String getSqlx() {
        return sqlx;
    }

    public void setSqlx(String sqlx) {
        this.sqlx = sqlx;
    }
}

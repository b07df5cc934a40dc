/*
 * Carries the counts from an activation code import. When filled by the import helper, successNum
 * never exceeds totalQueryNum, because tax numbers without enterprise info are skipped.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 激活码导入结果
 */
public class AllEleActiveProcessDTO {

    // 本授权可导入条数
    private Integer totalQueryNum;
    // 导入成功条数
    private Integer successNum;

    public Integer getTotalQueryNum() {
        return totalQueryNum;
    }

    public void setTotalQueryNum(Integer totalQueryNum) {
        this.totalQueryNum = totalQueryNum;
    }

    public Integer getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(Integer successNum) {
        this.successNum = successNum;
    }
}

/*
 * Holds the available and total credit quota of a query result as unparsed strings, so any
 * arithmetic needs the caller to convert them first.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 授信额度查询结果
 */
public class AllEleCreditQuotaResponseDTO {

    // 可用额度
    private String availableVolume;
    // 总额度
    private String totalVolume;

    public String getAvailableVolume() {
        return availableVolume;
    }

    public void setAvailableVolume(String availableVolume) {
        this.availableVolume = availableVolume;
    }

    public String getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(String totalVolume) {
        this.totalVolume = totalVolume;
    }
}

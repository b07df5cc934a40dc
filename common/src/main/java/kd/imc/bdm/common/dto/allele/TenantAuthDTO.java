/*
 * Holds a tenant's authorization values: client id, client secret, encryption key and tenant
 * number. setDefault serializes the whole object to JSON as the request body, so these getter
 * names become keys sent to the cloud service. The activation import writes the same values into
 * account fields.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 租户授权信息
 */
public class TenantAuthDTO {

    private String clientId;
    private String clientSecret;
    private String encKey;
    private String tenantNo;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getEncKey() {
        return encKey;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }
}

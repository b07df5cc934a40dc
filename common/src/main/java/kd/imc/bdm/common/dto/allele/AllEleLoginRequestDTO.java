/*
 * Holds the fields of an e-tax account login request. The login helper serializes the whole object
 * to JSON as the request body and also uses request_path to pick the interface to call. Renaming a
 * getter therefore changes the key that is sent.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 电子税局账号登录请求
 */
public class AllEleLoginRequestDTO {

    // 接口路径
    private String request_path;
    // 电子税局账号
    private String account;
    // 是否校验认证
    private Boolean checkAuth;
    // 操作类型 1:开票 2:收票
    private String operationType;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Boolean getCheckAuth() {
        return checkAuth;
    }

    public void setCheckAuth(Boolean checkAuth) {
        this.checkAuth = checkAuth;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }
}

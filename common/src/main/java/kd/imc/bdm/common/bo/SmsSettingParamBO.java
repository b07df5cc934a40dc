/*
 * Carries four SMS gateway settings as strings: the interfaces for submitting a signature and a
 * template, and for querying the review result of each. The class only stores and returns these
 * values through its getters and setters; nothing here checks or calls them.
 */
package kd.imc.bdm.common.bo;

/**
 * 短信网关参数：签名、模板的提交与审核结果查询接口
 */
public class SmsSettingParamBO {

    // 提交短信签名
    private String smsSignatureAdd;
    // 提交短信模板
    private String smsModuleAdd;
    // 查询短信签名审核结果
    private String smsSignatureApproveGets;
    // 查询短信模板审核结果
    private String smsModuleApproveGets;

    public String getSmsSignatureAdd() {
        return smsSignatureAdd;
    }

    public void setSmsSignatureAdd(String smsSignatureAdd) {
        this.smsSignatureAdd = smsSignatureAdd;
    }

    public String getSmsModuleAdd() {
        return smsModuleAdd;
    }

    public void setSmsModuleAdd(String smsModuleAdd) {
        this.smsModuleAdd = smsModuleAdd;
    }

    public String getSmsSignatureApproveGets() {
        return smsSignatureApproveGets;
    }

    public void setSmsSignatureApproveGets(String smsSignatureApproveGets) {
        this.smsSignatureApproveGets = smsSignatureApproveGets;
    }

    public String getSmsModuleApproveGets() {
        return smsModuleApproveGets;
    }

    public void setSmsModuleApproveGets(String smsModuleApproveGets) {
        this.smsModuleApproveGets = smsModuleApproveGets;
    }
}

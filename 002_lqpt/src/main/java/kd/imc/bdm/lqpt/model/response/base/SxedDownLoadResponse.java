/*
 * Result of downloading or returning credit quota: the start and end of the usage period as
 * unparsed Strings.
 */
package kd.imc.bdm.lqpt.model.response.base;

/**
 * 授信额度下载/退回结果
 */
public class SxedDownLoadResponse {

    // 使用期间起
    private String syqjq;
    // 使用期间止
    private String syqjz;

    public String getSyqjq() {
        return syqjq;
    }

    public void setSyqjq(String syqjq) {
        this.syqjq = syqjq;
    }

    public String getSyqjz() {
        return syqjz;
    }

    public void setSyqjz(String syqjz) {
        this.syqjz = syqjz;
    }
}

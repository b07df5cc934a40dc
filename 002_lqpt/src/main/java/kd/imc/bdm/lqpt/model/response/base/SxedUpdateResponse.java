/*
 * Result of adjusting a credit quota's validity: the new start and end of the usage period and the
 * quota's period, all kept as unparsed Strings.
 */
package kd.imc.bdm.lqpt.model.response.base;

/**
 * 授信额度有效期调整结果
 */
public class SxedUpdateResponse {

    // 使用期间起
    private String syqjq;
    // 使用期间止
    private String syqjz;
    // 授信额度属期 yyyyMM
    private String sxedsq;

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

    public String getSxedsq() {
        return sxedsq;
    }

    public void setSxedsq(String sxedsq) {
        this.sxedsq = sxedsq;
    }
}

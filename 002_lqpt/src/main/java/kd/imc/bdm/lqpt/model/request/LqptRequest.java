package kd.imc.bdm.lqpt.model.request;

/**
 * lqpt请求类
 *
 */
public class LqptRequest {

    /**
     * Holds whatever is set, including null, and nothing here checks it.
     */
    private String nsrsbh;

    /**
     * 获取 nsrsbh
     *
     * @return nsrsbh
     */
    public String getNsrsbh() {
        return nsrsbh;
    }

    /**
     * 设置 nsrsbh
     *
     */
    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }


}

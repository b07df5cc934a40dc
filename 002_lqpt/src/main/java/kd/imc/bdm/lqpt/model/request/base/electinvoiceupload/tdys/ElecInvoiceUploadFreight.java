/*
 * Describes one transport entry of an uploaded invoice: origin, destination, vehicle kind, vehicle
 * number and goods name, all plain Strings. Nothing here ties it to a particular invoice line, so
 * a caller that needs several entries keeps several instances.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys;

/**
 * 运输服务明细
 */
public class ElecInvoiceUploadFreight {

    // 起运地
    private String qyd;
    // 到达地
    private String ddd;
    // 运输工具种类
    private String ysgjzl;
    // 运输工具牌号
    private String ysgjph;
    // 运输货物名称
    private String yshwmc;

    public String getQyd() {
        return qyd;
    }

    public void setQyd(String qyd) {
        this.qyd = qyd;
    }

    public String getDdd() {
        return ddd;
    }

    public void setDdd(String ddd) {
        this.ddd = ddd;
    }

    public String getYsgjzl() {
        return ysgjzl;
    }

    /**
     * Vehicle kind is free text, and no code list is enforced.
     */
    public void setYsgjzl(String ysgjzl) {
        this.ysgjzl = ysgjzl;
    }

    public String getYsgjph() {
        return ysgjph;
    }

    public void setYsgjph(String ysgjph) {
        this.ysgjph = ysgjph;
    }

    public String getYshwmc() {
        return yshwmc;
    }

    public void setYshwmc(String yshwmc) {
        this.yshwmc = yshwmc;
    }
}

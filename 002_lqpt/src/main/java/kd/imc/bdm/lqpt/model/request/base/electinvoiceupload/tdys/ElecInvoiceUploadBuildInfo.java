/*
 * Plain holder for the construction-service elements of an uploaded invoice: service location,
 * project name, cross-city flag and land VAT project number. All four are Strings that are stored
 * and returned as given, and this class requires none of them.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys;

/**
 * 建筑服务特定要素
 */
public class ElecInvoiceUploadBuildInfo {

    // 建筑服务发生地
    private String jzfwfsd;
    // 建筑项目名称
    private String jzxmmc;
    // 跨地市标志
    private String kdsbz;
    // 土地增值税项目编号
    private String tdzzsxmbh;

    public String getJzfwfsd() {
        return jzfwfsd;
    }

    public void setJzfwfsd(String jzfwfsd) {
        this.jzfwfsd = jzfwfsd;
    }

    public String getJzxmmc() {
        return jzxmmc;
    }

    public void setJzxmmc(String jzxmmc) {
        this.jzxmmc = jzxmmc;
    }

    public String getKdsbz() {
        return kdsbz;
    }

    public void setKdsbz(String kdsbz) {
        this.kdsbz = kdsbz;
    }

    public String getTdzzsxmbh() {
        return tdzzsxmbh;
    }

    public void setTdzzsxmbh(String tdzzsxmbh) {
        this.tdzzsxmbh = tdzzsxmbh;
    }
}

/*
 * Result of claiming invoice numbers: the first and last numbers of the issued range as Strings,
 * plus the count. Nothing here checks that lysl matches the span between the two numbers.
 */
package kd.imc.bdm.lqpt.model.response.base;

/**
 * 领用发票号码结果
 */
public class InvoiceNoResponse {

    // 发票起始号码
    private String fpqshm;
    // 发票终止号码
    private String fpzzhm;
    // 领用数量
    private int lysl;

    public String getFpqshm() {
        return fpqshm;
    }

    public void setFpqshm(String fpqshm) {
        this.fpqshm = fpqshm;
    }

    public String getFpzzhm() {
        return fpzzhm;
    }

    public void setFpzzhm(String fpzzhm) {
        this.fpzzhm = fpzzhm;
    }

    public int getLysl() {
        return lysl;
    }

    public void setLysl(int lysl) {
        this.lysl = lysl;
    }
}

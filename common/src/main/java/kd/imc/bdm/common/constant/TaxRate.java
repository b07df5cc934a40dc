/*
 * Each rate keeps two string forms, the percent label and the decimal value; for example
 * TEN_PERCENT gives "10%" and "0.10". Neither form is parsed here.
 */
package kd.imc.bdm.common.constant;

/**
 * 增值税税率（征收率）：百分数写法与标准取值
 */
public enum TaxRate {
    ZERO_PERCENT("0%", "0"),
    TEN_PERCENT("10%", "0.10");

    private final String percent;
    private final String rateValue;

    TaxRate(String percent, String rateValue) {
        this.percent = percent;
        this.rateValue = rateValue;
    }

    public String getPercent() {
        return percent;
    }

    public String getRateValue() {
        return rateValue;
    }
}

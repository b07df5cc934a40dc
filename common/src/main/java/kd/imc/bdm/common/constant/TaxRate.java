package kd.imc.bdm.common.constant;

/**
 * 增值税税率（征收率）：百分数写法与标准取值
 */
public enum TaxRate {
    ZERO_PERCENT("0%", "0"),
    ONE_PERCENT("1%", "0.01"),
    ONE_POINT_FIVE_PERCENT("1.5%", "0.015"),
    THREE_PERCENT("3%", "0.03"),
    FIVE_PERCENT("5%", "0.05"),
    SIX_PERCENT("6%", "0.06"),
    NINE_PERCENT("9%", "0.09"),
    TEN_PERCENT("10%", "0.10"),
    THIRTEEN_PERCENT("13%", "0.13");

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

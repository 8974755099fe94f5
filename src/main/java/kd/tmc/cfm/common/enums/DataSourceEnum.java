package kd.tmc.cfm.common.enums;

/**
 * 单据来源：融资、资金结算中心、投资
 */
public enum DataSourceEnum {
    CFM("cfm"), IFM("ifm"), INVEST("invest");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isInvest(String value) {
        return INVEST.value.equals(value);
    }
}

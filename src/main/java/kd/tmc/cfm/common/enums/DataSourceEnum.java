/*
 * Source-system values stamped on bills, each with a predicate that compares against the
 * constant's value and therefore returns false for null.
 */
package kd.tmc.cfm.common.enums;

/**
 * 单据来源：融资、资金结算中心、内部投资、投资、债券、融资租赁
 */
public enum DataSourceEnum {
    CFM("cfm"), IFM("ifm"), INVEST("invest"), CIM("cim"), BOND("bond"), FL("fl");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCfm(String value) {
        return CFM.value.equals(value);
    }

    /**
     * cim and invest are separate values, though CfmBillCommonHelper.getFundOrgFieldName treats
     * them the same way.
     */
    public static boolean isCim(String value) {
        return CIM.value.equals(value);
    }

    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }

    public static boolean isInvest(String value) {
        return INVEST.value.equals(value);
    }

    public static boolean isIfm(String value) {
        return IFM.value.equals(value);
    }

    public static boolean isFl(String value) {
        return FL.value.equals(value);
    }
}

/*
 * Drawdown and repayment states of a loan bill as stored strings: drawing, drawn, partly repaid,
 * fully repaid and closed out. Each predicate checks one exact value and returns false for null.
 */
package kd.tmc.cfm.common.enums;

/**
 * 放款状态
 */
public enum DrawTypeEnum {
    DRAWING("drawing"), DRAWED("drawed"), PARTPAYMENT("partpayment"), ALLPAYMENT("allpayment"), CLOSEOUT("closeout");

    private final String value;

    DrawTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isDrawing(String value) {
        return DRAWING.value.equals(value);
    }

    public static boolean isDrawed(String value) {
        return DRAWED.value.equals(value);
    }

    public static boolean isPartpayment(String value) {
        return PARTPAYMENT.value.equals(value);
    }

    public static boolean isAllpayment(String value) {
        return ALLPAYMENT.value.equals(value);
    }

    public static boolean isCloseout(String value) {
        return CLOSEOUT.value.equals(value);
    }
}

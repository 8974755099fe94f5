/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the fields of a business bill that play a role in its guarantees. */
package kd.tmc.fbp.common.helper;

public class GuaranteeUseHelper {

    /** The bill's field for a role; the debtor of a financing bill (not an investment) is its org, the borrower. */
    public static String getBizPropName(String entityName, String key) {
        return "debtor".equals(key) && !entityName.startsWith("cim_") ? "org" : key;
    }
}

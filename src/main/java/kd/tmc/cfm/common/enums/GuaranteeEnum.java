/*
 * Guarantee methods, each with a code and a default name. A bill stores the chosen codes as one
 * comma-wrapped string, which the helpers test one code at a time.
 */
package kd.tmc.cfm.common.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * 担保方式（多选值形如 ",2,4,5,6,"）
 */
public enum GuaranteeEnum {
    ENSURE("2", "保证"), MORTGAGE("4", "抵押"), PLEDGE("5", "质押"), OTHER("6", "其他"), NONE("7", "无担保");

    private final String value;
    private final String name;

    GuaranteeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * An unknown code gives null. Otherwise the result is the localized name looked up under
     * GuaranteeEnum_ plus the code, with the stored name as the default text.
     */
    public static String getName(String value) {
        return Arrays.stream(values()).filter(g -> g.value.equals(value)).findFirst()
                .map(g -> ResManager.loadKDString(g.name, "GuaranteeEnum_" + g.value, "tmc-cfm-common")).orElse(null);
    }

    /**
     * Searching for the code wrapped in commas keeps "2" from matching inside a longer code, so
     * the stored value must start and end with a comma, as in ",2,4,".
     */
    private static boolean contains(String multiValue, GuaranteeEnum g) {
        return multiValue != null && multiValue.contains("," + g.value + ",");
    }

    /** Every way is chosen, NONE among them. */
    public static boolean isSelectAll(String multiValue) {
        return Arrays.stream(values()).allMatch(g -> contains(multiValue, g));
    }

    /** Every way but NONE is chosen, and NONE is not. */
    public static boolean isSelectWithoutNone(String multiValue) {
        // For example, ",2,4,5,6," has every code except NONE and does not have NONE, so this
        // returns true while isSelectAll returns false. A null value makes both methods return
        // false.
        return Arrays.stream(values()).allMatch(g -> contains(multiValue, g) != (g == NONE));
    }
}

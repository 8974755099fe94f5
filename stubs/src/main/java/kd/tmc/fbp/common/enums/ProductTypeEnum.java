/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the product types of business bills (their ids, as fee rows record them, and their entities). */
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
    LOANBILL_B_L("1001", "cfm_loanbill"), LOANBILL_E_L("1002", "cfm_loanbill"),
    CIM_INVEST_LOANBILL("1003", "cim_invest_loanbill"), LOANBILL_BOND("1004", "cfm_loanbill_bond");

    private final String id;
    private final String entity;

    ProductTypeEnum(String id, String entity) {
        this.id = id;
        this.entity = entity;
    }

    public String getId() {
        return id;
    }

    public String getEntity() {
        return entity;
    }
}

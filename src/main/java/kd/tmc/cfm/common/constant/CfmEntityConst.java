/*
 * Entity ids of the finance lease contract bill, both the normal one and the opening-balance one,
 * with a test that accepts either.
 */
package kd.tmc.cfm.common.constant;

/**
 * 融资单据实体标识
 */
public class CfmEntityConst {

    /** 融资租赁合同 */
    public static final String FL_LEASECONTRACTBILL = "fl_leasecontractbill";

    /** 融资租赁合同（期初） */
    public static final String FL_LEASECONTRACTBILL_INIT = "fl_leasecontractbill_init";

    /**
     * 是否融资租赁合同（含期初）
     */
    public static boolean isLeaseContractBill(String entity) {
        // The constant is compared first, so a null entity gives false instead of throwing.
        return FL_LEASECONTRACTBILL.equals(entity) || FL_LEASECONTRACTBILL_INIT.equals(entity);
    }
}

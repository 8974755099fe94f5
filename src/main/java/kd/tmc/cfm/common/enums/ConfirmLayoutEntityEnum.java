/*
 * A lookup table for business confirmation: a business type and a data source select the entity a
 * bill is stored in and the form used to open it. Every row has data source cfm. The interest and
 * payprinandinte rows point to the same entity and form.
 */
package kd.tmc.cfm.common.enums;

/**
 * 业务确认的业务类型：按单据来源取单据实体及打开单据的界面
 */
public enum ConfirmLayoutEntityEnum {
    CFM_CONTRACT("contract", "cfm", "cfm_loancontractbill", "cfm_loancontract_ic_l"),
    CFM_LOAN("loan", "cfm", "cfm_loanbill", "cfm_loanbill_e_l"),
    CFM_REPAY("repay", "cfm", "cfm_repaymentbill", "cfm_repaymentbill_e"),
    CFM_EXTEND("extend", "cfm", "cfm_contractextendbill", "cfm_contractextendbill"),
    CFM_CONTRACTCHANGE("contractchange", "cfm", "cfm_contract_apply", "cfm_contract_apply"),
    CFM_PREINTEREST("preinterest", "cfm", "cfm_preinterestbill", "cfm_preinterestbill_e"),
    CFM_INTEREST("interest", "cfm", "cfm_interestbill", "cfm_interestbill_e"),
    CFM_PAYPRINANDINTE("payprinandinte", "cfm", "cfm_interestbill", "cfm_interestbill_e");

    private final String bizType;
    private final String dataSource;
    private final String entity;
    private final String layout;

    ConfirmLayoutEntityEnum(String bizType, String dataSource, String entity, String layout) {
        this.bizType = bizType;
        this.dataSource = dataSource;
        this.entity = entity;
        this.layout = layout;
    }

    /**
     * 业务类型在单据来源下的单据实体（isLayout 为 true 时取打开单据的界面），没有时为 null
     */
    public static String getEntityFormId(String bizType, String dataSource, boolean isLayout) {
        // The first row whose business type and data source both match wins. For example, ("loan",
        // "cfm", true) gives "cfm_loanbill_e_l" and ("loan", "cfm", false) gives "cfm_loanbill";
        // any data source other than cfm gives null.
        for (ConfirmLayoutEntityEnum e : values()) {
            if (e.bizType.equals(bizType) && e.dataSource.equals(dataSource)) {
                return isLayout ? e.layout : e.entity;
            }
        }
        return null;
    }
}

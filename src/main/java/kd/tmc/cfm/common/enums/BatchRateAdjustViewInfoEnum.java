/*
 * A table of rate adjustment views, linking each form to the contract form it adjusts, the entity
 * the bill is stored in, and a data source. Three views store their bills in cfm_rateadjustbill,
 * so the entity alone does not identify a view. Form ids and contract form ids are each distinct
 * across the constants, so each lookup below matches at most one view.
 */
package kd.tmc.cfm.common.enums;

/**
 * 利率调整单的业务视图：利率调整单表单、对应的合同表单、利率调整单实体及单据来源
 */
public enum BatchRateAdjustViewInfoEnum {
    BANKLOAN("cfm_rateadjustbill", "cfm_loancontract_bl_l", "cfm_rateadjustbill", "cfm"),
    ENTRUSTLOAN("cfm_rateadjustbill_e_l", "cfm_loancontract_ic_l", "cfm_rateadjustbill", "cfm"),
    INVEST("cim_rateadjustbill", "cim_invest_contract", "cim_rateadjustbill", "invest"),
    IFM("ifm_rateadjustbill", "ifm_loancontractbill", "ifm_rateadjustbill", "ifm"),
    FL("fl_rateadjustbill", "fl_leasecontractbill", "fl_rateadjustbill", "fl"),
    BOND("cfm_rateadjustbill_bond", "cfm_loancontract_bo", "cfm_rateadjustbill", "bond");

    private final String formId;
    private final String contractFormId;
    private final String parentEntityId;
    private final String dataSource;

    BatchRateAdjustViewInfoEnum(String formId, String contractFormId, String parentEntityId, String dataSource) {
        this.formId = formId;
        this.contractFormId = contractFormId;
        this.parentEntityId = parentEntityId;
        this.dataSource = dataSource;
    }

    /**
     * 打开利率调整单的表单
     */
    public String getParentFormId() {
        return formId;
    }

    public String getParentEntityId() {
        return parentEntityId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public static BatchRateAdjustViewInfoEnum getInfoEnumByFormId(String formId) {
        for (BatchRateAdjustViewInfoEnum info : values()) {
            if (info.formId.equals(formId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * For example, "fl_leasecontractbill" gives FL, while a contract form outside the table, or
     * null, gives null.
     */
    public static BatchRateAdjustViewInfoEnum getInfoEnumByContractFormId(String contractFormId) {
        for (BatchRateAdjustViewInfoEnum info : values()) {
            if (info.contractFormId.equals(contractFormId)) {
                return info;
            }
        }
        return null;
    }
}

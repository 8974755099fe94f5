/*
 * A table of batch interest views. Each constant ties the form a user opens to its loan type,
 * operation, stored batch entity and data source, and to its loan bill, contract and interest bill
 * forms. Every lookup scans values() in declaration order and returns the first match, so the
 * order of the constants decides ties. Several views share one batch entity.
 */
package kd.tmc.cfm.common.enums;

/**
 * 结息批单的业务视图：批单表单、借款类型、业务类型（付息 loan、预提 preint、活期结息 currentint）、批单实体、单据来源，
 * 及其借款单、合同与利息单表单。以实体标识为表单打开的批单取该实体的第一个视图
 */
public enum BatchIntViewInfoEnum {
    BANKLOAN("cfm_intbill_batch_b", "loan", "loan", "cfm_intbill_batch_loan", "cfm", "cfm_loanbill_b_l", "cfm_loancontract_bl_l", "cfm_interestbill_b"),
    ENTRUSTLOAN("cfm_intbill_batch_e", "ec", "loan", "cfm_intbill_batch_loan", "cfm", "cfm_loanbill_e_l", "cfm_loancontract_ic_l", "cfm_interestbill_e"),
    INVEST("cfm_intbill_batch_invest", "ec", "loan", "cfm_intbill_batch_loan", "invest", "cim_invest_loanbill", "cim_invest_contract", "cim_invest_interestbill"),
    BOND("cfm_intbill_batch_bond", "bond", "loan", "cfm_intbill_batch_loan", "bond", "cfm_loanbill_bond", "cfm_loancontract_bo", "cfm_interestbill_bond"),
    IFM("ifm_intbill_batch_loan", "loan", "loan", "ifm_intbill_batch_loan", "ifm", "ifm_loanbill", "ifm_loancontractbill", "ifm_interestbill"),
    BANKLOAN_PRE("cfm_intbill_batch_pre_b", "loan", "preint", "cfm_intbill_batch_pre", "cfm", "cfm_loanbill_b_l", "cfm_loancontract_bl_l", "cfm_preinterestbill_b"),
    IFM_PRE("ifm_intbill_batch_pre", "loan", "preint", "ifm_intbill_batch_pre", "ifm", "ifm_loanbill", "ifm_loancontractbill", "ifm_preinterestbill"),
    /**
     * In the two deposit views, the loan bill slot holds the account or deposit form, and the
     * contract form is an empty string.
     */
    IFM_CURRENT("ifm_intbill_batch_current", "deposit", "currentint", "ifm_intbill_batch_current", "ifm", "am_accountbank", "", "ifm_currentintbill"),
    IFM_BANK("ifm_accrual_batch_bank", "deposit", "preint", "ifm_accrual_batch_bank", "ifm", "cim_deposit", "", "ifm_depositpreint");

    private final String formId;
    private final String loanType;
    private final String operateType;
    private final String entityId;
    private final String dataSource;
    private final String loanBillFormId;
    private final String contractFormId;
    private final String intBillFormId;

    BatchIntViewInfoEnum(String formId, String loanType, String operateType, String entityId, String dataSource,
                         String loanBillFormId, String contractFormId, String intBillFormId) {
        this.formId = formId;
        this.loanType = loanType;
        this.operateType = operateType;
        this.entityId = entityId;
        this.dataSource = dataSource;
        this.loanBillFormId = loanBillFormId;
        this.contractFormId = contractFormId;
        this.intBillFormId = intBillFormId;
    }

    public String getFormId() {
        return formId;
    }

    public String getLoanType() {
        return loanType;
    }

    public String getOperateType() {
        return operateType;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * 新增批单的权限项
     */
    public String getPermissionId() {
        // Every constant returns this same id.
        return "47150e89000000ac";
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getLoanBillFormId() {
        return loanBillFormId;
    }

    public String getContractFormId() {
        return contractFormId;
    }

    public String getIntBillFormId() {
        return intBillFormId;
    }

    /**
     * Form ids are tried before entity ids. For example, "cfm_intbill_batch_loan" is not the form
     * id of any view, so the second loop runs and returns BANKLOAN, the first of the four views
     * stored in that entity; "cfm_intbill_batch_pre" gives BANKLOAN_PRE. When neither loop
     * matches, including for null, the result is null.
     */
    public static BatchIntViewInfoEnum getInfoEnumByFormId(String formId) {
        for (BatchIntViewInfoEnum info : values()) {
            if (info.formId.equals(formId)) {
                return info;
            }
        }
        for (BatchIntViewInfoEnum info : values()) {
            if (info.entityId.equals(formId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * 借款单列表对应的结息批单视图
     */
    public static BatchIntViewInfoEnum getInfoEnum(String loanBillFormId, String operateType) {
        // Both fields must match, because one loan bill form can serve both payment and accrual.
        // For example, "cfm_loanbill_b_l" with "loan" gives BANKLOAN and with "preint" gives
        // BANKLOAN_PRE, while "cfm_loanbill_e_l" with "preint" gives null.
        for (BatchIntViewInfoEnum info : values()) {
            if (info.loanBillFormId.equals(loanBillFormId) && info.operateType.equals(operateType)) {
                return info;
            }
        }
        return null;
    }
}

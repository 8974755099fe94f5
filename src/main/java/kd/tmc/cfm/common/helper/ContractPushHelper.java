/*
 * Opens a new, unsaved extension bill pushed from a contract, using the bond extension form for
 * bond loan types. The push and display go through CfmContractBillHelper.showPushedBill, so a
 * failed push appears there as an error notification.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 合同下推展期
 */
public class ContractPushHelper {

    /**
     * 打开新的展期单（债券为债券展期单）
     */
    public static void pushExtend(IFormView view, Long contractId) {
        DynamicObject contract = TmcDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill", "loantype");
        String formId = LoanTypeEnum.isBond(contract.getString("loantype")) ? "cfm_contractextend_bo" : "cfm_contractextendbill";
        CfmContractBillHelper.showPushedBill(view, formId, contractId);
    }
}

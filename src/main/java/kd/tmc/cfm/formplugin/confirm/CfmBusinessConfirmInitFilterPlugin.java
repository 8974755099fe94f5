/*
 * Fills the inherited business type map in the constructor with lender-side labels, keyed by
 * business type code.
 */
package kd.tmc.cfm.formplugin.confirm;

import kd.bos.dataentity.resource.ResManager;

/**
 * 融资业务确认的过滤面板：按贷款方称呼业务类型
 */
public class CfmBusinessConfirmInitFilterPlugin extends BusinessConfirmInitFilterPlugin {

    public CfmBusinessConfirmInitFilterPlugin() {
        busTypeMap.put("contract", ResManager.loadKDString("贷款合同", "CfmBusinessConfirmInitFilterPlugin_0", "tmc-cfm-formplugin"));
        busTypeMap.put("loan", ResManager.loadKDString("放款", "CfmBusinessConfirmInitFilterPlugin_1", "tmc-cfm-formplugin"));
        // Repayment and interest types are labelled from the lender's side, as collection of
        // principal or interest, rather than payment.
        busTypeMap.put("repay", ResManager.loadKDString("收款", "CfmBusinessConfirmInitFilterPlugin_2", "tmc-cfm-formplugin"));
        busTypeMap.put("extend", ResManager.loadKDString("展期", "CfmBusinessConfirmInitFilterPlugin_3", "tmc-cfm-formplugin"));
        busTypeMap.put("contractchange", ResManager.loadKDString("合同变更", "CfmBusinessConfirmInitFilterPlugin_4", "tmc-cfm-formplugin"));
        busTypeMap.put("preinterest", ResManager.loadKDString("收息预提", "CfmBusinessConfirmInitFilterPlugin_5", "tmc-cfm-formplugin"));
        busTypeMap.put("interest", ResManager.loadKDString("收息", "CfmBusinessConfirmInitFilterPlugin_6", "tmc-cfm-formplugin"));
        busTypeMap.put("payprinandinte", ResManager.loadKDString("收本收息", "CfmBusinessConfirmInitFilterPlugin_7", "tmc-cfm-formplugin"));
    }
}

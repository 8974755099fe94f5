/*
 * An enum of message texts for the financing form plugins, each constant holding a Chinese default
 * text that loadKDString resolves through the platform's resource manager. Callers pick a constant
 * and pass any values for its %s placeholders.
 */
package kd.tmc.cfm.formplugin.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 表单插件多语言文本
 */
public enum CfmFormResourceEnum {
    /**
     * The constant's name is passed as the resource key, so renaming a constant changes the key
     * its translations are looked up by.
     */
    ContractBaseEdit_20("存在申请中或处理中的合同变更申请，不能发起还款。"),
    ContractBaseEdit_21("存在申请中或处理中的合同变更申请，不能发起租金支付。"),
    FeeShareEdit_0("存在未锁定的调整金额，确定清除吗？"),
    FeeShareEdit_1("没有需要清除的调整金额。"),
    FeeShareEdit_2("分摊计算成功。"),
    InitBillCreditLimitEdit_0("请从列表中选择授信额度。"),
    InitBillEdit_7("已还款的还款计划不能删除。"),
    LoanApplyEditPlugin_5("保贴银行"),
    LoanBillList_01("已结清的单据不能修改还款或付息计划。"),
    RepaymentPlanTabPlugin_03("固定利率的单据须先录入借款利率。"),
    RepaymentPlanTabPlugin_04("融资模型设置为不计息，不能修改付息计划。"),
    RepaymentPlanTabPlugin_05("固定利率的债券发行须先录入票面利率。"),
    ContractBaseList_01("该合同有未审核的利率调整单，是否进行编辑该单据？"),
    DrawApplyBillEdit_1("请先选择合同账单。"),
    PreInterestBillList_0("未开启预提利息红冲参数，不能红冲。"),
    PreInterestBillList_1("预提利息单%s的资金组织为空。"),
    /**
     * The %s placeholders are filled in order from the arguments to loadKDString; this one needs
     * two values, the field name and then the contract date.
     */
    DrawPlanModifyPlugin_1("%s不能早于合同开始日期%s。"),
    DrawPlanModifyPlugin_2("%s不能晚于合同到期日期%s。"),
    DrawApplyBillList_1("只有已审核的提款申请才能查询贷款账单。"),
    DrawApplyBillList_2("该提款申请没有关联的贷款账单。"),
    LoanInstPlanModifyPlugin_01("系统将按规则重新计算付息计划，手工调整的付息计划将被覆盖，是否继续？"),
    LoanInstPlanModifyPlugin_03("请先选择%s。"),
    LoanInstPlanModifyPlugin_05("%s为已付息的付息计划不能删除。"),
    LoanInstPlanModifyPlugin_06("付息日期必须晚于最后一次已付息的付息日期%s。"),
    LoanInstPlanModifyPlugin_07("预扣息的首期付息计划不能删除。"),
    LoanInstPlanModifyPlugin_08("预扣息单据的付息日期必须晚于%s%s。"),
    LoanInstPlanModifyPlugin_09("预扣息单据的付息日期不能早于结息日期%s。"),
    LoanInstPlanModifyPlugin_10("付息日期不能重复。"),
    RepaymentPlanModifyPlugin_10("计划兑付金额合计不能大于发行金额。"),
    RepaymentPlanModifyPlugin_11("预计还款日期不能重复。"),
    RepaymentPlanModifyPlugin_3("请先选择投资单。"),
    RepaymentPlanModifyPlugin_5("计划还款金额合计不能大于提款金额。"),
    RepaymentPlanModifyPlugin_6("手工调整"),
    RepaymentPlanModifyPlugin_7("%s必须晚于已还款计划中最晚的%s%s。"),
    RepaymentPlanModifyPlugin_8("计划收回金额合计不能大于投资金额。"),
    RepaymentPlanModifyPlugin_9("%s为已还款的还款计划不能删除。");

    /**
     * The default text, used as given when no translation exists for the key.
     */
    private final String text;

    CfmFormResourceEnum(String text) {
        this.text = text;
    }

    /**
     * Passes the default text, the constant's name as key and the "tmc-cfm-formplugin" project to
     * ResManager, along with args for any %s placeholders.
     */
    public String loadKDString(Object... args) {
        return ResManager.loadKDString(text, name(), "tmc-cfm-formplugin", args);
    }
}

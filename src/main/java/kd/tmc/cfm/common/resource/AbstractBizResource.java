/*
 * Supplies localized error and prompt texts for loan-contract operations. Subclasses supply only
 * getContractName, and each text that mentions the contract fills it into the placeholder. Other
 * texts are fixed for their resource key. Some texts keep their %s placeholders unfilled for the
 * caller to format with a row number or a date. Every getter loads its text from the
 * tmc-cfm-common resource on each call.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 合同操作的提示信息，按单据来源（融资、结算中心、投资、债券、租赁）称呼合同
 */
public abstract class AbstractBizResource {

    /**
     * 合同的称呼，如“借款合同”
     */
    protected abstract String getContractName();

    /**
     * The subclass's contract name fills %s, so each subclass gets its own wording from one
     * resource key.
     */
    public String getCbStatusError() {
        return ResManager.loadKDString("只有已审核的%s才能执行此操作。", "AbstractBizResource_0", "tmc-cfm-common", getContractName());
    }

    /**
     * Text for a contract whose contract status is neither registered nor in execution.
     */
    public String getCbContractStatusError() {
        return ResManager.loadKDString("只有合同状态为登记或执行中的%s才能执行此操作。", "AbstractBizResource_1", "tmc-cfm-common", getContractName());
    }

    /**
     * Fixed bond issue plan text. It does not call getContractName, so the wording is the same in
     * every subclass.
     */
    public String getCbBondContractStatusError() {
        return ResManager.loadKDString("只有状态为登记或执行中的债券发行计划才能执行此操作。", "AbstractBizResource_2", "tmc-cfm-common");
    }

    /**
     * Text for a contract that is not yet confirmed.
     */
    public String getConfirmStatusError() {
        return ResManager.loadKDString("%s尚未确认，不能执行此操作。", "AbstractBizResource_3", "tmc-cfm-common", getContractName());
    }

    /**
     * Text for a contract whose drawable amount is zero.
     */
    public String getCbNotDrawamount() {
        return ResManager.loadKDString("%s的可提款金额为0，不能提款。", "AbstractBizResource_4", "tmc-cfm-common", getContractName());
    }

    /**
     * Text for a contract repayment blocked by an audited loan in a currency other than the
     * contract's.
     */
    public String getDiffCurrencyRepayMsg() {
        return ResManager.loadKDString("%s下存在与合同币种不一致的已审核放款单，不能发起合同还款。", "AbstractBizResource_5", "tmc-cfm-common", getContractName());
    }

    /**
     * Text for a rate adjustment requested on a contract sourced from investment.
     */
    public String checkContractBillsAdjustOp() {
        return ResManager.loadKDString("来源为投资的%s不能调整利率。", "AbstractBizResource_6", "tmc-cfm-common", getContractName());
    }

    /**
     * Text for a settlement-center contract, whose rate may be adjusted only in the settlement
     * center.
     */
    public String getCbUnAdjustOp() {
        return ResManager.loadKDString("结算中心的%s只能在结算中心调整利率。", "AbstractBizResource_40", "tmc-cfm-common", getContractName());
    }

    /**
     * Text for a rate adjustment blocked by loans under the contract that are not yet audited.
     */
    public String getCbInterestUnAdjustOp() {
        return ResManager.loadKDString("%s存在未审核的放款单，不能调整利率。", "AbstractBizResource_41", "tmc-cfm-common", getContractName());
    }

    /**
     * Fixed bond extension texts, worded the same in every subclass.
     */
    public String getBondContractStatusError() {
        return ResManager.loadKDString("只有执行中的债券发行计划才能展期。", "AbstractBizResource_42", "tmc-cfm-common");
    }

    public String getBondContractEndDateError() {
        return ResManager.loadKDString("债券发行计划的到期日为空，不能展期。", "AbstractBizResource_43", "tmc-cfm-common");
    }

    /**
     * Fixed text: only bills that are drawn or partly repaid may be changed.
     */
    public String getLoanStatusByApply() {
        return ResManager.loadKDString("只有放款状态为已提款或部分还款的单据才能变更。", "AbstractBizResource_7", "tmc-cfm-common");
    }

    /**
     * 行号以 %s 填入
     */
    public String getExRepaymentDateNull() {
        // Returned with %s unfilled; the caller formats in the repayment plan row number.
        return ResManager.loadKDString("还款计划第%s行的预计还款日期不能为空。", "AbstractBizResource_8", "tmc-cfm-common");
    }

    /**
     * 行号以 %s 填入
     */
    public String getLbBatcherror() {
        return ResManager.loadKDString("不支持批量操作，请选择一条数据。", "AbstractBizResource_44", "tmc-cfm-common");
    }

    public String getIbDatasourcediff() {
        return ResManager.loadKDString("所选利息单的来源不一致，不能一起联查。", "AbstractBizResource_45", "tmc-cfm-common");
    }

    public String getIbThoesnotrepaymentStyle() {
        return ResManager.loadKDString("所选利息单不是随还款生成的利息单，没有关联的还款单。", "AbstractBizResource_46", "tmc-cfm-common");
    }

    public String getProductIsCallint() {
        return ResManager.loadKDString("产品要素未勾选计息，不能付息。", "AbstractBizResource_47", "tmc-cfm-common");
    }

    public String getLbPushInterestBillError() {
        return ResManager.loadKDString("只有已审核的放款单才能付息。", "AbstractBizResource_48", "tmc-cfm-common");
    }

    public String getLbLoanbillPushInterestBillError() {
        return ResManager.loadKDString("放款状态为提款中或已结清的放款单不能付息。", "AbstractBizResource_49", "tmc-cfm-common");
    }

    public String getLbDedxPushInterestBillError() {
        return ResManager.loadKDString("还款方式为等额本息、等额本金或等本等息的放款单随还款付息，不能批量付息。", "AbstractBizResource_50", "tmc-cfm-common");
    }

    public String getLbPreInstDateIsNotnull() {
        // Returned with %s unfilled for the interest plan row number.
        return ResManager.loadKDString("付息计划第%s行的付息日期不能为空。", "AbstractBizResource_9", "tmc-cfm-common");
    }

    public String getRbPayinterestDateMin() {
        // %s is left for the caller to fill with the loan's latest interest pay date.
        return ResManager.loadKDString("预计还款日不能早于借据的最近付息日%s。", "AbstractBizResource_20", "tmc-cfm-common");
    }

    public String getRepayAndInstdateCompare() {
        // %s is left for the loan date, and in the next text for the start interest date.
        return ResManager.loadKDString("预计还款日须晚于借据的放款日期%s。", "AbstractBizResource_21", "tmc-cfm-common");
    }

    public String getStartinterestDate() {
        return ResManager.loadKDString("预计还款日须晚于借据的起息日%s。", "AbstractBizResource_22", "tmc-cfm-common");
    }

    public String getcanNotcalIntamt() {
        // Text for an interest-free loan.
        return ResManager.loadKDString("该借据免息，无需计算利息。", "AbstractBizResource_23", "tmc-cfm-common");
    }

    public String getRbLoanbillNotNull() {
        return ResManager.loadKDString("请先选择借据。", "AbstractBizResource_24", "tmc-cfm-common");
    }

    public String getRbRepayDateNotNull() {
        return ResManager.loadKDString("还款日期不能为空。", "AbstractBizResource_25", "tmc-cfm-common");
    }

    public String getrepayByPlanLoansCheck() {
        // Text for a repay-by-plan request on a contract whose loans have different pending plan
        // dates.
        return ResManager.loadKDString("%s按计划还款，其下各借据的待还计划日期不一致，请按借据还款。", "AbstractBizResource_26", "tmc-cfm-common", getContractName());
    }

    public String getLastEntryRowCheck() {
        return ResManager.loadKDString("贷款明细至少保留一行。", "AbstractBizResource_27", "tmc-cfm-common");
    }

    public String getEbExpiredateMin() {
        // %s is left for the previous expiry date, here and in the bond version below.
        return ResManager.loadKDString("展期到期日不能早于上次展期到期日%s。", "AbstractBizResource_28", "tmc-cfm-common");
    }

    public String getEbBoExpiredateMin() {
        return ResManager.loadKDString("债券展期到期日不能早于上次到期日%s。", "AbstractBizResource_29", "tmc-cfm-common");
    }

    public String getEbBizDateOut() {
        // Two %s placeholders hold the start and end of the allowed extension date range, filled
        // by the caller.
        return ResManager.loadKDString("展期日期须在%s至%s之间。", "AbstractBizResource_30", "tmc-cfm-common");
    }

    public String getEbContractbillNotNull() {
        // Asks for the contract to be chosen first, using the subclass's contract name.
        return ResManager.loadKDString("请先选择%s。", "AbstractBizResource_31", "tmc-cfm-common", getContractName());
    }

    public String getCbFinancingTypeNotNull() {
        return ResManager.loadKDString("融资品种不能为空。", "AbstractBizResource_50", "tmc-cfm-common");
    }

    public String getCbCurrencyNotNull() {
        return ResManager.loadKDString("%s的币别不能为空。", "AbstractBizResource_51", "tmc-cfm-common", getContractName());
    }

    public String getInbStartdateNotNull() {
        return ResManager.loadKDString("%s的开始日期不能为空。", "AbstractBizResource_52", "tmc-cfm-common", getContractName());
    }

    public String getInbEnddateNotNull() {
        return ResManager.loadKDString("%s的结束日期不能为空。", "AbstractBizResource_53", "tmc-cfm-common", getContractName());
    }

    public String getLbCreditamountCheckNull() {
        return ResManager.loadKDString("授信占用金额不能为空。", "AbstractBizResource_54", "tmc-cfm-common");
    }

    public String getLbCurrencyNotNull() {
        return ResManager.loadKDString("请先选择币别。", "AbstractBizResource_55", "tmc-cfm-common");
    }

    public String getLbLoanCurrencyNotNull() {
        return ResManager.loadKDString("请先选择%s的币别。", "AbstractBizResource_56", "tmc-cfm-common", getContractName());
    }

    public String getLbRepaymentplan_OpError() {
        // Text for editing the plans of an equal-installment bill, whose repayment and interest
        // plans are scheduled by the system.
        return ResManager.loadKDString("等额还款的单据由系统排定还款与付息计划，不能修改。", "AbstractBizResource_60", "tmc-cfm-common");
    }

    public String getLbLoanbillPushRepaymentbillError() {
        return ResManager.loadKDString("只有已审核的单据才能下推还款。", "AbstractBizResource_61", "tmc-cfm-common");
    }

    public String getUnRepayAmtIsNotNull() {
        // Text for a push to repayment when the unpaid principal is zero.
        return ResManager.loadKDString("未还本金为0的单据不能下推还款。", "AbstractBizResource_62", "tmc-cfm-common");
    }

    public String getLbPushrepaymentbillError() {
        // Text for a push to repayment from a bill that is still drawing or already settled.
        return ResManager.loadKDString("提款中或已结清的单据不能下推还款。", "AbstractBizResource_63", "tmc-cfm-common");
    }

    public String getInvestIsnullForbidBuyBack() {
        return ResManager.loadKDString("没有投资人信息的债券发行单不能回售。", "AbstractBizResource_64", "tmc-cfm-common");
    }

    public String getRbTrackNotselectrow() {
        return ResManager.loadKDString("请选择要联查的还款单。", "AbstractBizResource_65", "tmc-cfm-common");
    }

    public String getRbNotTrackdata() {
        return ResManager.loadKDString("没有关联的利息单。", "AbstractBizResource_67", "tmc-cfm-common");
    }
}

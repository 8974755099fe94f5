/*
 * Manages the creditor/debtor counterparty fields and their bank-account F7 lists on several
 * contract bills. Loan, inner-finance loan and lease contracts use the creditor fields, while
 * cim_invest_contract uses the debtor fields, and the three get*PropName overrides tell the
 * superclass which set to use. When the type or party changes, propertyChanged derives the owning
 * organization (creditorg or org), clears the dependent bank account and refreshes the lender
 * nature. The bank-account F7 needs a currency and that derived organization before it opens, and
 * its list is then limited to normal accounts of that organization.
 */
package kd.tmc.cfm.formplugin.contractbill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.constant.CfmEntityConst;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.formplugin.bill.AbstractMultCateTextF7Plugin;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.BillMainOrgHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 贷款合同、融资租赁合同、投资合同的贷方/借方及其银行账号处理
 */
public class ContractCreditorDebtorEdit extends AbstractMultCateTextF7Plugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String entity = this.getModel().getDataEntityType().getName();
        // cfm_loancontract_bo gets no bank-account F7 hooks at all. Other entities always hook
        // loaneracctbank, and only the investment contract also hooks accountbank.
        if ("cfm_loancontract_bo".equals(entity)) return;
        BasedataEdit loaneracctbank = this.getControl("loaneracctbank");
        if (loaneracctbank != null) {
            loaneracctbank.addBeforeF7SelectListener(this);
        }
        if ("cim_invest_contract".equals(entity)) {
            BasedataEdit accountbank = this.getControl("accountbank");
            if (accountbank != null) {
                accountbank.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Any other F7 key is ignored here, so selection proceeds with the framework defaults.
        switch (key) {
            case "loaneracctbank":
                creditorBankAcctF7Evt(evt);//贷款合同放款银行账号 或者 融资租赁合同的委托付款银行账号
                break;
            case "accountbank":
                debtorBankAcctF7Evt(evt);//投资合同放款银行账号
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "productfactory":
                productFactoryChgEvt(e);//融资工厂变化
                break;
            case "creditor":
                creditorChgEvt(e);//申请人变化
                //贷款类型不属于 BanksLoan 时才设置贷款人性质
                if (!LoanTypeEnum.isBanksLoan((String) this.getModel().getValue("loantype"))) {
                    setLenderNature();
                }
                break;
            case "creditortype":
                creditorTypeChgEvt(e);//放款主体类型赋值
                setLenderNature();
                break;
            case "debtortype"://投资合同借款主体类型触发赋值
                setLenderNature();
                break;
            case "debtor":
                debtorChgEvt(e);//借款人变化
                setLenderNature();
                break;
            case "loantype":
            case "e_bank":
                setLenderNature();
                break;
        }
    }

    @Override
    protected String getTypePropName() {
        String entity = this.getModel().getDataEntityType().getName();
        // Every entity except cim_invest_contract resolves to the creditor property set, including
        // entities not listed here.
        if ("cfm_loancontractbill".equals(entity)  || "ifm_loancontractbill".equals(entity) || CfmEntityConst.isLeaseContractBill(entity))
                return "creditortype";
        if ("cim_invest_contract".equals(entity)) return "debtortype";
        return "creditortype";
    }

    @Override
    protected String getTextPropName() {
        String entity = this.getModel().getDataEntityType().getName();
        if ("cfm_loancontractbill".equals(entity) || "ifm_loancontractbill".equals(entity) || CfmEntityConst.isLeaseContractBill(entity))
            return "textcreditor";
        if ("cim_invest_contract".equals(entity)) return "textdebtor";
        return "textcreditor";
    }

    @Override
    protected String getIdPropName() {
        String entity = this.getModel().getDataEntityType().getName();
        if ("cfm_loancontractbill".equals(entity) || "ifm_loancontractbill".equals(entity) || CfmEntityConst.isLeaseContractBill(entity))
            return "creditor";
        if ("cim_invest_contract".equals(entity)) return "debtor";
        return "creditor";
    }

    @Override
    protected void addCustomFilter(String type, ListShowParameter lsp) {
        super.addCustomFilter(type, lsp);
        // For an inner-unit counterparty, the bill's own main organization is left out of the list
        // so the bill cannot name itself as counterparty. The organization property comes from
        // BillMainOrgHelper by entity name.
        if (CreditorTypeEnum.INNERUNIT.getValue().equals(type)) {
            String orgProp = BillMainOrgHelper.getFundBillMainOrgProp(this.getModel().getDataEntityType().getName());
            DynamicObject org = (DynamicObject) this.getModel().getValue(orgProp);
            if (org != null) {
                QFilter orgQF = new QFilter("id", "!=", org.getPkValue());
                lsp.getListFilterParameter().getQFilters().add(orgQF);
            }
        }
    }

    /**
     * 融资工厂带出来的类型要给贷方类型或借方类型赋值
     */
    private void productFactoryChgEvt(PropertyChangedArgs e) {
        String applyNO = (String) this.getModel().getValue("lenderapplyno");
        // A bill that already has a lender application number keeps its current type, and the
        // product factory does not overwrite it.
        if (EmptyUtil.isNoEmpty(applyNO)) return;
        DynamicObject pf = (DynamicObject) this.getModel().getValue("productfactory");
        if (EmptyUtil.isEmpty(pf)) return;
        String creditorType = pf.getString("creditortype");
        if (!"cim_invest_contract".equals(this.getModel().getDataEntityType().getName())) {
            // The factory's creditortype goes to creditortype on most bills, but to debtortype on
            // the investment contract, which has no creditor type.
            this.getModel().setValue("creditortype", creditorType);
        } else {
            this.getModel().setValue("debtortype", creditorType);
        }
    }

    /**
     * 贷款申请人变化事件
     */
    private void creditorChgEvt(PropertyChangedArgs e) {
        Long creditorid = (Long) this.getModel().getValue("creditor");
        String creditorType = (String) this.getModel().getValue("creditortype");
        // For an inner unit or settlement center, the counterparty id doubles as the organization
        // that owns its bank accounts. Otherwise creditorg is cleared and the account F7 will ask
        // for it.
        if (isInnerUnit(creditorType)) {
            this.getModel().setValue("creditorg", creditorid);
        } else {
            this.getModel().setValue("creditorg", null);
        }
        // The chosen account belonged to the previous counterparty's organization, so it is always
        // cleared.
        this.getModel().setValue("loaneracctbank", null);
    }

    /**
     * 申请金融机构类型变化事件
     */
    private void creditorTypeChgEvt(PropertyChangedArgs e) {
        String entity = this.getModel().getDataEntityType().getName();
        // Only the loan contract and lease contracts react here. The inner-finance loan and
        // investment contracts skip this clearing.
        if (!"cfm_loancontractbill".equals(entity) && !CfmEntityConst.isLeaseContractBill(entity)) return;
        this.getModel().setValue("accountbank", null);
        DynamicObject finProd = (DynamicObject) this.getModel().getValue("finproduct");
        if (EmptyUtil.isEmpty(finProd)) return;
        // The first change-set entry gives the previous type. The check below fires only when
        // moving away from the settlement center.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        //当从结算中心变为其它类型时，如果融资品种业务类型为投融管，应该置空融资品种
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(oldValue)) {
            DynamicObject fv = TmcDataServiceHelper.loadSingleFromCache(finProd.getPkValue(), "cfm_financingvarieties");
            // A financing product with business type "ifm" fits only the settlement center, so it
            // is cleared once the type changes to anything else.
            if (fv != null && "ifm".equals(fv.getString("biztype")))
                this.getModel().setValue("finproduct", null);
        }
    }

    /**
     * 银行账号过滤条件：按资金组织过滤，账户状态正常且 acctclassify 不为 I
     *
     * @param fundOrg 决定银行账号的组织
     */
    private QFilter getBankAcctFilter(DynamicObject fundOrg) {
        // A null organization becomes id 0 in the account filter. The F7 path does not reach this
        // case, because it cancels on an empty organization first.
        long orgId = fundOrg == null ? 0 : Long.parseLong(fundOrg.getPkValue().toString());
        return TmcAccountHelper.getAccountBankFilterByOrg(orgId)
                .and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue())
                .and(new QFilter("acctclassify", "!=", "I"));
    }

    /**
     * 投资合同借款方变化事件
     */
    private void debtorChgEvt(PropertyChangedArgs e) {
        String debtorType = (String) this.getModel().getValue("debtortype");
        Long debtorid = (Long) this.getModel().getValue("debtor");
        // This mirrors creditorChgEvt for the investment contract. An inner-unit or
        // settlement-center debtor becomes the "org", which then scopes the accountbank F7.
        if (isInnerUnit(debtorType)) {
            this.getModel().setValue("org", debtorid);
        } else {
            this.getModel().setValue("org", null);
        }
        this.getModel().setValue("accountbank", null);
    }

    /**
     * 是否内部单位
     */
    private boolean isInnerUnit(String type) {
        return CreditorTypeEnum.INNERUNIT.getValue().equals(type)
                || CreditorTypeEnum.SETTLECENTER.getValue().equals(type);
    }

    /**
     * 贷款币种已录入
     */
    private boolean isCurrencyInputYet(BeforeF7SelectEvent evt) {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (EmptyUtil.isEmpty(currency)) {
            // Cancelling the event stops the F7 list from opening, and the tip names the currency
            // field by its local display caption.
            evt.setCancel(true);
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("请先选择%s。",
                                    "ContractCreditorDebtorEdit_3", "tmc-cfm-formplugin",
                                    new Object[0]),
                            CfmBillCommonHelper.getPropLocalDisplayName(getView(), "currency"))
            );
            return false;
        }
        return true;
    }

    /**
     * 贷款合同放款账号 F7 钩子事件
     */
    private void creditorBankAcctF7Evt(BeforeF7SelectEvent evt) {
        bankAcctF7Evt(evt, "creditorg");
    }

    /**
     * 投资合同放款账号 F7 钩子事件
     */
    private void debtorBankAcctF7Evt(BeforeF7SelectEvent evt) {
        bankAcctF7Evt(evt, "org");
    }

    /**
     * 贷款或投资合同银行账号 F7 钩子事件
     *
     * @param evt     原始事件参数
     * @param orgProp 该只能是财务组织、资金组织、付款单位等能决定银行账户的且该单据中的存在属性标识
     */
    private void bankAcctF7Evt(BeforeF7SelectEvent evt, String orgProp) {
        // The currency is checked before the organization, so with both missing, the user is
        // prompted for the currency first.
        if (!isCurrencyInputYet(evt)) return;
        DynamicObject fundOrg = (DynamicObject) this.getModel().getValue(orgProp);
        if (EmptyUtil.isEmpty(fundOrg)) {
            evt.setCancel(true);
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("请先选择%s。",
                                    "ContractCreditorDebtorEdit_3", "tmc-cfm-formplugin",
                                    new Object[0]),
                            CfmBillCommonHelper.getPropLocalDisplayName(getView(), orgProp))
            );
            return;
        }
        // For example, on a loan contract with an inner-unit creditor, creditorg holds the
        // creditor's id, and the list shows only that organization's normal accounts whose
        // acctclassify is not "I".
        QFilter qFilter = this.getBankAcctFilter(fundOrg);
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        sp.setUseOrgId((Long) fundOrg.getPkValue());
        sp.setIsolationOrg(true);
        // setFilter replaces any filter already on the list parameter rather than adding to it,
        // and the organization isolation limits the list to fundOrg.
        sp.getListFilterParameter().setFilter(qFilter);
    }

}

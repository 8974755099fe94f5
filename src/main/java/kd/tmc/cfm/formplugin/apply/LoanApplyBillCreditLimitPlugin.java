/*
 * Works out the credit-limit inputs for a loan application bill and hands them to the shared
 * credit-limit edit base class. It maps the base class's keys to this bill's fields and picks a
 * credit subject type from the loan type and creditor type. It reads the credit type, ratio and
 * variety from the selected financing product, and the amount from either the header or a selected
 * scheme. Any change to a mapped field clears the chosen credit limit so it must be picked again.
 */
package kd.tmc.cfm.formplugin.apply;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmFinVarietyHelper;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.formplugin.common.AbstractCreditLimitEditPlugin;

public class LoanApplyBillCreditLimitPlugin extends AbstractCreditLimitEditPlugin {

	/**
	 * Keys are the names the base class asks for; values are this bill's field names, which
	 * propertyChanged also matches against.
	 */
	@Override
	protected Map<String, String> getBizPropertys() {
		Map<String, String> propertys = new HashMap<>();
		propertys.put("org", "company");
		propertys.put("finorg", "creditor");
		propertys.put("amount", "amount");
		propertys.put("currency", "currency");
		propertys.put("startDate", "startdate");
		propertys.put("endDate", "enddate");
		return propertys;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// containsValue checks the field names, not the keys, so editing company, creditor,
		// amount, currency, startdate or enddate resets creditlimit.
		if(this.getBizPropertys().containsValue(key)){
			this.getModel().setValue("creditlimit", null);
		}
	}

	@Override
	protected String creditType() {
		String loanType = (String) this.getModel().getValue("loantype");
		// Entrust loans and linked lending draw on a customer or an internal organisation; every
		// other loan type draws on a financial institution.
		if (LoanTypeEnum.ENTRUSTLOAN.getValue().equals(loanType)
				|| LoanTypeEnum.LINKLEND.getValue().equals(loanType)) {
			String creditorType = (String) this.getModel().getValue("creditortype");
			// 客户
			if (CreditorTypeEnum.isCustom(creditorType)) {
				return CreditFinTypeEnum.BIZPARTNER.getValue();
			}
			//其他 - 内部单位/自有机构
			return CreditFinTypeEnum.ORG.getValue();
		}
		//其他-(除 委托贷款、连带借款)的其他贷款
		return CreditFinTypeEnum.FINORG.getValue();
	}

	@Override
	protected Long getCreditTypeId() {
		return CfmFinVarietyHelper.getCreditTypeByFinVarietyId((Long) this.getFinProduct().getPkValue());
	}

	@Override
	protected BigDecimal setCreditRatio() {
		return this.getFinProduct().getBigDecimal("creditratio");
	}

	@Override
	protected String getCreditVariety() {
		return this.getFinProduct().getString("name");
	}

	/**
	 * Shared source for the credit type id, ratio and variety name below.
	 */
	private DynamicObject getFinProduct(){
		return (DynamicObject) this.getModel().getValue("finproduct");
	}

	@Override
	public boolean isPreOccupy() {
		return Boolean.TRUE;
	}

	@Override
	protected BigDecimal getAmount() {
		BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
		// With a scheme, the amount comes from the first entry row that is both ticked and has a
		// scheme. For example, if row 1 is unticked and row 2 is ticked with a scheme amount of
		// 500, the result is 500. If no row qualifies, the header amount is kept.
		boolean isNeedScheme = (Boolean) this.getModel().getValue("isneedscheme");
		//需生效方案 entry中勾选的金额
		if(isNeedScheme){
			DynamicObjectCollection entry = this.getModel().getEntryEntity("entrys");
			for (DynamicObject row : entry) {
				boolean isSelect = row.getBoolean("e_isselect");
				DynamicObject scheme = row.getDynamicObject("e_scheme");
				if(isSelect && null != scheme){
					amount = scheme.getBigDecimal("amount");
					break;
				}
			}
		}
		return amount;
	}

	@Override
	public boolean checkCreditlimitParams() {
		// The limit can be checked only once currency, amount, financing product and the creditor
		// text are all filled in.
		return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false,
				new String[]{"currency","amount","finproduct","textcreditor"});
	}

	/**
	 * Field names the base class uses for the credit-use amount and currency.
	 */
	@Override
	protected String getCreditUseAmtField() {
		return "creditamt";
	}

	@Override
	protected String getCreditUseCurrencyField() {
		return "creditcurrency";
	}
}

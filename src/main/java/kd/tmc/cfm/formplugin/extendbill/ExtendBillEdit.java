/*
 * Edit-form plugin for a loan extension bill. On bind, it checks three things: the bill is still
 * in save status, it is linked to a contract, and it was not carried over from an extension
 * application. If all hold, it rebuilds the "loanbilllist" entry from the contract's audited loan
 * bills that are drawn or partly repaid, and keeps the renewal values already entered per loan
 * bill. Date postbacks are checked against the start date and the previous renewal expiry date,
 * and rejected ones are cancelled. After binding, and when the renewal or repricing flags change,
 * it enables or locks the row repricing date and the header repricing flag.
 */
package kd.tmc.cfm.formplugin.extendbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.RateHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 展期借款
 */
public class ExtendBillEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
	
	/**
	 * Properties loaded from each loan bill by getLoanBills. The rows built in
	 * loadLoanBillOnSaveStatus read all of these, including "currency.id" and the bond rate
	 * fields, so any property read there must also be listed here.
	 */
	private static String[] LOANBILL_PROPS = new String[] {"billno","currency.id","drawamount","amount","bizdate","loanrate","expiredate","repayamount","renewalexpiredate","notrepayamount","interesttype","referencerate","ratesign","ratefloatpoint","loantype","rateadjuststyle"};
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// The list plugin calls the same helper with true instead of false.
		CfmBillCommonHelper.PreOpenPageDeal(e,false);
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		((Toolbar) this.getControl("drawentry_toolbar")).addItemClickListener(this);
		
		// Both rate controls send F7 opening to beforeF7Select, and each is registered only if the
		// form contains it.
		BasedataEdit referenceRateControl = (BasedataEdit) this.getControl("referencerate");
		BasedataEdit lReferenceRateControl = (BasedataEdit) this.getControl("lreferencerate");
		
		if (referenceRateControl != null) {
			referenceRateControl.addBeforeF7SelectListener(this);
		}
		
		if (lReferenceRateControl != null) {
			lReferenceRateControl.addBeforeF7SelectListener(this);
		}
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Every new bill starts with the org field cleared.
		this.getModel().setValue("org", null);
	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 引入合同执行数据，生成还款计划
		loadLoanBillOnSaveStatus();
	}
	
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		Control source = (Control) e.getSource();
		String key = source.getKey();
		Object value = e.getValue();
		// A null value passes without checks. A non-null postback of either date on a bill without
		// a source contract is cancelled by hasSourceBillId; other fields pass unchecked.
		if(value==null || (("renewalexpiredate".equals(key) || "bizdate".equals(key)) && !hasSourceBillId(e, key))) {
			return;
		}
		
		switch (key) { 
		case "renewalexpiredate":
			
			renewalExpireDateChg(e,key,value);
			break;
		case "bizdate":
			bizDateChg(e,key,value);
			break;
		default:
			break;
		}
	}
	

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
		case "repaymentsc":
			IDataModel model = this.getModel();
			// Uses the currently selected "loanbilllist" row, whose drawbillid becomes the primary
			// key of the form opened in a new main tab in edit status. Without such a row the
			// operation is cancelled with a tip.
			int rowIndex = model.getEntryCurrentRowIndex("loanbilllist");
			if (rowIndex < 0 || rowIndex >= model.getEntryRowCount("loanbilllist")) {
				this.getView().showTipNotification(new BizResourceFactory().getBizResource("").getRbLoanbillNotNull());
				args.setCancel(true);
				break;
			}
			DynamicObject loanbill_entry = model.getEntryEntity("loanbilllist").get(rowIndex);

			BillShowParameter repaymentscParam = new BillShowParameter();
			repaymentscParam.setPkId(loanbill_entry.getLong("drawbillid"));
			
			String billFormId = getView().getFormShowParameter().getFormId();
			// The investment extension form opens the investment loan plan view, and every other
			// form opens the loan bill view.
			if("cim_invest_extendbill".equals(billFormId)){
				repaymentscParam.setFormId("cim_invest_loanbil_plan");
			}else{
				repaymentscParam.setFormId("cfm_loadbill_view");
			}
			
			repaymentscParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			repaymentscParam.setBillStatus(BillOperationStatus.EDIT);
			this.getView().showForm(repaymentscParam);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();
		if ("unsubmit".equals(opKey)) {
			// The form is refreshed only when unsubmit validation succeeded, so it reloads the
			// bill's new state. A failed unsubmit leaves the view as it is.
			if(afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess()) {
				this.getView().invokeOperation("refresh");
			}
		}
	}
	
	/**
     * 校验续贷到期日：不可早于上次续贷到期日
     */
	private void renewalExpireDateChg(BeforeFieldPostBackEvent e,String key,Object value) {
		// The posted value is a string, parsed with the date control's own format string. A value
		// that parses to null is let through unchecked.
		String dateFormat = ((DateEdit)this.getControl("renewalexpiredate")).getFormatString();
		Date renewalExpireDate = DateUtils.stringToDate(value.toString(), dateFormat);
		if (renewalExpireDate == null){
			return;
		}
		Date endDate = (Date)this.getModel().getValue("prevrenewalexpiredate");
		
		// The adjusted difference between the previous renewal expiry date and the new date must
		// not be negative. The exact boundary day follows DateUtils.getDiffDays minus one.
		int diffDays = DateUtils.getDiffDays(endDate, renewalExpireDate)-1;
		if (diffDays < 0) {
			AbstractBizResource bizResource = new BizResourceFactory().getBizResource("");
			String format = String.format(bizResource.getEbExpiredateMin(), DateUtils.formatString(endDate, "yyyy-MM-dd"));
			// The bond extension entity uses its own message text. Both messages show the previous
			// renewal expiry date as yyyy-MM-dd.
			if("cfm_contractextend_bo".equals(this.getView().getEntityId())) {
				format = String.format(bizResource.getEbBoExpiredateMin(), DateUtils.formatString(endDate, "yyyy-MM-dd"));
			}
			this.getView().showTipNotification(format);
			// Cancelling the postback and refreshing the field makes the view show the model's
			// unchanged value again.
			e.setCancel(true);
			this.getView().updateView(key);
		}
	}
	
	/**
     * 校验续贷日期：续贷日期，必须>= 起始日，且<= 上次续贷到期日
     */
	private void bizDateChg(BeforeFieldPostBackEvent e,String key,Object value) {
		String dateFormat = ((DateEdit)this.getControl("bizdate")).getFormatString();
		Date bizDate = DateUtils.stringToDate(value.toString(), dateFormat);
		Date startdate = (Date)this.getModel().getValue("startdate");
		Date endDate = (Date)this.getModel().getValue("prevrenewalexpiredate");
		// Both differences use the same minus-one offset. The date is rejected below the start
		// date bound (sdiffDays < 0) or above the previous renewal expiry bound (ediffDays > 0),
		// and the message shows both bounds.
		int sdiffDays = DateUtils.getDiffDays(startdate, bizDate)-1;
		int ediffDays = DateUtils.getDiffDays(endDate, bizDate)-1;
		if (sdiffDays < 0 || ediffDays >0) {
			this.getView().showTipNotification(String.format(new BizResourceFactory().getBizResource("").getEbBizDateOut(), DateUtils.formatString(startdate, "yyyy-MM-dd"),DateUtils.formatString(endDate, "yyyy-MM-dd")));
			e.setCancel(true);
			this.getView().updateView(key);
		}
	}
	
	/**
     * 判断合同是否为空，为空则无法续期
     */
	private boolean hasSourceBillId(BeforeFieldPostBackEvent e,String key) {
		// An empty sourcebillid cancels the postback and resets the field, so neither date can be
		// entered before the contract is set.
		Long sourcebillid = (Long) this.getModel().getValue("sourcebillid");
		if(EmptyUtil.isEmpty(sourcebillid)) {
			this.getView().showTipNotification(new BizResourceFactory().getBizResource("").getEbContractbillNotNull());
			e.setCancel(true);
			this.getView().updateView(key);
			return false;
		}
		return true;
	}
	/**
     * 借款合同带出
     */
	private void loadLoanBillOnSaveStatus() {
		// A bill without an id yet shows the base info section expanded, and a saved bill shows it
		// collapsed.
		Long pkId = (Long) this.getModel().getValue("id");
		if (EmptyUtil.isEmpty(pkId)) {
			((Container)this.getControl("fs_baseinfo")).setCollapse(false);
		} else {
			((Container)this.getControl("fs_baseinfo")).setCollapse(true);
		}
		
		Long contractId = (Long) this.getModel().getValue("sourcebillid");
		if (EmptyUtil.isEmpty(contractId)) {
			return;
		}
		
		// 续借申请携带
		Object extendApplyBill = this.getModel().getValue("extendapplyf7");
		// A bill carried over from an extension application keeps its stored rows and is never
		// rebuilt here.
		if (EmptyUtil.isNoEmpty(extendApplyBill)) {
			return;
		}
		String billStatus = (String) this.getModel().getValue("billstatus");
		// Only bills in save status are rebuilt. Any other status shows the rows as stored.
		if (!BillStatusEnum.isSave(billStatus)) {
			return;
		}
		
		if (this.getControl("loanbilllist") != null) {
			// 删除原分录后按借款单重建，保留已录入的续贷信息
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("loanbilllist");
			// Old rows are keyed by drawbillid so that a rebuilt row for the same loan bill can
			// take back the user's values. If two rows share an id, the later row wins.
			Map<Long, DynamicObject> entryMap = new HashMap<>(16);
			for (DynamicObject entry : entrys) {
				entryMap.put(entry.getLong("drawbillid"), entry);
			}
			
			// Deleting entry rows changes the model's changed flag. Restoring the earlier flag
			// stops a bill that was only opened from counting as edited.
			boolean isChanged = this.getModel().getDataChanged();
			this.getModel().deleteEntryData("loanbilllist");
			this.getModel().setDataChanged(isChanged);
			
			DynamicObject[] loanBills = getLoanBills(contractId);
			
			if (EmptyUtil.isNoEmpty(loanBills)) {
				TableValueSetter rowSetter = new TableValueSetter();
				rowSetter.addField("drawbillid").addField("drawbillno").addField("drawcurrency").addField("ldrawamount").addField("loandate")
					.addField("loanrate").addField("expiredate").addField("repayamount").addField("lnotrepayamount").addField("extendamount")
					.addField("lrenewalexpiredate").addField("isrenewal").addField("e_prevrenewalexpiredate").addField("exrateadjustdate");
				
				// The column set is chosen from the first loan bill's type. Bond columns add six
				// fields after the 14 common ones, and addRow values are matched to fields by
				// position, giving 20 values per bond row and 14 otherwise.
				if ("bond".equals(loanBills[0].getString("loantype"))) {
					rowSetter.addField("interesttype").addField("lisadjustinterestrate").addField("lreferencerate")
						.addField("lratesign").addField("lratefloatpoint").addField("lrateadjuststyle");
				}
				
				for (DynamicObject loanBill : loanBills){
					boolean isBond =  "bond".equals(loanBill.getString("loantype")) ;
					DynamicObject entry = entryMap.get(loanBill.getPkValue());
					
					// Defaults for a loan bill that had no earlier row: renewal on, the header
					// renewal expiry date, an extension amount equal to the unpaid amount,
					// repricing off, and the loan bill's own rate terms.
					Boolean isRenewal = Boolean.TRUE;
					Date renewalExpireDate = (Date) this.getModel().getValue("renewalexpiredate");
					BigDecimal extendamount = (BigDecimal) loanBill.get("notrepayamount");
					BigDecimal loanRate = loanBill.getBigDecimal("loanrate");
					Boolean isAdjustInterestRate = Boolean.FALSE;
					DynamicObject referenceRate = loanBill.getDynamicObject("referencerate");
					String rateSign = loanBill.getString("ratesign");
					BigDecimal rateFloatPoint = loanBill.getBigDecimal("ratefloatpoint");
					String rateAdjustStyle = loanBill.getString("rateadjuststyle");
					Date firstAdjustDate = null;
					// An earlier row for the same loan bill overrides the defaults. Rate terms are
					// taken from it only for bonds, and rateadjuststyle always comes from the loan
					// bill.
					if (!EmptyUtil.isEmpty(entry)) {
						isRenewal = entry.getBoolean("isrenewal");
						renewalExpireDate = (Date) entry.get("lrenewalexpiredate");
						extendamount = entry.getBigDecimal("extendamount");
						firstAdjustDate = entry.getDate("exrateadjustdate");
						
						if (isBond) {
							loanRate = entry.getBigDecimal("loanrate");
							isAdjustInterestRate = entry.getBoolean("lisadjustinterestrate");
							referenceRate = entry.getDynamicObject("lreferencerate");
							rateSign = entry.getString("lratesign");
							rateFloatPoint = entry.getBigDecimal("lratefloatpoint");
						}
						
					}
					
					// The reference rate is written as its id, or 0 when there is none.
					long referenceRateId = 0L;
					if (EmptyUtil.isNoEmpty(referenceRate)) {
						referenceRateId = referenceRate.getLong("id");
					}
					
					// The previous expiry shown on the row is the loan bill's last renewal expiry
					// date when set, and otherwise its original expiry date.
					Object expiredateBeforeRenewal = loanBill.get("renewalexpiredate") == null ? loanBill.get("expiredate") : loanBill.get("renewalexpiredate");
					
					if (isBond) {
						rowSetter.addRow(loanBill.getPkValue(), loanBill.get("billno"), loanBill.get("currency.id"), loanBill.get("drawamount"),
								loanBill.get("bizdate"), loanRate, loanBill.get("expiredate"), loanBill.get("repayamount"), loanBill.get("notrepayamount"),
								extendamount, renewalExpireDate, isRenewal, expiredateBeforeRenewal, firstAdjustDate, loanBill.get("interesttype"),
								isAdjustInterestRate, referenceRateId, rateSign, rateFloatPoint, rateAdjustStyle);
					} else {
						// Non-bond rows always take loanrate from the loan bill, even when an
						// earlier row existed.
						rowSetter.addRow(loanBill.getPkValue(), loanBill.get("billno"), loanBill.get("currency.id"), loanBill.get("drawamount"),
								loanBill.get("bizdate"), loanBill.get("loanrate"), loanBill.get("expiredate"), loanBill.get("repayamount"), loanBill.get("notrepayamount"),
								extendamount, renewalExpireDate, isRenewal, expiredateBeforeRenewal, firstAdjustDate);
					}
				}
				
				// 重新赋值
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				// The batch of rows is created between beginInit and endInit, and the grid is then
				// refreshed from the model.
				model.beginInit();
				model.batchCreateNewEntryRow("loanbilllist", rowSetter);
				model.endInit();
				this.getView().updateView("loanbilllist");
			}
		}
	}
	
	/**
	 * 参照利率F7过滤
	 */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // The header and row reference rate fields share one F7 filter from RateHelper.
        if ("referencerate".equals(key) || "lreferencerate".equals(key)) {
        	RateHelper.referenceRateF7Evt(e, this.getModel(), this.getView());
		}
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // For the bond extension entity opened without a biztype parameter, the contract number is
        // locked.
        if("cfm_contractextend_bo".equals(this.getView().getEntityId())
        		&& this.getView().getFormShowParameter().getCustomParam("biztype") == null) {
        	this.getView().setEnable(Boolean.FALSE, "contractbillno");
        }
        // 控制重定价日期可修改
        setRateAdjustDateLock();
        // 控制是否可修改是否重定价
        setRateAdjustLock();
        // The changed flag is cleared after both lock checks and after any rebuild in
        // beforeBindData, so none of these count as user edits.
        this.getModel().setDataChanged(false);
    }
    
    /**
     * A non-bond row's exrateadjustdate is editable only when header repricing is on, the row is
     * renewed, and its loan bill's adjust style is cyclic. Bond rows keep their current state.
     * Each row runs one query through getLoanBill.
     */
    private void setRateAdjustDateLock() {
    	// 是否重定价
		boolean isAdjustRate = (Boolean) this.getModel().getValue("isadjustinterestrate");
    	int entryRowCount = this.getModel().getEntryRowCount("loanbilllist");
    	for (int i = 0; i < entryRowCount; i++) {
    		DynamicObject loanBill = getLoanBill(i);
    		// 债券不需要
    		if (LoanTypeEnum.isBond(loanBill.getString("loantype"))) {
    			continue;
    		}
    		// 是否续贷
    		boolean isRenewal = (Boolean) this.getModel().getValue("isrenewal", i);
    		// 重定价方式是周期
    		boolean isCycle = RateAdjustStyleEnum.isCycle(loanBill.getString("rateadjuststyle"));
    		
    		this.getView().setEnable(isAdjustRate && isRenewal && isCycle, i, "exrateadjustdate");
    	}
    }
    
    private void setRateAdjustLock () {
    	// 是否存在SOFR借款单或合同
    	Long contractId = (Long)this.getModel().getValue("sourcebillid");
    	
    	// The repricing flag is locked if any audited, drawn or part-repaid loan bill of the
    	// contract has both issofrrate and iscallcompint set.
    	QFilter qFilter = new QFilter("sourcebillid", "=", contractId).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
    			.and("issofrrate","=",true).and("iscallcompint","=",true).and(new QFilter("drawtype","in",new String[] {DrawTypeEnum.DRAWED.getValue(),DrawTypeEnum.PARTPAYMENT.getValue()}));
    	boolean isSofrLoan = QueryServiceHelper.exists("cfm_loanbill", qFilter.toArray());
    	
    	qFilter = new QFilter("id","=",contractId).and("issofrrate","=",true).and("iscallcompint", "=",true);
    	// The same two flags on the contract itself also lock the repricing flag.
    	boolean isSofrContract = QueryServiceHelper.exists("cfm_loancontractbill", qFilter.toArray());
    	
    	// 判断是否存在不同币别的借款单，若存在不可修改
    	DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
    	DynamicObject contractBill = (DynamicObject)this.getModel().getValue("loancontractbill");
    	// Without a loancontractbill the method returns before setEnable, so the SOFR results
    	// above are not applied.
    	if (EmptyUtil.isEmpty(contractBill)) {
    		return;
    	}
    	qFilter = new QFilter("loancontractbill", "=", contractBill.getPkValue());
    	qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
    	// An audited loan bill of the contract in a currency other than this bill's currency also
    	// locks the flag.
    	qFilter.and(new QFilter("currency","!=",currency.getPkValue()));
    	boolean isDiffCurrency = TmcDataServiceHelper.exists("cfm_loanbill", qFilter.toArray());
    	
    	this.getView().setEnable(!isSofrLoan && !isSofrContract && !isDiffCurrency, "isadjustinterestrate");
	}
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	// Only the first change in the set is read. For the row-level isrenewal field, rowIndex is
    	// the entry row that changed.
    	Object newVal = e.getChangeSet()[0].getNewValue(); 
    	int rowIndex = e.getChangeSet()[0].getRowIndex();
    	String propName = e.getProperty().getName();
    	
    	if ("isrenewal".equals(propName)) {
    		// isrenewal is a row field, so only that row is re-evaluated. isadjustinterestrate is
    		// a header field, so all rows are relocked and the renewal rate is reloaded.
    		setRateAdjustDate((Boolean) newVal, rowIndex);
    	} else if ("isadjustinterestrate".equals(propName)) {
    		// 重新设置重定价日期可修改
    		setRateAdjustDateLock();
    		// 重定价利率
    		setRenewalInterestRate();
    	}
    }
    
    private void setRateAdjustDate(boolean isRenewal, int index) {
    	DynamicObject loanBill = getLoanBill(index);
    	
    	// 债券不需要处理下次调息日
    	if (LoanTypeEnum.isBond(loanBill.getString("loantype"))) {
			return;
		}
    	
    	// 是否重定价
		boolean isAdjustRate = (Boolean) this.getModel().getValue("isadjustinterestrate");
		// 重定价方式是周期
		boolean isCycle = RateAdjustStyleEnum.isCycle(loanBill.getString("rateadjuststyle"));
		
		// When the row qualifies, its repricing date defaults to the row's previous renewal expiry
		// date. Otherwise the date keeps its value and is only locked.
		if (isAdjustRate && isRenewal && isCycle) {
			Date preRenewalExpireDate = (Date)this.getModel().getValue("e_prevrenewalexpiredate", index);
			this.getModel().setValue("exrateadjustdate", preRenewalExpireDate, index);
		}
		this.getView().setEnable(isAdjustRate && isRenewal && isCycle, index, "exrateadjustdate");
    }
    
	private DynamicObject getLoanBill(int index) {
    	// Reads only id, rateadjuststyle and loantype of the loan bill on that row, with one query
    	// per call.
    	Long loanBillId = (Long)this.getModel().getValue("drawbillid", index);
    	return QueryServiceHelper.queryOne("cfm_loanbill", "id, rateadjuststyle, loantype", new QFilter[] {new QFilter("id","=", loanBillId)});
	}
	
	private DynamicObject[] getLoanBills(Long contractId) {
	    // The three filters are combined with AND: this contract's loan bills that are audited and
	    // drawn or part-repaid. These are the same conditions as the SOFR loan check in
	    // setRateAdjustLock.
	    QFilter contractFilter = new QFilter("sourcebillid", "=", contractId);
	    QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
	    QFilter drawStatusFilter = new QFilter("drawtype", "in", new String[]{DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue()});
	    return TmcDataServiceHelper.load("cfm_loanbill", String.join(",", LOANBILL_PROPS),
	            new QFilter[]{contractFilter, statusFilter, drawStatusFilter});
    }
	
	private void setRenewalInterestRate () {
		DynamicObject contractBill = (DynamicObject)this.getModel().getValue("loancontractbill");
		if (EmptyUtil.isEmpty(contractBill)) {
			return;
		}
		// Turning repricing either on or off resets renewalinterestrate to the contract's
		// interestrate.
		this.getModel().setValue("renewalinterestrate", contractBill.getBigDecimal("interestrate"));
	}
}

/*
 * Drives the edit form of a loan application bill. It hooks the rate type, financing product and
 * borrowing bank account pickers to filter builders, fills defaults on new and copied bills, and
 * reacts to field edits by recalculating dates, term and interest rate. Most edits go through
 * propertyChanged, which dispatches by field key to handlers that write back into the model.
 * Writes made with TmcViewInputHelper.setValWithoutPropChgEvt don't trigger another round of
 * handlers, while plain setValue writes can. The isneedscheme flag decides which loan fields are
 * mandatory, whether the bank account is shown and whether the creditor-type combo is narrowed.
 */
package kd.tmc.cfm.formplugin.apply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.GuaranteeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateSignEnum;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款申请单编辑插件
 */
public class LoanApplyEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	
	/** 內部贷款ID */
	public static final Long INNER_LOAN_ID = 1312902938536014848L;	

	/**
	 * Used only to log the product filter built in initFinproductFilter.
	 */
	private static final Log logger = LogFactory.getLog(LoanApplyEditPlugin.class);


	/**
	 * Makes this plugin the before-select listener of the three basedata pickers, so
	 * beforeF7Select receives their events. A picker not registered here never reaches
	 * beforeF7Select.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit rateTypeF7 = this.getControl("ratetype");
		rateTypeF7.addBeforeF7SelectListener(this);
		BasedataEdit finProductF7 = this.getControl("finproduct");
		finProductF7.addBeforeF7SelectListener(this);
		BasedataEdit accountBankF7 = this.getControl("accountbank");
		accountBankF7.addBeforeF7SelectListener(this);
	}


	/**
	 * On a new bill, keeps any start date already in the model, or else uses the current date. It
	 * then derives the rate adjustment date, end date and term from that start date. These are
	 * plain setValue calls, so the change handlers for these keys can also run.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 新增时设置币种默认值为，当前组织对应核算主体本位币
		setDeftCurrency();
		//预计开始日期，如果为空，默认为当前系统日期
		Date startDate = (Date)this.getModel().getValue("startdate");
		startDate = EmptyUtil.isNoEmpty(startDate) ? startDate: DateUtils.getCurrentDate();
		this.getModel().setValue("startdate", startDate);
		//根据开始日期，设置利率调整日、期限和到期日
		this.getModel().setValue("rateadjustdate", startDate);
		// The default span is one year. The term is then computed from the two dates rather than
		// being set directly.
		Date endDate = DateUtils.getNextYear(startDate, 1);
		this.getModel().setValue("enddate", endDate);
		this.getModel().setValue("term", DateUtils.getDiff_ymd(startDate,endDate));
	}
	
	 /**
	  * A copied bill gets a fresh business date, and its mandatory fields and account visibility
	  * are re-applied from the copied isneedscheme value.
	  */
	 @Override
    public void afterCopyData(EventObject e){
	 	super.afterCopyData(e);
	 	//设置业务日期时间
        this.getModel().setValue("bizdate",DateUtils.getCurrentTime());
        //根据是否需要方案设置必录字段及借款银行账号可见性
        isNeedSchemeChgEvt();
        String interestType = (String)this.getModel().getValue("interesttype");
        // An agreed interest type is not carried into a copy. Setting fixed through setValue
        // reaches interestTypeChgEvt, whose non-floating branch clears the rate cycle and
        // adjustment date. Any other type gets its adjustment date reset to the start date.
        if(InterestTypeEnum.isAgree(interestType)){
        	this.getModel().setValue("interesttype", InterestTypeEnum.FIXED.getValue());
        }else {
        	//根据开始日期设置利率调整日
            Date startDate = (Date)this.getModel().getValue("startdate");            
            this.getModel().setValue("rateadjustdate", startDate);
        }
    }

	/**
	 * Handlers here often write other fields with setValue, which can re-enter this method for
	 * those fields, so the order of calls inside each case matters.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty iDataEntityProperty = e.getProperty();
		String propertyName = iDataEntityProperty.getName();
		switch (propertyName) {
			case "creditortype":				
				creditorTypeChgEvt();
				setRepayWayComboList();
				break;
			// The first adjustment date is filled first (only from a start date that passes the
			// date check), then the date pair is validated and the term recomputed, and only then
			// is the rate fetched. This way calcInterestRate sees the final dates, including a
			// start date reverted by termDateChgEvt.
			case "startdate":
				if (checkDate()) {
					setFirstRateAdjustDate((Date)e.getChangeSet()[0].getNewValue()); //设置首次利率调整日
				}
				termDateChgEvt(propertyName, (Date)e.getChangeSet()[0].getOldValue()); //设置期限
				calcInterestRate(); //计算利率值
				break;
			case "enddate": //计算期限
				termDateChgEvt(propertyName, (Date)e.getChangeSet()[0].getOldValue());
				break;
			case "rateadjustdate": //计算利率值
				calcInterestRate();
				break;
			case "term": //计算结束日期
				calcEndDate();
				break;
			case "interesttype": //计算利率类型事件
				interestTypeChgEvt();
				break;
			// Clearing creditortype first runs its handler, which resets product, credit limit and
			// bank account. isNotNeedScheme must come after the mandatory flags are re-registered,
			// since it fills bank-loan defaults only when no scheme is needed.
			case "isneedscheme":
				this.getModel().setValue("creditortype",null);
				isNeedSchemeChgEvt(); //设置是否必录
				isNotNeedScheme();
				break;
			// Any change to sign, float point or reference rate re-derives the floating rate.
			case "ratesign":
			case "ratefloatpoint":
			case "ratetype":
				calcInterestRate(); //计算利率值
				break;
			case "ratecyclesign": //设置利率调整周期
				rateCycleSignChgEvt();
				break;
			// A new loan type drops the credit limit, narrows the creditor type options and may
			// relabel the creditor text field.
			case "loantype":
				//借款类型切换，变更债权人类型
				this.getModel().setValue("creditlimit", null);
				initCreditorTypeComb();
				setCreditorCaption("loantype","textcreditor");
				break;
			case "finproduct":
				this.getModel().setValue("creditlimit", null);
				autoWriteRateInfo();
				break;
			// Whether a rate is present decides if the extra repayment ways are offered.
			case "interestrate":
				setRepayWayComboList();				
				break;
			case "s_fintype":
				setCreditorCaption("s_fintype","s_textcreditor");
				break;
		default:
				break;
		}
	}

	/**
	 * Only the three pickers registered in registerListener arrive here. Other property names fall
	 * through and get no filter.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		String propName = args.getProperty().getName();
		if("ratetype".equals(propName)) {
			initRateTypefilter(args);  //利率下拉列表过滤
		}else if ("finproduct".equals(propName)) {
			initFinproductFilter(args); //贷款产品下拉列表过滤
		}else if ("accountbank".equals(propName)) {
			initBankAcctFilter(args); //银行账号下拉过滤
		}		
	}

	/**
	 * Runs on every bind, including for saved bills. The combo lists, mandatory flags and creditor
	 * caption are view state, so they are rebuilt here each time.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		registerMustInput();
		initCreditorTypeComb();
		setRepayWayComboList();	
		setCreditorCaption("loantype","textcreditor");
	}

	/**
	 * Recomputes the interest rate from the imported reference rate, sign, float point and dates.
	 */
	public void afterImportData(ImportDataEventArgs e) {
		calcInterestRate();
	}

	/**
	 * For save and submit, the rate is first re-fetched from the reference rate. Then
	 * rateadjustdate is cleared unless the type is floating, including when the type is blank. The
	 * clear skips change events, so calcInterestRate doesn't run a second time.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String operateKey = op.getOperateKey();
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            calcInterestRate();
            String interestType = (String)this.getModel().getValue("interesttype");
            if(EmptyUtil.isEmpty(interestType) || !InterestTypeEnum.isFloat(interestType)){
                // 如果利率类型不为浮动利率，则清空利率调整日
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rateadjustdate", null);
            }
        }
	}	
	
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The form reloads only after an audit that reports success. A null result or a failure
        // leaves the view unchanged.
        if("audit".equals(operateKey) && operationResult != null && operationResult.isSuccess()){
            this.getView().invokeOperation("refresh");
        }
    }	
			
	/**
	 * Called from the copy handler and the isneedscheme handler. When a scheme is needed, the bank
	 * account is cleared before it is hidden, so the hidden field keeps no value.
	 */
	private void isNeedSchemeChgEvt() {
		//是否必录字段设置
		registerMustInput();
		boolean isNeedScheme = (Boolean) this.getModel().getValue("isneedscheme");
        if(isNeedScheme){
            //需要方案：借款银行账号清空并设置为不可见
            this.getModel().setValue("accountbank", null);
            this.getView().setVisible(Boolean.FALSE, new String[]{"accountbank"});
        } else {
            //不需要方案：借款银行账号可见
            this.getView().setVisible(Boolean.TRUE, new String[]{"accountbank"});            
        }
	}
	
	/** 不需要单独填写方案，需要给默认值*/
	private void isNotNeedScheme(){
		// The four setValue calls fire their own handlers in order. For example, loantype rebuilds
		// the creditor combo before creditortype is set to bank, so bank is among the allowed
		// items.
		Boolean isNeedScheme = (Boolean) this.getModel().getValue("isneedscheme");
        if(!isNeedScheme){
        	this.getModel().setValue("loantype",LoanTypeEnum.BANKLOAN.getValue());
        	this.getModel().setValue("creditortype",CreditorTypeEnum.BANK.getValue());
        	this.getModel().setValue("startdate",DateUtils.getCurrentDate());
        	this.getModel().setValue("guarantee",GuaranteeEnum.NONE.getValue());
        }
	}
	
	/**
	 * A floating rate defaults the cycle to month and puts the first adjustment on the start date.
	 * Any other type makes ratetype optional and clears cycle sign, cycle length and adjustment
	 * date.
	 */
	private void interestTypeChgEvt() {
		IDataModel model = this.getModel();
		String interestType = (String) model.getValue("interesttype");
		if (StringUtils.equals(interestType, InterestTypeEnum.FLOAT.getValue())) {
			//若利率类型为浮动利率,默认利率调整周期为月,利率调整日为开始日期
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "ratecyclesign", "M");
			Date startDate = (Date)this.getModel().getValue("startdate");
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "rateadjustdate", startDate);
		} else {
			//否则,利率调整周期默认空白
			TmcViewInputHelper.registerMustInput(this.getView(), Boolean.FALSE, new String[] {"ratetype"});
			// These writes skip change events, so rateCycleSignChgEvt does not put the month sign
			// back.
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "ratecyclesign", null);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "ratecycle", null);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "rateadjustdate", null);
		}
		// Because the writes above fire no handlers, the rate has to be recomputed explicitly
		// here.
		calcInterestRate();
	}

	/**
	 * Any creditor type change first wipes product, credit limit and bank account, because each of
	 * these is filtered by creditor type.
	 */
	private void creditorTypeChgEvt() {
		IDataModel model = this.getModel();
		model.setValue("finproduct", null);
    	model.setValue("creditlimit", null);
		model.setValue("accountbank", null);
		String creditorType = (String) this.getModel().getValue("creditortype");
        // For settlement-center loans, the product whose id equals INNER_LOAN_ID becomes the
        // default. The rate fields are enabled only if that product is found, and disabled
        // otherwise.
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            //结算中心贷款，贷款产品默认内部贷款
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", INNER_LOAN_ID)};
            DynamicObject product = BusinessDataServiceHelper.loadSingle("cfm_financingvarieties","id",qFilters);
            if(product != null){
            	// This setValue reaches autoWriteRateInfo. That method, seeing INNER_LOAN_ID, only
            	// enables the rate fields.
            	this.getModel().setValue("finproduct", product);
            	//产品设置成默认的之后利率信息置为可编辑
            	this.getView().setEnable(Boolean.TRUE,new String[]{"interestrate","interesttype","ratetype","ratesign","ratefloatpoint"});
            } else {
            	//产品为空时，利率信息置为不可编辑
        		this.getView().setEnable(Boolean.FALSE,new String[]{"interestrate","interesttype","ratetype","ratesign","ratefloatpoint"});
            }
        }
	}
	
	/**
	 * A cleared cycle sign is put back to month. The reset goes through setValue and re-enters
	 * this method once, where it finds the value non-empty and stops.
	 */
	private void rateCycleSignChgEvt(){
		IDataModel model = this.getModel();
		if (EmptyUtil.isEmpty(model.getValue("ratecyclesign"))) {
			this.getModel().setValue("ratecyclesign", "M");
		}
	}

	/**
	 * 计算利率
	 */
	private void calcInterestRate() {
		// A floating rate equals the reference rate on the confirmation date, plus or minus
		// ratefloatpoint/100. Fixed, agreed and blank types return without touching interestrate,
		// so a typed-in value is kept.
		IDataModel model = this.getModel();
		String interestType = (String) model.getValue("interesttype");
		if(EmptyUtil.isEmpty(interestType) 
				|| InterestTypeEnum.FIXED.getValue().equals(interestType)
					|| InterestTypeEnum.AGREE.getValue().equals(interestType)){
			return;
		}
		
		String rateSign = (String) model.getValue("ratesign");
		// A blank sign defaults to add. It is written back silently, so the form shows the sign
		// that was used.
		if(EmptyUtil.isEmpty(rateSign)) {
			rateSign = RateSignEnum.ADD.getValue();
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "ratesign", rateSign);
		}
		
		DynamicObject referRate = (DynamicObject) model.getValue("ratetype");
		
		// With no reference rate, the rate is set to zero through setValue. This fires the
		// interestrate handler, which refreshes the repayment options.
		if (null == referRate) {
			this.getModel().setValue("interestrate", 0);
			return;
		}
		Date startDate = (Date) model.getValue("startdate");
		Date rateAdjustDate = (Date) model.getValue("rateadjustdate");
		if (null == startDate && null == rateAdjustDate) {
			this.getModel().setValue("interestrate", 0);
			return;
		}
		/** 
		 * 如果都不为空，取较小值取利率；如果其中一个为空，取另一个的利率
		 * */
		Date rateConfirDate;
        // The earlier of the two dates wins. For example, a start on the 10th and an adjustment on
        // the 1st of the same month pick the 1st; with only a start date, the start is used.
        if(startDate == null){
            rateConfirDate = rateAdjustDate;
        }else if(rateAdjustDate == null){
            rateConfirDate = startDate;
        }else{
        	//取较小日期
        	rateConfirDate = (startDate.compareTo(rateAdjustDate)>0) ? rateAdjustDate:startDate ; 
        }
		
		BigDecimal rate = MarketDataServiceHelper.referRate(referRate.getString("number"), rateConfirDate, false);
		// 获取不到引用利率，清空利率
		if (EmptyUtil.isEmpty(rate)) {
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "interestrate", null);
			return;
		}
		
		BigDecimal rateFloatPoint = (BigDecimal) model.getValue("ratefloatpoint");
		// The float point is divided by 100, to six decimals, half up. For example, a reference of
		// 3.45 with a float of 50 and the subtract sign gives 0.500000, which is negated, for a
		// rate of 2.950000.
		BigDecimal rateFloat = rateFloatPoint.divide(Constants.ONE_HUNDRED,6,RoundingMode.HALF_UP);
		if (StringUtils.equals(RateSignEnum.SUBTRACT.getValue(), rateSign)) {
			rateFloat = rateFloat.negate();
		}
		model.setValue("interestrate", rate.add(rateFloat));
	}
	
	/**
	 * With a scheme, the eight loan fields are optional; without one, they are mandatory.
	 */
	private void registerMustInput() {
        boolean isNeedScheme = (Boolean) this.getModel().getValue("isneedscheme");
        //如果需要填写方案，则贷款相关信息非必录
        TmcViewInputHelper.registerMustInput(this.getView(), !isNeedScheme, 
                new String[]{"finproduct", "loantype","creditortype","textcreditor","startdate","term","enddate","guarantee"});
    }
		
	/**
	 * Resolves the accounting org of the bill's funds org and sets that org's base currency. If
	 * either lookup comes back empty, the currency is left as it was.
	 */
	private void setDeftCurrency(){
		DynamicObject fundsOrg = (DynamicObject) this.getModel().getValue("company");
		DynamicObject accountOrg = TmcOrgDataHelper.getAccountOrgByFundsOrg(fundsOrg);
		if (EmptyUtil.isEmpty(accountOrg)){
			return;
		}
		DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(accountOrg.getLong("id"));
		if (EmptyUtil.isNoEmpty(currency)){
			this.getModel().setValue("currency",currency.getPkValue());
		}
	}	
	
	/** 初始化下拉选择利率参考列表*/
	private void initRateTypefilter(BeforeF7SelectEvent args){
		// Limits reference rates to the bill's currency. With no currency, the filter compares
		// currency with 0 instead. setQFilters replaces any filters already on the list.
		List<QFilter> qFilters = new ArrayList<>(4);
        ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        if(null != currency){
            qFilters.add(new QFilter("currency","in", currency.getPkValue()));
        }else {
            qFilters.add(new QFilter("currency","=",0));
        }
        showParameter.getListFilterParameter().setQFilters(qFilters);
	}

	/**
	 * 初始化贷款产品过滤条件
	 * @param args
	 */
	private void initFinproductFilter(BeforeF7SelectEvent args){
		// The picker is cancelled with a message when the creditor type is blank. For
		// settlement-center loans, it is also cancelled when the creditor or currency is blank.
		List<QFilter> qfiters = new ArrayList<>(4);
		ListShowParameter showParameter = (ListShowParameter)args.getFormShowParameter();
		String creditorType = (String)this.getModel().getValue("creditortype");
		if (EmptyUtil.isEmpty(creditorType)){
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先选择债权人类型。","LoanApplySchemeEditPlugin_6","tmc-cfm-formplugin",new Object[0]));
			args.setCancel(true);
			return;
		}
		if(CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)){
			Object creditor =  this.getModel().getValue("creditor");
			if (EmptyUtil.isEmpty(creditor)){
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先选择债权人。","LoanApplyEditPlugin_2","tmc-cfm-formplugin",new Object[0]));
				args.setCancel(true);
				return;
			}

			DynamicObject currency =(DynamicObject)this.getModel().getValue("currency");
			if (EmptyUtil.isEmpty(currency)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先选择币种。", "FinancingSchemeEdit_3", "tmc-cfm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}

			// Allowed ids come from ifm_ldproduct rows that match the bill currency, the creditor
			// as center, and service category B.
			QFilter[] filters = new QFilter[]{new QFilter("currency","=",currency.getPkValue()),new QFilter("center.id","=",creditor),
                    new QFilter("servicecategory","=", "B")};
			DynamicObject[] ldproducts = TmcDataServiceHelper.load("ifm_ldproduct","id",filters);
			// Only primary keys are kept. If nothing matches, the id filter receives an empty
			// list.
			List<Object> ids = Arrays.stream(ldproducts).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			qfiters.add(new QFilter("id","in", ids));

			qfiters.add(new QFilter("biztype","=","ifm"));
			showParameter.getCustomParams().put("containDefault","true");
			showParameter.setCaption(ResManager.loadKDString("结算中心贷款产品","LoanApplyEditPlugin_1","tmc-cfm-formplugin",new Object[0]));
		}else{
			qfiters.add(new QFilter("biztype","=","cfm"));
		}

		//排除债券相关的产品
		qfiters.add(new QFilter("finsource","!=","bond"));
		logger.info("Finproduct qfiter={},",qfiters.toString());
		showParameter.getListFilterParameter().getQFilters().addAll(qfiters);
	}

	/**
	 * Only normal-status accounts are listed. When a scheme is needed, no creditor-based filter is
	 * added.
	 */
	private void initBankAcctFilter(BeforeF7SelectEvent args){
		List<QFilter> qfiters = new ArrayList<>(2);
		qfiters.add(new QFilter("acctstatus","=", BankAcctStatusEnum.NORMAL.getValue()));
		ListShowParameter showParameter = (ListShowParameter)args.getFormShowParameter();
		boolean isNeedScheme = (Boolean) this.getModel().getValue("isneedscheme");
		if (!isNeedScheme){
			String creditorType = (String)this.getModel().getValue("creditortype");
			if (EmptyUtil.isEmpty(creditorType)){
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先选择债权人类型。","LoanApplySchemeEditPlugin_6","tmc-cfm-formplugin",new Object[0]));
				args.setCancel(true);
				return;
			}
			//根据债权人类型,过滤借款银行账号
			if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)){
			    //结算中心贷款,过滤出存款账号
                qfiters.add(new QFilter("bank","=",this.getModel().getValue("creditor")));
                qfiters.add(new QFilter("acctclassify","=","I"));
                DynamicObject currency =(DynamicObject)this.getModel().getValue("currency");
                if (EmptyUtil.isEmpty(currency)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请先选择借款币种。", "LoanApplySchemeEditPlugin_7", "tmc-cfm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                qfiters.add(new QFilter("currency.fbasedataid","=",currency.getPkValue()));
			}else {
			    //其他贷款
                qfiters.add(new QFilter("acctclassify","!=","I"));
			}
		}
		// Unlike the product filter, this replaces any filters already on the list.
		showParameter.getListFilterParameter().setQFilters(qfiters);
	}

	/**
	 * Returns when either the start or the term is missing. TermHelper turns the term string into
	 * an end date counted from the start. The setValue then runs the enddate handler, which
	 * validates the pair and recomputes the term.
	 */
	private void calcEndDate(){
	    DynamicObject loanApply = this.getModel().getDataEntity();
		Date startdate = loanApply.getDate("startdate");
		String termStr = loanApply.getString("term");
		if(null == startdate || EmptyUtil.isEmpty(termStr)){
			return;
		}
		Date endDate = TermHelper.getDateByTerm(termStr, startdate);
		this.getModel().setValue("enddate",endDate);
	}
	
	/**
	 * The term is written without a change event. Otherwise the term handler would recompute the
	 * end date from the term that was just derived from it.
	 */
	private void calcTerm(){
	    DynamicObject loanApply = this.getModel().getDataEntity();
        Date startdate = loanApply.getDate("startdate");
        Date endDate = loanApply.getDate("enddate");
        if(null == startdate || null == endDate){
            return;
        }
		String term = DateUtils.getDiff_ymd(startdate,endDate);
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", term);
	}

	/**
	 * 若创建为新增一条数据时，带默认值，需要调用此方法重新设置下拉列表
	 * 债权人类型
	 */
	private void initCreditorTypeComb(){
        // Skipped when a scheme is needed, which leaves the combo as configured. BANKLOAN allows
        // bank, finorg and settlement center; BANKSLOAN allows bank only; FINLEASE allows bank and
        // finorg. Any other or blank type allows inner unit, custom and other.
        boolean isNeedScheme = (Boolean) this.getModel().getValue("isneedscheme");
        if(isNeedScheme){
            return;
        }
		String loanType = (String)this.getModel().getValue("loantype");
		List<String> comboItemValues;
		if(StringUtils.equals(LoanTypeEnum.BANKLOAN.getValue(), loanType)){
			comboItemValues = Arrays.asList(
					CreditorTypeEnum.BANK.getValue(),
					CreditorTypeEnum.FINORG.getValue(),
					CreditorTypeEnum.SETTLECENTER.getValue());
        }else if(StringUtils.equals(LoanTypeEnum.BANKSLOAN.getValue(), loanType)){
			comboItemValues = Collections.singletonList(CreditorTypeEnum.BANK.getValue());
        }else if(StringUtils.equals(LoanTypeEnum.FINLEASE.getValue(), loanType)){
			comboItemValues = Arrays.asList(
					CreditorTypeEnum.BANK.getValue(),
					CreditorTypeEnum.FINORG.getValue());
        }else{
			comboItemValues = Arrays.asList(
					CreditorTypeEnum.INNERUNIT.getValue(),
					CreditorTypeEnum.CUSTOM.getValue(),
					CreditorTypeEnum.OTHER.getValue());
		}
		TmcViewInputHelper.resetComboItems(comboItemValues,"creditortype",this.getView());
	}

	/**
	 * 结算中心贷款，选择贷款产品后自动带出贷款产品默认值
	 */
	private void autoWriteRateInfo(){
		// Non-settlement-center loans only get the rate fields enabled. For settlement-center
		// loans, an empty product clears the five rate fields through setValue, so each of their
		// handlers runs.
		String creditorType = (String)this.getModel().getValue("creditortype");
		if(!CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)){
			// 非结算中心贷款，利率信息置为可编辑
			this.getView().setEnable(Boolean.TRUE,new String[]{"interestrate","interesttype","ratetype","ratesign","ratefloatpoint"});
			return;
		}
		DynamicObject finProduct = (DynamicObject)this.getModel().getValue("finproduct");
		if(finProduct == null){
			//清空利率信息
			this.getModel().setValue("ratetype",null);
			this.getModel().setValue("ratesign",null);
			this.getModel().setValue("ratefloatpoint",null);
			this.getModel().setValue("interestrate",null);
			this.getModel().setValue("interesttype",null);
			return;
		}
		DynamicObject ldProduct = QueryServiceHelper.queryOne("ifm_ldproduct",
				"id,ratetype,basis,floatrate,productprice,referrate,ratesignbp,ratefloatpoints",
				new QFilter[]{
						new QFilter("id","=",finProduct.getLong("id"))});

		// Returns when no product row is found, leaving the current rate fields untouched.
		if(ldProduct == null){
			return; //未找到对应的贷款产品，直接返回
		}

		Long id = ldProduct.getLong("id");
		// The product with INNER_LOAN_ID carries no preset rate. Its fields are just enabled for
		// manual entry.
		if(INNER_LOAN_ID.equals(id)){
			// 如果是内部借款，利率信息置为可编辑
			this.getView().setEnable(Boolean.TRUE,new String[]{"interestrate","interesttype","ratetype","ratesign","ratefloatpoint"});
			return;
		}

		String ratetype = ldProduct.getString("ratetype");
		boolean isFloatRate = InterestTypeEnum.FLOAT.getValue().equals(ratetype);
		// Setting interesttype first runs interestTypeChgEvt. For floating products, this sets the
		// cycle and adjustment date before the rate inputs arrive.
		this.getModel().setValue("interesttype",ratetype);
		BigDecimal productRate = ldProduct.getBigDecimal("productprice");
		//按贷款产品赋值利率等信息
		if(isFloatRate){
			// These writes go through the rate-input handlers, so each one re-runs
			// calcInterestRate with the values copied so far.
			this.getModel().setValue("ratetype",ldProduct.getLong("referrate"));
			this.getModel().setValue("ratesign",ldProduct.getString("ratesignbp"));
			this.getModel().setValue("ratefloatpoint",ldProduct.get("ratefloatpoints"));
		}else{
			// Non-floating products take productprice as the rate, and the rate field stays
			// editable.
			this.getModel().setValue("interestrate",productRate);
			this.getView().setEnable(Boolean.TRUE,new String[]{"interestrate"});
		}
	}

	/**
	 * 设置还款方式下拉列表过滤逻辑
	 */
	private void setRepayWayComboList(){
		List<String> comboItemValues;
		// All eight ways are offered only when the creditor type isn't settlecenter and a rate is
		// present. For example, a bank creditor with a rate of 4.35 gets eight options, while a
		// settlement-center loan or an empty rate gets five.
		String creditorType = (String)this.getModel().getValue("creditortype");
		BigDecimal interestRate = (BigDecimal)this.getModel().getValue("interestrate");
		if(!"settlecenter".equals(creditorType) && !EmptyUtil.isEmpty(interestRate)){
			comboItemValues = getRepaymentMode(Boolean.FALSE);
		}else{
			//结算中心贷款或利率为空时，仅提供基础还款方式
			comboItemValues = getRepaymentMode(Boolean.TRUE);
		}
		TmcViewInputHelper.resetComboItems(comboItemValues,"repaymentway",this.getView());
	}

	/** 初始化并验证日期合法性*/
	private void termDateChgEvt(String propName,Date oldValue) {
		// On an invalid pair, the changed field is silently put back to its old value, and the
		// message names that field. The term is recomputed only for a valid or incomplete pair.
		if(!checkDate()){
			if(StringUtils.equals("startdate", propName)){
				this.getView().showErrorNotification(
						ResManager.loadKDString("预计开始日必须小于预计结束日期。","LoanApplyEditPlugin_3","tmc-cfm-formplugin",new Object[0]));
			}else{
				this.getView().showErrorNotification(
						ResManager.loadKDString("预计结束日期必须大于预计开始日。","LoanApplyEditPlugin_4","tmc-cfm-formplugin",new Object[0]));
			}
			//赋旧值
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, oldValue);
			return;
		}
		calcTerm();
	}
	/** 校验开始日期和到期日期*/
    private boolean checkDate(){
        // Returns false only when both dates are set and the start is on or after the end, so
        // equal dates are rejected. A missing date counts as valid.
        Date startDate = (Date)this.getModel().getValue("startdate");
        Date enddate = (Date)this.getModel().getValue("enddate");
        if(!EmptyUtil.isAnyoneEmpty(startDate,enddate) && startDate.compareTo(enddate)>=0){
            return false;
        }
        return true;
    }
    
	/** 动态获取还款方式*/
	private List<String> getRepaymentMode(Boolean baseWaysOnly) {
		// Always returns the five base ways, adding debx, debj and dbdx when the flag is false. A
		// new list is built on each call.
		List<String> comboItemValues = new ArrayList<>(10);
		comboItemValues.add(RepaymentWayEnum.bqhblsbq.getValue());
		comboItemValues.add(RepaymentWayEnum.dqhblsbq.getValue());
		comboItemValues.add(RepaymentWayEnum.bqhbdqhx.getValue());
		comboItemValues.add(RepaymentWayEnum.dqhbdqhx.getValue());
		comboItemValues.add(RepaymentWayEnum.zdyhk.getValue());
		if (!baseWaysOnly) {
			comboItemValues.add(RepaymentWayEnum.debx.getValue()); 
			comboItemValues.add(RepaymentWayEnum.debj.getValue());
			comboItemValues.add(RepaymentWayEnum.dbdx.getValue());
		}
		return comboItemValues;
	}

	/**
	 * 默认使用债权人字段原名称，借款类型满足 isBanksLoan 时替换为资源文本
	 * @param loanTypeField
	 * @param creditorField
	 */
	private void setCreditorCaption(String loanTypeField,String creditorField){
		// The first call caches the creditor field's own caption under the page-cache key
		// creditor. Later calls restore it, so moving away from a type where isBanksLoan holds
		// shows the original label again. The textcreditor and s_textcreditor callers share that
		// one key.
		String loanType = (String)this.getModel().getValue(loanTypeField);
		FieldEdit creditor = this.getView().getControl(creditorField);
		if(this.getPageCache().get("creditor") == null){
			this.getPageCache().put("creditor",creditor.getDisplayName().getLocaleValue());
		}

		String caption = this.getPageCache().get("creditor");
		if(LoanTypeEnum.isBanksLoan(loanType)){
			caption = CfmFormResourceEnum.LoanApplyEditPlugin_5.loadKDString();
		}
		LocaleString loaclStr = new LocaleString(caption);
		creditor.setCaption(loaclStr);
	}

	/**
	 * 根据借款开始日期设置首次利率调整日期
	 * @param startDate
	 */
	private void setFirstRateAdjustDate(Date startDate){
		// Fills the adjustment date from the new start date only when it is empty. An existing
		// date is kept even if it is now before the start, and calcInterestRate then uses that
		// earlier date.
		Date rateAdjustDate = (Date)this.getModel().getValue("rateadjustdate");
		if(rateAdjustDate == null){
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rateadjustdate", startDate);
		}
	}
}

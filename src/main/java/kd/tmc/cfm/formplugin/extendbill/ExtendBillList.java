/*
 * List plugin for loan extension bills. It builds the list filter once per page and caches it in
 * serialized form. It also passes the list's biztype to bills opened from the list and validates
 * the selected bills before pushing them to the settlement center. The filter is narrowed by
 * business type and by the bill form id prefix.
 */
package kd.tmc.cfm.formplugin.extendbill;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.cfm.common.helper.IfmBizDealHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class ExtendBillList extends AbstractTmcListPlugin{
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		CfmBillCommonHelper.PreOpenPageDeal(e,true);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		String formId;
		QFilter qFilter = null;
		// Once a serialized filter is cached, later calls reuse it, so the conditions below run
		// only once per page.
		String customFilter = this.getPageCache().get("extendBillCustomFilter");
		if (EmptyUtil.isNoEmpty(customFilter)) {
			qFilter = (QFilter) SerializationUtils.deSerializeFromBase64(customFilter);
		} else {
			// The always-true base lets each optional condition be appended with and(), whichever
			// ones apply.
			qFilter = QFilter.of("1=1");
			Set<String> biztypes = FormParameterHelper.getBizTypes(this.getView());
			if (EmptyUtil.isNoEmpty(biztypes)){
				qFilter.and("loantype", "in", biztypes);
			}
			
			formId = ((ListShowParameter)getView().getFormShowParameter()).getBillFormId();
			// Forms whose id starts with neither prefix get only the biztype condition.
			if (formId.startsWith("ifm_")) {
				QFilter filter = new QFilter("creditortype", "=", CreditorTypeEnum.SETTLECENTER.getValue());
				// A settlement-center bill sourced from IFM passes whatever its confirm status.
				// One sourced from CFM passes only when its confirmstatus is confirmed.
				filter.and(new QFilter("datasource", "=", DataSourceEnum.IFM.getValue()).or(
							new QFilter("datasource", "=", DataSourceEnum.CFM.getValue()).and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())));
				qFilter.and(filter);
			} else if (formId.startsWith("cfm_")){
				qFilter.and("settlestatus", "!=", "addnew");
				// Settlement-center creditor bills are hidden unless the related app setting for
				// CFM holds.
				if (!CfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue())) {
					qFilter.and("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue());
				}
			}
			// 缓存过滤条件
			this.getPageCache().put("extendBillCustomFilter", SerializationUtils.serializeToBase64(qFilter));
		}
		
		e.getQFilters().add(qFilter);
	}	
	
	/**
     * 将列表的业务类型参数传给打开的单据
     */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
	    // The biztype is read from the list's own show parameter and copied only when non-empty.
	    // ExtendBillEdit.afterBindData checks for this parameter.
	    FormShowParameter parameter = this.getView().getFormShowParameter();
		String bizType = parameter.getCustomParam("biztype");
		if(EmptyUtil.isNoEmpty(bizType)) {
			e.getParameter().getCustomParams().put("biztype", bizType);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		
		switch (operateKey) {
		case "pushbizdealbill":
			validatePush2SettleCenter(args);
			break;
		default:
			break;
		}
	}
	
	private void validatePush2SettleCenter(BeforeDoOperationEventArgs args) {
		List<Long> extendIds = getSelectedIdList();
		// With no selected rows, nothing is validated and the operation goes on.
		if(EmptyUtil.isEmpty(extendIds)) {
			return;
		}
		// The helper always receives the entity id cfm_contractextendbill, whatever bill form the
		// list shows.
		IfmBizDealHelper.validatePush2SettleCenter(this.getView(), "cfm_contractextendbill", extendIds, args);
	}
}

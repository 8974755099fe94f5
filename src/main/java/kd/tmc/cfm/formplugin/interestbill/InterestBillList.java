/*
 * Serves as the list page plugin for interest bills. It builds and caches the list filter, seeds
 * the common filter panel from caller parameters, and checks or redirects toolbar operations
 * before they run. Write-off and un-write-off never run straight from the toolbar: the operation
 * is cancelled, a modal form is opened, and the real operation runs in closedCallBack when that
 * form returns data. The page cache key "interestBillCustomFilter" holds the base filter across
 * repeated setFilter calls, and the "isshowtoolbarap" parameter hides the toolbar and filter panel
 * on pages this plugin opens or is opened from.
 */
package kd.tmc.cfm.formplugin.interestbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.constant.CfmBizConstant;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.IfmBizDealHelper;
import kd.tmc.cfm.common.helper.IntBillWriteOffHelper;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.formplugin.common.CfmPush2PayFormOrListHelper;
import kd.tmc.cfm.formplugin.common.CommonBillFormHelper;
import kd.tmc.cfm.formplugin.helper.CfmFormHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class InterestBillList extends AbstractTmcListPlugin{

	@Override
	public void initialize() {
		super.initialize();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Only the exact value "no" hides the panels; a missing parameter or any other value
		// leaves them visible. filterContainerInit reads the same parameter again to drop the
		// bizdate default.
		String isShowToolBarAp = formShowParameter.getCustomParam("isshowtoolbarap");
		if(null != isShowToolBarAp && isShowToolBarAp.equals("no")) {
			this.getView().setVisible(false, "filtercontainerap");
			this.getView().setVisible(false, "toolbarap");
		}

		// Registers both item-click and click listeners on the "tblwriteoff" control so this
		// plugin receives its events.
		this.addItemClickListeners("tblwriteoff");
		this.addClickListeners("tblwriteoff");
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		
		CfmBillCommonHelper.PreOpenPageDeal( e, true);
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		// If there is no bizdate common filter, the method returns early, and any "filter" custom
		// parameter below is ignored as well.
		CommonFilterColumn bizDateFilterCol = (CommonFilterColumn) filterColumnList.stream()
				.filter(filterCol -> "bizdate".equals(filterCol.getFieldName()))
				.findFirst().orElse(null);
		if (bizDateFilterCol == null) {
			return;
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String isShowToolBarAp = formShowParameter.getCustomParam("isshowtoolbarap");
		if (null != isShowToolBarAp && isShowToolBarAp.equals("no")) {
			bizDateFilterCol.setDefaultValue(null);
		}

		// The "filter" parameter is a serialized QFilter. Only its own property, value and compare
		// operator are applied to the panel defaults.
		Object param = formShowParameter.getCustomParam("filter");
		if (null != param) {
			QFilter qfilter = QFilter.fromSerializedString(param.toString());
			String property = qfilter.getProperty();
			Object value = qfilter.getValue();
			String cp = qfilter.getCP();
			for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
				CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
				if (commonFilter.getFieldName().equals(property)) {
					// For an "in" compare, the value is expected to be a String array. For
					// example, ["x","y"] becomes the two default values of the matching column.
					if ("in".equals(cp) && value != null) {
						List<Object> values = new ArrayList<>(Arrays.asList((String[]) value));
						commonFilter.setDefaultValues(values);

					} else {
						// A null value becomes an empty string default rather than leaving the
						// previous default in place.
						commonFilter.setDefaultValue(value == null ? "" : value.toString());
					}

				} else {
					// Every column other than the one named in the passed filter loses its
					// default, so only that column starts with a preset value.
					commonFilter.setDefaultValue(null);

				}
			}

		}
	}



    @Override
	public void setFilter(SetFilterEvent e) {
		QFilter qFilter = null;
		// The base filter is built on the first setFilter call and reused from the page cache
		// afterwards. Changes to custom parameters after that first call are therefore not picked
		// up until the page cache is cleared.
		String customFilter = getPageCache().get("interestBillCustomFilter");
		if(EmptyUtil.isNoEmpty(customFilter)) {
			qFilter = (QFilter)SerializationUtils.deSerializeFromBase64(customFilter);
		}else {
			qFilter = QFilter.of("1=1");
			//获取页面查询参数，再根据业务类型过滤对应的单
			FormShowParameter parameter = this.getView().getFormShowParameter();
			String bizType = parameter.getCustomParam("biztype");
			if(EmptyUtil.isNoEmpty(bizType)) {
				// biztype is a comma-separated list of loan types. For example, "a,b" becomes
				// loantype in ["a","b"].
				qFilter.and("loantype", "in", bizType.split(","));
			}
			qFilter.and("settlestatus","!=","hide");  // settlestatus==hide的不显示
			String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
			// Applies only when the list shows form cfm_interestbill_b and the CFM app is not
			// related.
			if (Objects.equals(formId, "cfm_interestbill_b") && !CfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue())) {
				// 未关联cfm应用时，过滤掉债权人类型为结算中心的利息单据
				qFilter.and("creditortype","!=",CreditorTypeEnum.SETTLECENTER.getValue());
			}
			qFilter.and("loantype","!=",LoanTypeEnum.FINLEASE.getValue());  // 过滤掉融资租赁的利息单
			// Stored as Base64 because the page cache holds strings. setFilter deserializes it on
			// later calls.
			getPageCache().put("interestBillCustomFilter",SerializationUtils.serializeToBase64(qFilter));// set cache
		}
		e.getQFilters().add(qFilter);

		// The batch exclusion filter is recomputed on every call and is never cached, so it
		// reflects the current batch bills.
		QFilter intBillIdFilter = getIntBillIdFilter();
		if (intBillIdFilter != null) {
			e.getQFilters().add(intBillIdFilter);
		}
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Forwards biztype to the opened bill only when the list itself was opened with that key.
		if(parameter.getCustomParams().containsKey("biztype")) {
			String bizType = parameter.getCustomParam("biztype");
			e.getParameter().getCustomParams().put("biztype", bizType);//传递到单据页面
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// The push-to-pay validation runs for every operation key before the per-operation checks.
		CfmPush2PayFormOrListHelper.listPush2PayForwardValid(args, this.getView());
		switch (operateKey) {
		case "pushbizdealbill":
			validatePush2SettleCenter(args);
			break;
		case "writeoff":
			// The operation is always cancelled below. With no selection or a failed write-off
			// check, nothing else happens; otherwise the write-off form opens and the actual
			// write-off runs in closedCallBack.
			List<Long> ids = this.getSelectedIdList();
			if(ids.size() > 0) {
				if(IntBillWriteOffHelper.verifyCanWriteOff(getView(), ids)) {
					FormShowParameter showParameter = new FormShowParameter();
					String appid = this.getView().getFormShowParameter().getAppId();
					showParameter.setFormId("cfm_interestbill_writeoff");
					// App id "bdim" switches to the bond variant of the write-off form.
					if("bdim".equals(appid)) {
						showParameter.setFormId("cfm_intbill_writeoff_bond");
					}
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					showParameter.setStatus(OperationStatus.ADDNEW);
					showParameter.setCustomParam(CfmBizConstant.INTBILLIDS, ids);
					showParameter.setCustomParam(CfmBizConstant.BIZ_WRITEOFF, "writeoff");
					showParameter.setCloseCallBack(new CloseCallBack(this, "writeoff"));
					getView().showForm(showParameter);
				}
			}
			args.setCancel(true);

			break;
		case "unwriteoff":
			// 弹出询问窗，确认反冲销
			List<Long> ids2 = this.getSelectedIdList();
			// Also always cancelled. A passing check only shows the confirmation, and
			// confirmCallBack continues the flow.
			if(ids2.size() > 0) {
				if(IntBillWriteOffHelper.verifyCanUnWriteOff(getView(), ids2)){
					this.getView().showConfirm(ResManager.loadKDString("反冲销将对该冲销批次的利息单全部进行反冲销操作，是否继续？",	"InterestBillList_0", "tmc-cfm-formplugin"),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener("unwriteoff"));
				}
			}
			args.setCancel(true);
			break;
		case "modifyinterestaccount":
			// 校验单据是否可修改付息账号
			validInterestAccountOp(args);
			break;
		case "unsubmit":
		case "unaudit":
			// 放款单还款方式如果是等额还本/本息、等本等息的话，不允许进行操作
			validatorRepayWay(args);
			break;
		default:
			break;
		}
	}

	/**
	 * 放款单还款方式如果是等额还本/本息、等本等息的话，利息单不允许进行操作
	 * @param args
	 */
	private void validatorRepayWay(BeforeDoOperationEventArgs args) {
		// Each interest bill's loan bill number is mapped to that interest bill's number. If
		// several selected bills share one loan bill, the map keeps the last one read. For
		// example, I1 and I2 both on loan L1 give L1→I2, so a blocked L1 reports only "I2".
		List<Long> ids = this.getSelectedIdList();
		// 获取选择的利息单放款单编号
		DynamicObjectCollection interestBills = InterestBillRepository.queryInterestBillByIds(ids, "id, billno, loanbillno");
		Set<String> loanBillNos = new HashSet<>(interestBills.size());
		Map<String, String> loanNointBillno = new HashMap<>(interestBills.size());
		for (DynamicObject interestBill : interestBills) {
			String loanBillNo = interestBill.getString("loanbillno");
			loanBillNos.add(loanBillNo);
			loanNointBillno.put(loanBillNo, interestBill.getString("billno"));
		}
		// 获取放款单的还款方式
		DynamicObjectCollection loanBills = LoanBillRepository.getLoanBillByNos(loanBillNos, "billno, repaymentway");
		List<String> intBillnos = new ArrayList<>(loanBills.size());
		// A loan bill whose repayment way passes isHbfx adds its mapped interest bill number to
		// the blocked list.
		for (DynamicObject loanBill : loanBills) {
			if (RepaymentWayEnum.isHbfx(loanBill.getString("repaymentway")))
				intBillnos.add(loanNointBillno.get(loanBill.getString("billno")));
		}
		if (intBillnos.size() > 0) {
			// All blocked bill numbers are joined with commas into one message, and the operation
			// is cancelled.
			this.getView().showTipNotification(ResManager.loadKDString("单据“%1$s”的还款方式为“等额本息/等额本金/等本等息”时，不能进行该操作。", "InterestBillEdit_1", "tmc-cfm-formplugin", String.join(",", intBillnos)));
			args.setCancel(true);
		}

	}

	/**
	 * 校验付息单是否已审核且未生成付款单，满足时才可修改付息账号
	 * @param args
	 */
	private void validInterestAccountOp(BeforeDoOperationEventArgs args) {
		IListView listview = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = listview.getSelectedRows();
		// 判断是否为多选
		if (selectedRows.getPrimaryKeyValues().length > 1) {
			this.getView().showErrorNotification(
					new BizResourceFactory().getBizResource("").getLbBatcherror());
			args.setCancel(true);
		} else {
			// 查询付息单状态及付款单
			DynamicObject interestBillDO = TmcDataServiceHelper.loadSingle(
					selectedRows.get(0).getPrimaryKeyValue(), "cfm_interestbill",
					"billstatus,instbillctg,paybill.number");

			String billStatus = interestBillDO.getString("billstatus");

			String payBillNumber = interestBillDO.getString("paybill.number");

			// The operation continues only when the bill status equals AUDIT and no pay bill
			// number is linked; anything else shows a tip and cancels.
			if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)
					|| !EmptyUtil.isEmpty(payBillNumber)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已经审核、且未生成付款单的付息单，可以使用此功能，对付息账号进行更新。",
								"InterestBillList_3", "tmc-cfm-formplugin"));
				args.setCancel(true);
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Each follow-up action below runs only when the operation result is non-null and
		// successful.
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// 处理操作结果
		switch (operateKey) {
		case "trackrepayment":
			if(operationResult!= null && operationResult.isSuccess())
				track2RepaymentBill();
			
			break;
			// 打开付息账号变更单
		case "modifyinterestaccount":
			if(operationResult!= null && operationResult.isSuccess())
				modifyInterestAccountShowForm();
			break;
		case "pushandsave2pay":
			if(operationResult!= null && operationResult.isSuccess())
				this.getView().invokeOperation("refresh");
			break;
		default:
			break;
		}
	}

	private void modifyInterestAccountShowForm() {
		// Uses the first selected row, relying on validInterestAccountOp to have limited the
		// selection to one.
		IListView listview = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = listview.getSelectedRows();

		BillShowParameter param = new BillShowParameter();
		// Pkid
		param.setCustomParam("pkId", selectedRows.get(0).getPrimaryKeyValue());
		// 查询页面billformid
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// Passes this list's bill form id so the account change form knows which interest bill
		// form the key belongs to.
		param.setCustomParam("billFormId",listShowParameter.getBillFormId());
		// formid
		param.setFormId("cfm_interestaccount");
		// 窗口
		param.getOpenStyle().setShowType(ShowType.Modal);
		
		// 状态
		param.setBillStatus(BillOperationStatus.VIEW);
		// The bill status is VIEW while the form status is EDIT, and both are set on the
		// parameter.
		param.setStatus(OperationStatus.EDIT);
		getView().showForm(param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// The write-off form returns a Map holding INTBILLIDS as a JSON list plus PREINTBILLIDS
		// and writeoffamt. Null or empty return data, for example when the form is closed without
		// confirming, runs nothing.
		if("writeoff".equals(evt.getActionId()) && EmptyUtil.isNoEmpty(evt.getReturnData())) {
			Map returnVal = (Map)evt.getReturnData();
			// 构建操作参数
			OperateOption operate = OperateOption.create();
			// The ids to write off come from the returned data, not from the current list
			// selection.
			List<Long> intBillIds = (List<Long>) JSON.parseObject(returnVal.get(CfmBizConstant.INTBILLIDS).toString(), List.class);
			operate.setVariableValue(CfmBizConstant.PREINTBILLIDS, returnVal.get(CfmBizConstant.PREINTBILLIDS).toString());
			// writeoffamt is passed to the operation as a JSON string in the option variables,
			// next to PREINTBILLIDS.
			operate.setVariableValue("writeoffamt", JSON.toJSONString(returnVal.get("writeoffamt")));
			OperationResult result = TmcOperateServiceHelper.execOperate("writeoff", this.getDataEntityName(),
					intBillIds.toArray(), operate);
			// The list is refreshed and a success tip shown only on a successful result. A failed
			// result gets no message here.
			if (result != null && result.isSuccess()) {
				this.getView().invokeOperation("refresh");
				this.getView().showSuccessNotification(ResManager.loadKDString("冲销成功。", "InterestBillList_1", "tmc-cfm-formplugin"));
			}
		} else if("unwriteoff".equals(evt.getActionId()) && EmptyUtil.isNoEmpty(evt.getReturnData())) {
			// Un-write-off acts on the rows selected when the modal closes, not on ids returned by
			// the form.
			List ids = this.getSelectedIdList();
			// 单据新增页面点击关闭时
			OperationResult result = TmcOperateServiceHelper.execOperate("unwriteoff", this.getDataEntityName(),
					ids.toArray(), OperateOption.create());
			if (result != null && result.isSuccess()) {
				this.getView().invokeOperation("refresh");
				this.getView().showSuccessNotification(ResManager.loadKDString("反冲销成功。", "InterestBillList_2", "tmc-cfm-formplugin"));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		List ids = this.getSelectedIdList();
		// Continues only with a non-empty selection, the "unwriteoff" callback id and a Yes
		// answer.
		if(ids.size() > 0 && ("unwriteoff").equals(evt.getCallBackId()) && evt.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("cfm_interestbill_writeoff");
			String appid = this.getView().getFormShowParameter().getAppId();
			if("bdim".equals(appid)) {
				showParameter.setFormId("cfm_intbill_writeoff_bond");
			}
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setStatus(OperationStatus.ADDNEW);
			showParameter.setCustomParam(CfmBizConstant.INTBILLIDS, ids);
			// Opens the same write-off form as write-off, but in "unwriteoff" mode, so its close
			// is routed to the unwriteoff branch of closedCallBack.
			showParameter.setCustomParam(CfmBizConstant.BIZ_WRITEOFF, "unwriteoff");
			showParameter.setCloseCallBack(new CloseCallBack(this, "unwriteoff"));
			getView().showForm(showParameter);
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		switch (fieldName) {
		// Only the pay bill number link is handled; other hyperlink fields fall through with no
		// action.
		case "paybill_number":
			CfmFormHelper.showPayBillList(args, getView());
			break;
		default:
			break;
		}
	}

	/**
	 * 跟踪还款单
	 */
	private void track2RepaymentBill() {
		// Collects the repayment ids linked to the selected interest bills, skipping a repaymentid
		// of 0 because it means no repayment.
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if(selectedRows == null || selectedRows.size() == 0) return;
		List<Long> billIds = new ArrayList<>();
		for(ListSelectedRow row : selectedRows) {
			billIds.add((Long)row.getPrimaryKeyValue());
		}
		DynamicObject[] interestBills = TmcDataServiceHelper.load("cfm_interestbill", "id,repaymentid,datasource", new QFilter[] {new QFilter("id", "in", billIds)});
		Set<Object> pks = new HashSet<>(10);
		Set<String> datasources = new HashSet<>(10);
		if (interestBills.length > 0) {
			for (DynamicObject interestBill : interestBills) {
				String datasource = interestBill.getString("datasource");
				datasources.add(datasource);
				long repaymentId = interestBill.getLong("repaymentid");
				if (repaymentId != 0L) {
					pks.add(repaymentId);
				}
			}

		}
		// 利息单来源校验
		if(datasources.size() > 1) {
			this.getView().showTipNotification(new BizResourceFactory().getBizResource("").getIbDatasourcediff());
			return;
		}
		// The message resource is chosen by the data source of the first loaded bill. The check
		// above ensures all bills share it.
		AbstractBizResource bizResource = new BizResourceFactory().getBizResource(interestBills[0].getString("datasource"));
		if(pks.size() == 0) {
			// 不存在还款单时提示
			this.getView().showTipNotification(bizResource.getIbThoesnotrepaymentStyle());
			return;
		}
		// Pkid
        Long pkId = Long.parseLong(String.valueOf(pks.iterator().next()));
        // formid
        String repaymentFormId = CommonBillFormHelper.getRepaymentFormId(getView(), pkId);
        // A single repayment opens as a bill in a new tab. Several open a list filtered to those
        // ids, with org isolation and filters off.
        if(pks.size() == 1) {
        	// 单据页面跳转
        	BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId(repaymentFormId);
			showParameter.setPkId(pkId);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			// "isshowtoolbarap"="no" is passed so a target page that reads it, as initialize does
			// here, hides its toolbar and filter panel.
			showParameter.setCustomParam("isshowtoolbarap", "no");
			getView().showForm(showParameter);
        } else {
        	ListShowParameter showParameter = new ListShowParameter();
			showParameter.setIsolationOrg(false);
			showParameter.setBillFormId(repaymentFormId);
			List<QFilter> qFilters = new ArrayList<QFilter>();
			qFilters.add(new QFilter("id", "in", pks));
			showParameter.getListFilterParameter().setQFilters(qFilters);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setCustomParam("isshowtoolbarap", "no");
			showParameter.setShowFilter(false);
			showParameter.setShowQuickFilter(false);
			getView().showForm(showParameter);
        }
	}
	
	private void validatePush2SettleCenter(BeforeDoOperationEventArgs args) {
		List<Long> intIds = getSelectedIdList();
		// With no selection, the settle center validation is skipped and the operation is not
		// cancelled here.
		if (EmptyUtil.isEmpty(intIds)) return;

		IfmBizDealHelper.validatePush2SettleCenter(getView(), "cfm_interestbill", intIds, args);

	}

	private QFilter getIntBillIdFilter() {
		// Queries interest bill ids referenced by entries of cfm_intbill_batch_loan bills whose
		// billstatus is "A" or "B". Entries with an id of 0 or less are not collected.
		QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList("A", "B"))
				.and("entry.intbillid", ">", 0L);
		DataSet dataSet = QueryServiceHelper.queryDataSet("queryBatchIntBillid",
				"cfm_intbill_batch_loan", "entry.intbillid", qFilter.toArray(), null);
		try {
			List<Object> intBillids = new ArrayList<>(8);
			dataSet.forEach(d -> intBillids.add(d.get("entry.intbillid")));
			// The returned filter hides a referenced interest bill unless its own billstatus is
			// "A" or "C". For example, with batch ids 5 and 7, bill 5 in status "B" is hidden
			// while bill 5 in status "A" stays. With no ids it returns null, and setFilter adds
			// nothing.
			return EmptyUtil.isNoEmpty(intBillids) ? new QFilter("id", "not in", intBillids)
					.or("billstatus", "in", Arrays.asList("A", "C")): null;
		} finally {
			// The data set is closed in finally, so it is released even if iteration throws.
			IOUtils.closeQuietly(dataSet);
		}
	}
}

/*
 * Drives the interest tabs of a contract form. The interest bill list is filtered, each time it
 * queries, to bills sourced from the contract's audited cfm_loanbill records, and the interest
 * plan list shows the contract's loan bills. Clicking a loan bill row refills the ic_interestcal
 * entry from that bill's interest_entry. The viewinterestcal operation reads the current entry
 * row, so a row must have been loaded first. Hyperlinks in the three lists open related interest,
 * loan, payment or receipt bills.
 */
package kd.tmc.cfm.formplugin.contractbill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 合同利息页签插件
 */
public class ContractInterestTabEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

	/**
	 * The loan bill is loaded with just this property list, so every field copied in
	 * loadInterestCalList, including header currency and handinstplan, must appear here.
	 */
	private static final String interestProps = String.join(",", "interest_entry", "handinstplan", "currency"
			, "interest_entry.interestseq", "interest_entry.intstartdate", "interest_entry.intenddate", "interest_entry.interesdate"
			, "interest_entry.intway", "interest_entry.intstate", "interest_entry.interestcalamount", "interest_entry.instdescription", "interest_entry.seq"
	);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		initControlEvt();
		initTabListFilter();
		BillList interestbillList = this.getControl("interestbilllistap");
		// 利息单列表
		if (interestbillList != null)
			interestbillList.addHyperClickListener(this);
		BillList interestPlanLoanBillList = this.getControl("ic_loanbilllistap");
		// 利息计划页签-利息计划列表-贷款放款
		if (interestPlanLoanBillList != null) {
			interestPlanLoanBillList.addHyperClickListener(this);
		}
		BillList ra_loanbillList = this.getControl("ra_loanbilllistap");
		if (ra_loanbillList != null) {
			ra_loanbillList.addHyperClickListener(this);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initTabListFilter();
	}

	private void initControlEvt() {
		// 利息计划tab
		if (this.getControl("ic_loanbilllistap") != null) {
			((BillList) this.getControl("ic_loanbilllistap")).addListRowClickListener(new ListRowClickListener() {
				@Override
				public void listRowClick(ListRowClickEvent evt) {
					ListSelectedRow row = evt.getCurrentListSelectedRow();
					if (EmptyUtil.isEmpty(row)) {
						return;
					}
					// Refilling ic_interestcal only displays data. The model's changed flag is
					// therefore captured before and restored after, so a row click does not mark
					// the contract as modified.
					boolean isChanged = getModel().getDataChanged();
					loadInterestCalList((Long) row.getPrimaryKeyValue());
					getModel().setDataChanged(isChanged);
				}
			});

		}
		((Tab) this.getControl("tab_contractinfo")).addTabSelectListener(evt -> {
			String tabKey = evt.getTabKey();
			// When the plan tab opens with nothing selected in the loan bill list, the first row
			// is selected.
			if ("interestcaltab".equals(tabKey)) {
				BillList icLoanList = this.getControl("ic_loanbilllistap");
				if (EmptyUtil.isEmpty(icLoanList.getSelectedRows()))
					icLoanList.selectRows(0);
			}
		});

	}

	// 按合同主键过滤下游单据，合同未保存时不返回数据
	private QFilter getContractQFilter() {
		Long contractBillId = (Long) this.getModel().getDataEntity().getPkValue();
		if (EmptyUtil.isEmpty(contractBillId)) {
			return new QFilter("1", "=", 2);
		}
		return new QFilter("sourcebillid", "=", contractBillId);
	}

	private void initTabListFilter() {
		if (this.getControl("interestbilllistap") != null) {
			BillList interestList = this.getControl("interestbilllistap");
			// The filter is built inside the listener, so loan bill ids are queried afresh each
			// time the list sets its filter, using the contract's current primary key.
			interestList.addSetFilterListener(evt -> {
				QFilter loanBillStatusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
				DynamicObject[] loanBillIdDOs = TmcDataServiceHelper.load("cfm_loanbill", "id",
						new QFilter[]{getContractQFilter(), loanBillStatusFilter});
				Long[] loanBillIds = new Long[loanBillIdDOs.length];
				for (int i = 0; i < loanBillIdDOs.length; ++i) {
					loanBillIds[i] = (Long) loanBillIdDOs[i].getPkValue();
				}
				// Interest bills are matched by sourcebillid against loan bill ids, not against
				// the contract id.
				QFilter interestFilter = new QFilter("sourcebillid", "in", loanBillIds);
				evt.getQFilters().add(interestFilter);
			});
		}
		if (this.getControl("ic_loanbilllistap") != null) {
			BillList icLoanBillList = this.getControl("ic_loanbilllistap");
			// This list is filtered directly by contract id, with no status condition, so loan
			// bills of any status appear.
			icLoanBillList.setFilter(getContractQFilter());
			// 展期到期日不为空时，以其作为到期日显示
			icLoanBillList.addBeforePackageDataListener(evt -> {
				DynamicObjectCollection pageDatas = evt.getPageData();
				for (DynamicObject rowData : pageDatas) {
					if (rowData.getDate("renewalexpiredate") != null) {
						rowData.set("expiredate", rowData.getDate("renewalexpiredate"));
					}
				}
			});
		}
	}

	private void loadInterestCalList(Long loanBillId) {
		if (this.getControl("ic_interestcal") != null) {
			// Rows from a previously clicked loan bill are removed first. If the new bill has no
			// interest entries, the entry stays empty.
			this.getModel().deleteEntryData("ic_interestcal");
			DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill", interestProps);
			DynamicObjectCollection interestCals = loanBill.getDynamicObjectCollection("interest_entry");
			if (EmptyUtil.isNoEmpty(interestCals)) {
				TableValueSetter vs = new TableValueSetter();
				vs.addField("icl_intway").addField("icl_seq").addField("icl_intstartdate").addField("icl_intenddate")
						.addField("icl_caldate").addField("icl_loancurrency").addField("icl_calamount").addField("icl_intstate")
						.addField("icl_instdescription").addField("icl_handint").addField("icl_entryid").addField("icl_loanbillid");
				for (DynamicObject interestCal : interestCals) {
					// Only plan rows with seq of zero or more are copied. Values follow the field
					// order declared above. Currency and handinstplan come from the header, so
					// every row shares them. icl_entryid and icl_loanbillid are kept for
					// viewinterestcal.
					if (interestCal.getInt("seq") >= 0) {
						vs.addRow(interestCal.getString("intway"), interestCal.get("interestseq"), interestCal.get("intstartdate")
								, interestCal.get("intenddate"), interestCal.get("interesdate"), loanBill.getDynamicObject("currency").getPkValue()
								, interestCal.get("interestcalamount"), interestCal.getString("intstate"), interestCal.get("instdescription")
								, loanBill.get("handinstplan"), interestCal.get("id"), loanBillId);
					}
				}
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				// The batch insert is wrapped in beginInit and endInit, and the entry's view is
				// refreshed afterwards so the new rows appear.
				model.beginInit();
				model.batchCreateNewEntryRow("ic_interestcal", vs);
				model.endInit();
				this.getView().updateView("ic_interestcal");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		IDataModel model;
		switch (operateKey) {
			case "viewinterestcal":
				// 查看利息测算明细
				model = this.getModel();
				DynamicObject interestCalRow = model.getEntryEntity("ic_interestcal")
						.get(model.getEntryCurrentRowIndex("ic_interestcal"));
				// Manually maintained plans have no calculation detail, so the method returns
				// after the error notification and no form opens.
				if (interestCalRow.getBoolean("icl_handint")) {
					this.getView().showErrorNotification(ResManager.loadKDString("手工维护的付/收息计划,不能点击查看测算详细。",
							"ContractInterestTabEdit_01", "tmc-cfm-formplugin"));
					return;
				}
				Map<String, Object> param = new HashMap<>(16);
				long loanBillId = interestCalRow.getLong("icl_loanbillid");
				DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill", "issofrrate");
				// Loan bills flagged issofrrate get the SOFR detail card and all others get the
				// standard card. Both cards receive the loan bill id and interest entry id and
				// open modally.
				if (loanBill.getBoolean("issofrrate")) {
					param.put("formId", "cfm_intcaldetailsofrcard");
				} else {
					param.put("formId", "cfm_intcaldetailcard");
				}
				param.put("loanBillId", loanBillId);
				param.put("interestEntryId", interestCalRow.getLong("icl_entryid"));
				FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(showParameter);
				break;
			default:
				break;
		}
	}

	/**
	 * For interest bills, billno opens the bill in the form chosen by business type and loanbillno
	 * opens the loan bill it was sourced from. payeebillno and recbillno open the downstream
	 * payment or receipt bill. For loan bill lists, the ic_, ra_ and rh_ bill number columns open
	 * the loan bill form.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String fieldName = evt.getFieldName();
		BillList sourceBill = (BillList) evt.getSource();
		String entityId = sourceBill.getEntityId();
		Object billId = sourceBill.getFocusRowPkId();
		// 利息单
		if ("cfm_interestbill".equals(entityId) || "cim_invest_interestbill".equals(entityId)) {
			if ("billno".equals(fieldName)) {
				FormParameterHelper.showForm(this.getView(), FormParameterHelper.getInterestBillFormByBizType(this.getView()), billId);
			} else if ("loanbillno".equals(fieldName)) { // 放款编号
				// The source loan bill id is always read from cfm_interestbill, whichever interest
				// entity was clicked.
				DynamicObject interestBill = TmcDataServiceHelper.loadSingle(billId, "cfm_interestbill", "sourcebillid");
				FormParameterHelper.showForm(this.getView(), FormParameterHelper.getLoanBillFormByBizType(this.getView()), interestBill.get("sourcebillid"));
				return;
			} else if ("payeebillno".equals(fieldName)) {// 付款单号
				TmcBotpHelper.showBillParamter("cfm_interestbill", (Long) billId, this.getView(), "cas_paybill");
				return;
			} else if ("recbillno".equals(fieldName)) {// 收款单号
				TmcBotpHelper.showBillParamter("cim_invest_interestbill", (Long) billId, this.getView(), "cas_recbill");
				return;
			}
		} else
			// 放款单
			if ("cfm_loanbill".equals(entityId) || "ifm_loanbill".equals(entityId)
					|| "cim_invest_loanbill".equals(entityId) || "cfm_loanbill_bond".equals(entityId)) {
				if ("ic_billno".equals(fieldName) || "ra_billno".equals(fieldName) || "rh_billno".equals(fieldName)) {
					FormParameterHelper.showForm(this.getView(), FormParameterHelper.getLoanBillFormByBizType(this.getView()), billId);
				}
			}
	}
}

/*
 * Backs the drawdown tab of a contract form. It limits the drawdown bill list to bills whose
 * sourcebillid is the contract's primary key, replaces each listed row's description with its
 * overdue day count, and sets the contract's isoverdue flag when any audited cfm_loanbill of the
 * contract is overdue. Filters and list listeners are set up at registerListener and again at
 * beforeBindData. Hyperlink clicks in the list open the clicked bill or its downstream receipt.
 */
package kd.tmc.cfm.formplugin.contractbill;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ContractDrawdownTabEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    /**
     * These are the properties loaded for each loan bill in initTabListFilter. They must cover
     * every field getOverdueDays reads: drawtype and both expiry dates.
     */
    private static final String[] drawProps = {"renewalexpiredate", "expiredate", "drawtype"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initTabListFilter();
        BillList drawbillList = this.getControl("drawbilllistap");
        if (drawbillList != null) {
            drawbillList.addHyperClickListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initTabListFilter();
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
        QFilter contractFilter = getContractQFilter();
        // Contracts of entity ifm_loancontractbill also restrict rows to settlestatus addnew or
        // accept. The same contractFilter object is then used both for the list and for the loan
        // bill query below.
        if ("ifm_loancontractbill".equals(this.getModel().getDataEntityType().getName())) {
            contractFilter.and(new QFilter("settlestatus", "in", Arrays.asList("addnew", "accept")));
        }
        if (this.getControl("drawbilllistap") != null) {
            BillList drawbilllist = this.getControl("drawbilllistap");
            drawbilllist.addSetFilterListener(evt -> evt.getQFilters().add(contractFilter));
            // Before a page is rendered, any row with a description column has it overwritten by
            // the computed overdue days.
            drawbilllist.addBeforePackageDataListener(evt -> {
                DynamicObjectCollection pageDatas = evt.getPageData();
                for (DynamicObject rowData : pageDatas) {
                    if (rowData.containsProperty("description")) {
                        rowData.set("description", getOverdueDays(rowData));
                    }
                }
            });
        }
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Only audited loan bills of this contract count toward the flag, and the loop stops at
        // the first one with a positive overdue count.
        DynamicObject[] loanBills = TmcDataServiceHelper.load("cfm_loanbill", String.join(",", drawProps), new QFilter[]{contractFilter, statusFilter});
        Boolean isOverdue = Boolean.FALSE;
        if (!EmptyUtil.isEmpty(loanBills)) {
            for (DynamicObject loanBill : loanBills) {
                if (getOverdueDays(loanBill) > 0) {
                    isOverdue = Boolean.TRUE;
                    break;
                }
            }
        }
        // The flag is written without raising a property-change event for isoverdue.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "isoverdue", isOverdue);
    }

    /**
     * Returns 0 when the row has no drawtype or is a closeout draw. For example, a day difference
     * of 10 gives 9 overdue days, while a difference of 2 gives 1 and a difference of 1 or less
     * gives 0.
     */
    private int getOverdueDays(DynamicObject loanBill) {
        // 逾期天数：以展期到期日为准，为空时取到期日；相差天数减一，不大于0时为0
        int overdueDays = 0;
        // 结清类放款不计算逾期
        if (loanBill.containsProperty("drawtype") && !DrawTypeEnum.isCloseout(loanBill.getString("drawtype"))) {
            // 放款单的到期日，展期到期日
            Date endDate = loanBill.getDate("renewalexpiredate");
            if (endDate == null) {
                endDate = loanBill.getDate("expiredate");
            }
            // 公式计算逾期天数
            int diffDays = DateUtils.getDiffDays(endDate, DateUtils.getCurrentDate());
            if (diffDays > 1) {
                overdueDays = diffDays - 1;
            }
        }
        return overdueDays;
    }

    /**
     * Routes a click by the list's entity and the clicked field. billno opens the focused row's
     * bill; the three financing loan entities use the form chosen by business type. payeebillno or
     * paybillno opens the linked cas_recbill or cas_paybill through BOTP. Any other field or
     * entity does nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        BillList sourceBill =  (BillList) evt.getSource();
        String entityId = sourceBill.getEntityId();
        Object billId = sourceBill.getFocusRowPkId();
        // 融资放款
        if ("fl_receiptbill".equals(entityId) || "cfm_loanbill".equals(entityId) ||
                "cfm_loanbill_bond".equals(entityId)) {
            if ("billno".equals(fieldName)) {
                FormParameterHelper.showForm(this.getView(), FormParameterHelper.getLoanBillFormByBizType(this.getView()), billId);
            }
            if ("payeebillno".equals(fieldName)) {// 收款单号
                TmcBotpHelper.showBillParamter(entityId, (Long) billId, this.getView(), "cas_recbill");
            }
        } else
            // 投资放款
            if ("cim_invest_loanbill".equals(entityId)) {
                if ("billno".equals(fieldName)) {
                    FormParameterHelper.showForm(this.getView(), "cim_invest_loanbill", billId);
                }
                if ("paybillno".equals(fieldName)) {
                    TmcBotpHelper.showBillParamter("cim_invest_loanbill", (Long) billId, this.getView(), "cas_paybill");
                }
            } else
                if ("ifm_loanbill".equals(entityId)) {
                    if ("billno".equals(fieldName)) {
                        FormParameterHelper.showForm(this.getView(), "ifm_loanbill", billId);
                    }
                    if ("payeebillno".equals(fieldName)) {
                        // For ifm_loanbill rows, the receipt lookup uses cfm_loanbill as the
                        // source entity, keyed by the focused row id.
                        TmcBotpHelper.showBillParamter("cfm_loanbill", (Long) billId, this.getView(), "cas_recbill");
                    }
                }
    }

}

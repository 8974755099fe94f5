/*
 * Keeps the loan rows of an extension (renewal) bill in step with its header and opens the linked
 * loan bills from the grid. Clicking a drawbillno cell opens that row's loan bill in a new main
 * tab, in edit mode. Changing the header renewal expiry date copies it onto every row flagged
 * isrenewal. Changing isadjustinterestrate looks up which loans of the source contract use cycle
 * rate adjustment and sets their rate adjust date from each row's previous renewal expiry date.
 */
package kd.tmc.cfm.formplugin.extendbill;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ExtendBillLoanBillEntryEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks on the loanbilllist grid are sent to hyperLinkClick below, which acts
        // only on the drawbillno column.
        EntryGrid loanbilllist = this.getControl("loanbilllist");
        loanbilllist.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if("drawbillno".equals(fieldName)) {
            // The clicked row's drawbillid is the primary key of the bill to open, and
            // FormParameterHelper picks the form id from the current view.
            DynamicObject row = this.getModel().getEntryRowEntity("loanbilllist",evt.getRowIndex());
            Long loanBillId = row.getLong("drawbillid");
            String formId = FormParameterHelper.getLoanBillFormByBizType(getView());

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPkId(loanBillId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);

            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        ChangeData[] valSet = e.getChangeSet();
        // Only the first entry of the change set is read, and that single value is what gets
        // copied to the rows.
        Object propValue = valSet[0].getNewValue();
        switch (key) {
            case "renewalexpiredate":  // 编辑式展期到期日被改变
                changeRenewalDate(propValue);
                break;
            case "isadjustinterestrate":
                setRateAdjustDate();
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears the dirty flag after binding, so values the model holds right after loading do
        // not count as unsaved edits.
        getModel().setDataChanged(false);
    }

    private void changeRenewalDate(Object propValue) {
        DynamicObjectCollection drawList = getModel().getEntryEntity("loanbilllist");
        if(EmptyUtil.isEmpty(drawList))
            return;

        for (DynamicObject drawBill : drawList) {
            // Rows not flagged isrenewal keep their own date; seq is 1-based, so a row with seq 3
            // is written at row index 2.
            if(drawBill.getBoolean("isrenewal"))
                getModel().setValue("lrenewalexpiredate", propValue, drawBill.getInt("seq") - 1);
        }
    }

    /**
     * Runs on every change of isadjustinterestrate, whatever the new value. Each row whose
     * drawbillid is one of the cycle-adjusted loans gets exrateadjustdate set to its
     * e_prevrenewalexpiredate; other rows are left unchanged.
     */
    private void setRateAdjustDate() {
        Long contractId = (Long)getModel().getValue("sourcebillid");
        QFilter qFilter = new QFilter("loancontractbill.id", "=", contractId);
        qFilter.and("rateadjuststyle", "=", RateAdjustStyleEnum.CYCLE.getValue());

        DynamicObjectCollection loans = QueryServiceHelper.query("cfm_loanbill", "id", qFilter.toArray());
        List<Long> loanIds = loans.stream().map(loan -> loan.getLong("id")).collect(Collectors.toList());
        int entryRowCount = getModel().getEntryRowCount("loanbilllist");
        for(int i=0; i<entryRowCount; i++) {
            Long loanBillId = (Long)getModel().getValue("drawbillid", i);
            if(loanIds.contains(loanBillId)) {
                Date prevRenewalExpireDate = (Date)getModel().getValue("e_prevrenewalexpiredate", i);
                getModel().setValue("exrateadjustdate", prevRenewalExpireDate, i);
            }
        }
    }
}

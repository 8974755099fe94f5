/*
 * Keeps a loan application's cost entry and its comprehensive cost figures in step with the header
 * fields. When no scheme is needed, the cost panel shows a single interest row whose amount is
 * worked out from the dates, the amount and the interest rate. The sum of all row amounts gives
 * compcost, and from that compcost rate is worked out. Edits, row deletion and import each re-run
 * the part of this chain they affect. After data is bound, the actual comprehensive cost and its
 * rate are fetched from the cost service into the scheme or non-scheme fields.
 */
package kd.tmc.cfm.formplugin.apply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.tmc.cfm.mservice.api.CompCostService;
import kd.tmc.cfm.mservice.compcost.CompCostServiceImpl;
import kd.tmc.fbp.common.bean.CompCostBean;
import kd.tmc.fbp.common.bean.CompCostRateBean;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanApplyCostEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the cost text field opens the samplecost base-data picker, whose choice is then
        // copied into the current row.
        this.addClickListeners(new String[]{"textcost"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // On a new bill, a bill without a scheme starts with a fresh interest row.
        this.schemeControlEvt(true, false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.schemeControlEvt(false, false);
        this.calcFactCompCost();
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof TextEdit && StringUtils.equals("textcost", ((TextEdit)evt.getSource()).getFieldKey())) {
            ((BasedataEdit)this.getControl("samplecost")).click();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case "isneedscheme":
                // Switching the scheme flag is handled like new data, so turning it off rebuilds
                // the interest row.
                this.schemeControlEvt(true, false);
                break;
            case "samplecost":
                this.sampleCostEvt();
                break;
            case "startdate":
            case "enddate":
            case "amount":
            case "interestrate":
                // Any input to the interest formula refreshes row 0's amount, which in turn
                // refreshes the totals through the costamt branch.
                this.calcInstCostAmt();
                break;
            case "costamt":
                this.calcCompCostAmt();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if ("costentry".equals(entryName)) {
            // Removing a cost row changes the sum, so the totals are recomputed.
            this.calcCompCostAmt();
        }
    }

    public void afterImportData(ImportDataEventArgs e) {
        // Import always rebuilds the entry to the single interest row before the totals are
        // recomputed.
        this.schemeControlEvt(false, true);
        this.calcCompCostAmt();
    }

    private void schemeControlEvt(boolean isNewData, boolean isByImport) {
        boolean needScheme = (boolean)this.getModel().getValue("isneedscheme");
        // The cost panel is shown only when no scheme is needed.
        TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[]{"costpanel"}, !needScheme);
        int entryRowCount = this.getModel().getEntryRowCount("costentry");
        // Rebuild when a new bill needs no scheme, when a loaded bill has an empty entry, or on
        // import.
        if ((!needScheme && isNewData || !isNewData && entryRowCount < 1) || isByImport) {
            this.getModel().deleteEntryData("costentry");
            this.getModel().insertEntryRow("costentry", 1);
            String textCost = ResManager.loadKDString("利息", "LoanApplySchemeEditPlugin_2", "tmc-cfm-formplugin", new Object[0]);
            // Row 0 is labelled with the localized interest text.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "textcost", textCost, 0);
            this.calcInstCostAmt();
        }
        // Uses the row count taken before any rebuild, so row 0's text, rate and amount are locked
        // only when the entry already had rows.
        if (entryRowCount > 0) {
            this.getView().setEnable(Boolean.FALSE, 0, new String[]{"textcost", "costrate", "costamt"});
        }
    }

    private void sampleCostEvt() {
        boolean isNeedScheme = (boolean)this.getModel().getValue("isneedscheme");
        DynamicObject sampleCost = (DynamicObject)this.getModel().getValue("samplecost");
        // samplecost only serves as a picker. Its value is copied into the current row's cost and
        // text, then cleared.
        if (!isNeedScheme && null != sampleCost) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("costentry");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "cost", sampleCost, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "textcost", sampleCost.getString("name"), rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "samplecost", null);
        }
    }

    private void calcInstCostAmt() {
        Date startDate = (Date)this.getModel().getValue("startdate");
        Date endDate = (Date)this.getModel().getValue("enddate");
        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
        BigDecimal rate = (BigDecimal)this.getModel().getValue("interestrate");
        // Row 0's rate always mirrors the header rate, even when the amount cannot be worked out.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "costrate", rate, 0);
        BigDecimal costAmt = BigDecimal.ZERO;
        if (!EmptyUtil.isAnyoneEmpty(new Object[]{startDate, endDate, amount, rate})) {
            // One is taken off the day difference. For example, rate 3.65, 100 term days and
            // amount 10000.00 give 3.65 × 100 × 10000.00 / 36500 = 100.00, kept at the amount's
            // scale and rounded half-up.
            int termDays = DateUtils.getDiffDays(startDate, endDate) - 1;
            costAmt = rate.multiply(new BigDecimal(termDays)).multiply(amount).divide(new BigDecimal(36500), amount.scale(), RoundingMode.HALF_UP);
        }
        // Set through the model so that the costamt branch of propertyChanged recomputes compcost.
        this.getModel().setValue("costamt", costAmt, 0);
    }

    private void calcCompCostAmt() {
        DynamicObjectCollection costEntry = this.getModel().getEntryEntity("costentry");
        // Blank row amounts are skipped, and an entry with no amounts sums to zero.
        BigDecimal costAmt = costEntry.stream().map(v -> v.getBigDecimal("costamt")).filter(EmptyUtil::isNoEmpty).reduce(BigDecimal.ZERO, BigDecimal::add);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "compcost", costAmt);
        this.calcCompCostRate();
    }

    private void calcCompCostRate() {
        BigDecimal compCost = (BigDecimal)this.getModel().getValue("compcost");
        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
        Date startDate = (Date)this.getModel().getValue("startdate");
        Date endDate = (Date)this.getModel().getValue("enddate");
        BigDecimal compCostRate = BigDecimal.ZERO;
        // Requiring a day difference above one keeps termDays at one or more.
        if (!EmptyUtil.isAnyoneEmpty(new Object[]{compCost, amount, startDate, endDate}) && DateUtils.getDiffDays(startDate, endDate) > 1) {
            int termDays = DateUtils.getDiffDays(startDate, endDate) - 1;
            // This reverses the interest formula. For example, compcost 100, amount 10000.00 and
            // 100 term days give 100 × 36500 / (10000.00 × 100) = 3.65, at the amount's scale with
            // half-up rounding.
            compCostRate = compCost.multiply(new BigDecimal(36500)).divide(amount.multiply(new BigDecimal(termDays)), amount.scale(), RoundingMode.HALF_UP);
        }
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "compcostrate", compCostRate);
    }

    private void calcFactCompCost() {
        Long applyId = (Long)this.getModel().getValue("id");
        CompCostService compCostService = new CompCostServiceImpl();
        // The service is asked for this bill's id only, so just the first returned bean is used.
        List<CompCostBean> costBeans = compCostService.calcCompCostForApply(Collections.singletonList(applyId));
        boolean isScheme = (boolean)this.getModel().getValue("isneedscheme");
        String costProp = isScheme ? "factcompcost_scheme" : "factcompcost";
        if (EmptyUtil.isNoEmpty(costBeans)) {
            this.getModel().setValue(costProp, costBeans.get(0).getCostAmt());
        }

        // The rate is worked out from the cost beans just returned, not from the form fields.
        List<CompCostRateBean> rateBeans = compCostService.calCompCostRateForApply(costBeans);
        String costRateProp = isScheme ? "factcompcostrate_scheme" : "factcompcostrate";
        if (EmptyUtil.isNoEmpty(rateBeans)) {
            this.getModel().setValue(costRateProp, rateBeans.get(0).getRateAmt());
        }

    }
}

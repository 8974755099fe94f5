/*
 * Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the fee detail tab of a
 * business bill. On bind, and when the bill's amount, currency or term changes, the entry "feedetailentry" lists the
 * fee rows recorded against the (saved) bill in its currency (a subclass may widen the query), each with its yearly rate
 * (fee * year basis * 100 / (amount * term days)) unless it belongs to a drawdown-type bill; the fees' total goes to
 * "totalfeeamount" (at the currency's precision) and getCalcCompCostRate to "compcostrate", where the bill has those fields.
 */
package kd.tmc.fbp.formplugin.common.feedetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.CostShareServiceHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractBizBillFeeTabEdit extends AbstractBillPlugIn {

    public static final String FEE_ENTRY = "feedetailentry";

    /** The bill's amount field and its label. */
    public abstract Pair<String, String> getBizBillFeeAmtFieldProp();

    /** The bill's currency field and its label. */
    public abstract Pair<String, String> getBizBillCurrencyFieldProp();

    /** Whether a fee row (a query row of the fee bill) belongs to a drawdown-type bill rather than to this one. */
    public abstract boolean isLoanOrCreditOrPresentFee(DynamicObject feeBill);

    /** Widens the fee query's filter on this bill's fee rows. */
    public abstract void addFeeBilIdQfilter(QFilter feeIdFilter);

    public abstract String getBizBillTermFieldProp();

    public abstract boolean verifyTerm(boolean isShowErrorTip);

    public abstract BigDecimal getCalcCompCostRate();

    /** The term in days: from today to the end of the bill's term. */
    public BigDecimal getTerm(boolean isShowErrorTip) {
        if (!verifyTerm(isShowErrorTip)) {
            return null;
        }
        Date today = DateUtils.getCurrentDate();
        Date end = TermHelper.getDateByTerm((String) getModel().getValue(getBizBillTermFieldProp()), today);
        return BigDecimal.valueOf(DateUtils.getDiffDays(today, end) - 1L);
    }

    /** The days of a year the term's days are set against. */
    public BigDecimal getYrBasis(boolean isShowErrorTip) {
        return verifyTerm(isShowErrorTip) ? BigDecimal.valueOf(365) : null;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loadFees(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals(getBizBillFeeAmtFieldProp().getLeft()) || name.equals(getBizBillCurrencyFieldProp().getLeft())
                || name.equals(getBizBillTermFieldProp())) {
            loadFees(true);
        }
    }

    private void loadFees(boolean isShowErrorTip) {
        IDataModel model = getModel();
        boolean changed = model.getDataChanged();
        Object currency = model.getValue(getBizBillCurrencyFieldProp().getLeft());
        BigDecimal amount = (BigDecimal) model.getValue(getBizBillFeeAmtFieldProp().getLeft());
        Object pk = model.getDataEntity().getPkValue();
        QFilter feeFilter = new QFilter("entry.srcbillid", "=", pk);
        if (EmptyUtil.isNoEmpty(pk)) {
            addFeeBilIdQfilter(feeFilter);
        }
        QFilter currencyFilter = new QFilter("currency", "=", currency == null ? 0L : ((DynamicObject) currency).getPkValue());
        TableValueSetter rows = new TableValueSetter();
        rows.addField("fd_feebillno");
        rows.addField("fd_feeamount");
        rows.addField("fd_feerate");
        BigDecimal total = BigDecimal.ZERO;
        DynamicObjectCollection fees = EmptyUtil.isEmpty(pk) ? new DynamicObjectCollection()
                : QueryServiceHelper.query(CostShareServiceHelper.FEE_BILL, "billno, entry.producttype, entry.feeamount",
                new QFilter[]{feeFilter, currencyFilter});
        BigDecimal term = fees.isEmpty() ? null : getTerm(isShowErrorTip);
        BigDecimal yrBasis = fees.isEmpty() ? null : getYrBasis(false);
        for (DynamicObject fee : fees) {
            BigDecimal feeAmt = fee.getBigDecimal("entry.feeamount");
            BigDecimal rate = isLoanOrCreditOrPresentFee(fee) || EmptyUtil.isAnyoneEmpty(amount, term, yrBasis) ? null
                    : feeAmt.multiply(yrBasis).multiply(Constants.ONE_HUNDRED).divide(amount.multiply(term), 4, RoundingMode.HALF_UP);
            rows.addRow(fee.getString("billno"), feeAmt, rate);
            total = total.add(feeAmt);
        }
        if (isShowErrorTip && EmptyUtil.isNoEmpty(pk) && (currency == null || EmptyUtil.isEmpty(amount))) {
            Pair<String, String> missing = currency == null ? getBizBillCurrencyFieldProp() : getBizBillFeeAmtFieldProp();
            getView().showTipNotification("请先填写" + missing.getRight() + "。");
        }
        model.beginInit();
        model.deleteEntryData(FEE_ENTRY);
        ((AbstractFormDataModel) model).batchCreateNewEntryRow(FEE_ENTRY, rows);
        if (model.getProperty("totalfeeamount") != null) {
            model.setValue("totalfeeamount", currency == null ? total
                    : total.setScale(((DynamicObject) currency).getInt("amtprecision"), RoundingMode.HALF_UP));
        }
        if (model.getProperty("compcostrate") != null) {
            model.setValue("compcostrate", getCalcCompCostRate());
        }
        model.endInit();
        model.setDataChanged(changed);
        getView().updateView(FEE_ENTRY);
    }
}

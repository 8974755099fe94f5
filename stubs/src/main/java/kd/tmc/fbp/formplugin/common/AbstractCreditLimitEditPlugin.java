/*
 * Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: picking the credit limit
 * (field creditlimit, records of cdm_creditlimit) a bill uses. The subclass gives the bill's fields and the credit
 * inputs; the lookup lists the limits of the bill's org, creditor, currency and credit type whose period covers the
 * bill's and whose available amount covers the amount used (the bill's amount times the credit ratio, in percent).
 * The pick fills the limit, the amount used and the limit's currency.
 */
package kd.tmc.fbp.formplugin.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractCreditLimitEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String CREDIT_LIMIT = "creditlimit";

    /** Keys org, finorg, amount, currency, startDate, endDate mapped to the bill's fields. */
    protected abstract Map<String, String> getBizPropertys();

    /** The kind of party that grants the limit (CreditFinTypeEnum). */
    protected abstract String creditType();

    protected abstract Long getCreditTypeId();

    /** The share of the amount the limit carries, in percent (empty: all of it). */
    protected abstract BigDecimal setCreditRatio();

    protected abstract String getCreditVariety();

    protected abstract BigDecimal getAmount();

    protected abstract String getCreditUseAmtField();

    protected abstract String getCreditUseCurrencyField();

    public boolean isPreOccupy() {
        return false;
    }

    /** Whether the bill holds what the lookup needs. */
    public boolean checkCreditlimitParams() {
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((BasedataEdit) getControl(CREDIT_LIMIT)).addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (!CREDIT_LIMIT.equals(evt.getProperty().getName())) {
            return;
        }
        if (!checkCreditlimitParams()) {
            getView().showTipNotification(ResManager.loadKDString("请先录入授信额度所需的业务信息。", "AbstractCreditLimitEditPlugin_0", "tmc-fbp-formplugin"));
            evt.setCancel(true);
            return;
        }
        Map<String, String> props = getBizPropertys();
        ListShowParameter lookup = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = lookup.getListFilterParameter().getQFilters();
        filters.add(new QFilter("org", "=", id(props.get("org"))));
        filters.add(new QFilter("fintype", "=", creditType()));
        filters.add(new QFilter("finorg", "=", id(props.get("finorg"))));
        filters.add(new QFilter("currency", "=", id(props.get("currency"))));
        Long creditTypeId = getCreditTypeId();
        if (creditTypeId != null) {
            filters.add(new QFilter("credittype", "=", creditTypeId));
        }
        Object start = getModel().getValue(props.get("startDate"));
        Object end = getModel().getValue(props.get("endDate"));
        if (start != null) {
            filters.add(new QFilter("startdate", "<=", start));
        }
        if (end != null) {
            filters.add(new QFilter("enddate", ">=", end));
        }
        BigDecimal useAmt = useAmount();
        filters.add(new QFilter("avaamt", ">=", useAmt));
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("creditVariety", getCreditVariety());
        param.put("bizAmt", getAmount());
        param.put("useAmt", useAmt);
        param.put("preOccupy", isPreOccupy());
        lookup.setCustomParam("KEY_F7PARAM", param);
        lookup.setCloseCallBack(new CloseCallBack(this, CREDIT_LIMIT));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object data = evt.getReturnData();
        if (!CREDIT_LIMIT.equals(evt.getActionId()) || !(data instanceof ListSelectedRowCollection)
                || ((ListSelectedRowCollection) data).isEmpty()) {
            return;
        }
        Object pk = ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue();
        DynamicObject limit = TmcDataServiceHelper.load(new Object[]{pk}, TmcDataServiceHelper.newDynamicObject("cdm_creditlimit").getDynamicObjectType())[0];
        getModel().setValue(CREDIT_LIMIT, pk);
        getModel().setValue(getCreditUseAmtField(), useAmount());
        getModel().setValue(getCreditUseCurrencyField(), limit.getDynamicObject("currency"));
    }

    private BigDecimal useAmount() {
        BigDecimal amount = getAmount();
        BigDecimal ratio = setCreditRatio();
        return EmptyUtil.isEmpty(ratio) ? amount
                : amount.multiply(ratio).divide(Constants.ONE_HUNDRED, amount.scale(), RoundingMode.HALF_UP);
    }

    private Object id(String field) {
        Object v = getModel().getValue(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}

/*
 * Narrows the reference-rate F7 selection list on a form. With no currency chosen it cancels the
 * selection and shows a tip. Otherwise it adds a filter on the chosen currency and, when a date
 * field is given and filled, on the quote date.
 */
package kd.tmc.cfm.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 参考利率
 */
public class RateHelper {

    /**
     * 参考利率选择：须先选币种，只列出该币种的参考利率
     */
    public static void referenceRateF7Evt(BeforeF7SelectEvent e, IDataModel model, IFormView view) {
        // Passes a null date field, so only the currency filter applies.
        referenceRateF7Evt(e, model, view, null);
    }

    /**
     * 参考利率选择：须先选币种，只列出该币种、在日期字段（有时）之日已有报价的参考利率
     */
    public static void referenceRateF7Evt(BeforeF7SelectEvent e, IDataModel model, IFormView view, String dateProp) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency == null) {
            // Cancelling keeps the list from opening, and the tip names the currency field by its
            // display name on this view.
            e.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择%s。", "RateHelper_0", "tmc-cfm-common",
                    CfmBillCommonHelper.getPropLocalDisplayName(view, "currency")));
            return;
        }
        QFilter filter = new QFilter("currency", "=", currency.getPkValue());
        Date date = dateProp == null ? null : (Date) model.getValue(dateProp);
        if (date != null) {
            // Keeps only rates with a quote dated on or before the form's date. An empty date
            // field skips this condition.
            filter.and("quotes.quotedate", "<=", date);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
    }
}

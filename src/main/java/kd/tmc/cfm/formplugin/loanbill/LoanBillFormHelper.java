/*
 * Static helpers shared by loan contract and loan bill forms that keep rate and interest fields
 * consistent, each taking the model and view from the calling plugin. SOFR handling sets the
 * must-input fields and locks the rate sign. The compound interest flag narrows the interest
 * method choices. The first rate-fixing date and the reset days are derived from each other. Other
 * helpers filter the currency picker by the financing model, block drawdowns once every plan is
 * drawn, validate the interest payment date and push a repayment bill.
 */
package kd.tmc.cfm.formplugin.loanbill;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.ProductFactoryCcyRuleEnum;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.formplugin.common.CommonBillFormHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款合同、借款单表单共用的利率、计息与提款处理
 */
public class LoanBillFormHelper {

    /**
     * 是否 sofr 利率
     */
    public static boolean isSofr(IDataModel model) {
        // Forms without the issofrrate field count as not SOFR, and the property check
        // short-circuits before the field is read.
        return model.getDataEntity().containsProperty("issofrrate") && (Boolean) model.getValue("issofrrate");
    }

    /**
     * sofr 利率须录入首次利率确定日和工作日历，利率浮动方向固定不可改
     */
    public static void initEnableMustInputBySofr(IDataModel model, IFormView view) {
        boolean isSofr = isSofr(model);
        // Both the must-input rule and the rate sign lock follow the flag, so turning SOFR off
        // also releases them.
        TmcViewInputHelper.registerMustInput(view, isSofr, "rateadjustdate", "workcalendar");
        view.setEnable(!isSofr, "ratesign");
    }

    /**
     * sofr 利率变更：sofr 时浮动方向为加
     */
    public static void isSofrRateChgEvt(IDataModel model, IFormView view) {
        if (isSofr(model)) {
            // Set before the refresh so the locked field already holds the add sign.
            model.setValue("ratesign", RateSignEnum.ADD.getValue());
        }
        initEnableMustInputBySofr(model, view);
    }

    /**
     * 计息方法的可选项：计复利时只能按复利计息，否则为一次、分段、累计计息；计息的合同须录入计息方法
     */
    public static void initIntCalBox(IDataModel model, IFormView view) {
        // The flag is unboxed directly, so iscallcompint must hold a non-null value.
        List<IntCalMethodEnum> methods = (Boolean) model.getValue("iscallcompint") ? Arrays.asList(IntCalMethodEnum.compcallint)
                : Arrays.asList(IntCalMethodEnum.onecallint, IntCalMethodEnum.periodcallint, IntCalMethodEnum.totalcallint);
        TmcViewInputHelper.resetComboItems(methods.stream().map(IntCalMethodEnum::getValue).collect(Collectors.toList()), "intcalmethod", view);
        TmcViewInputHelper.registerMustInput(view, (Boolean) model.getValue("iscallint"), "intcalmethod");
    }

    /**
     * 是否计复利变更：计复利改为复利计息，取消时复利计息改为累计计息
     */
    public static void isCallCompIntEvt(IDataModel model, IFormView view) {
        boolean isCompInt = (Boolean) model.getValue("iscallcompint");
        boolean isCompMethod = IntCalMethodEnum.compcallint.getValue().equals(model.getValue("intcalmethod"));
        // Only mismatches change. Compound interest turned on with a non-compound method switches
        // to compound. Compound turned off while the compound method is set falls back to
        // cumulative. Any other method stays as it is.
        if (isCompInt && !isCompMethod) {
            model.setValue("intcalmethod", IntCalMethodEnum.compcallint.getValue());
        } else if (!isCompInt && isCompMethod) {
            model.setValue("intcalmethod", IntCalMethodEnum.totalcallint.getValue());
        }
        // Refreshed after the value change, so the combo items match the new flag.
        initIntCalBox(model, view);
    }

    /**
     * 浮动利率的首次利率确定日：起息日前推利率重定天数，按利率重置日调整规则调整到工作日；非浮动利率时清空
     */
    public static void resetRateResetCycleDate(IDataModel model, String dateProp) {
        // Forms without the rate-fixing date field are left untouched.
        if (!model.getDataEntity().containsProperty("rateadjustdate")) {
            return;
        }
        Date date = (Date) model.getValue(dateProp);
        // Stays null when there is no date or the rate is not floating, which clears the field.
        Date rateAdjustDate = null;
        if (date != null && InterestTypeEnum.isFloat((String) model.getValue("interesttype"))) {
            String rule = (String) model.getValue("rateresetadjustrule");
            // An empty adjustment rule falls back to no_adjust, so valueOf always receives a rule
            // name.
            rateAdjustDate = TermHelper.callAdjustSettleDate((DynamicObjectCollection) model.getValue("workcalendar"),
                    DateUtils.getLastDay(date, (Integer) model.getValue("rateresetdays")),
                    AdjustMethodEnum.valueOf(EmptyUtil.isEmpty(rule) ? AdjustMethodEnum.no_adjust.getValue() : rule));
        }
        // Written inside beginInit/endInit so no property-change handling runs for this derived
        // value.
        model.beginInit();
        model.setValue("rateadjustdate", rateAdjustDate);
        model.endInit();
    }

    /**
     * 首次利率确定日变更：利率重定天数为其到起息日的天数
     */
    public static void rateAdjustDateChgEvt(IDataModel model, String dateProp) {
        Date rateAdjustDate = (Date) model.getValue("rateadjustdate");
        Date date = (Date) model.getValue(dateProp);
        // Only runs when the fixing date is on or before the start date. The day difference minus
        // one becomes the reset days, so a difference of 3 gives 2.
        if (rateAdjustDate != null && date != null && !rateAdjustDate.after(date)) {
            model.setValue("rateresetdays", DateUtils.getDiffDays(rateAdjustDate, date) - 1);
        }
    }

    /**
     * 利率重置日调整规则变更：重算首次利率确定日
     */
    public static void rateResetAdjustRule(IDataModel model, IFormView view) {
        // Always recomputes from startdate.
        resetRateResetCycleDate(model, "startdate");
    }

    /**
     * 结息计划：利率为零时不结息，清空并锁定
     */
    public static void setInterestSettledPlan(IDataModel model, IFormView view, boolean isNot0Rate) {
        // A zero rate clears the plan without firing change events and drops its must-input rule.
        // A non-zero rate only re-enables the field; must-input is not restored here.
        if (!isNot0Rate) {
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "interestsettledplan", null);
            TmcViewInputHelper.registerMustInput(view, false, "interestsettledplan");
        }
        view.setEnable(isNot0Rate, "interestsettledplan");
    }

    /**
     * 币种选择：融资模型指定币种时只能选其币种
     */
    public static void currencyF7Evt(BeforeF7SelectEvent e, IDataModel model, IFormView view) {
        DynamicObject pf = (DynamicObject) model.getValue("productfactory");
        // Without a financing model, or with a rule other than assigned currency, the picker is
        // left unfiltered.
        if (pf != null && ProductFactoryCcyRuleEnum.isAssignCurrency(pf.getString("currencyrule"))) {
            // The model's currencies are multi-select base data rows, so each id is read from its
            // fbasedataid.
            List<Object> ids = pf.getDynamicObjectCollection("currency").stream()
                    .map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        }
    }

    /**
     * 有提款计划的合同，须还有未提款（e_drawstate 为 0）的计划才能提款
     */
    public static void validateIsDrawByPlan(DynamicObject contract, BeforeDoOperationEventArgs args, IFormView view) {
        DynamicObjectCollection plans = contract.getDynamicObjectCollection("drawdownplan_entry");
        // A contract with no plan rows passes. With rows, it is blocked only when none still has
        // state 0.
        if (!plans.isEmpty() && plans.stream().noneMatch(r -> "0".equals(r.getString("e_drawstate")))) {
            view.showTipNotification(ResManager.loadKDString("合同%s的提款计划已全部提款，不能再提款。", "LoanBillFormHelper_0",
                    "tmc-cfm-formplugin", contract.getString("billno")));
            args.setCancel(true);
        }
    }

    /**
     * 付息日期校验：须晚于起息日期；通过时返回空串
     */
    public static String getVolidRepayDateResult(IDataModel model, Date payIntDate) {
        Date startIntDate = (Date) model.getValue("startintdate");
        // A null start date passes, and a date equal to the start date fails because it must be
        // strictly later. payIntDate must not be null.
        if (startIntDate != null && !payIntDate.after(startIntDate)) {
            return ResManager.loadKDString("付息日期必须晚于起息日期%s。", "LoanBillFormHelper_1", "tmc-cfm-formplugin",
                    DateUtils.formatString(startIntDate, "yyyy-MM-dd"));
        }
        return "";
    }

    /**
     * 借款单下推还款单（转换规则 cfm_loanbill → cfm_repaymentbill）并保存，在新页签中打开生成的还款单（债券为债券兑付单表单）
     */
    public static void pushRepaymentbill(IFormView view, Long loanId) {
        // A null id from the push opens nothing.
        Object repaymentId = CfmContractBillHelper.pushBill(view, "cfm_loanbill", "cfm_repaymentbill", loanId, true);
        if (repaymentId != null) {
            // The form id comes from the new bill's loan type, so a bond loan opens the bond form.
            CfmContractBillHelper.showBill(view, CommonBillFormHelper.getRepaymentFormId(view, (Long) repaymentId), repaymentId, OperationStatus.EDIT);
        }
    }
}

/*
 * Keeps a financing product template form consistent while it is edited. propertyChanged sends
 * each field change to a handler. Handlers toggle required marks, visibility and enabled state,
 * reset dependent values, and rebuild the option lists for creditor type, repayment mode, interest
 * calculation method and day-count basis. The lifecycle hooks reuse these handlers: new records
 * get defaults, bound data gets its UI rules reapplied, and loaded records that are referenced
 * elsewhere open read-only. Several handlers read values that an earlier handler has just written,
 * so the order of calls inside each chain carries meaning.
 */
package kd.tmc.cfm.formplugin.productfactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.CalcIntWayEnum;
import kd.tmc.cfm.common.enums.LookBackTypeEnum;
import kd.tmc.cfm.common.enums.PostPositionTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustCycleTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.helper.IntcalMethodChgHelper;

/**
 * 融资产品工厂单据插件
 *
 */
public class ProductFactoryEdit extends AbstractBasePlugIn {

    /**
     * Dispatches on the changed field's name. Fields not listed here skip the switch and only
     * reach the error-tip cleanup at the end. For biztype, the creditor list and default are
     * settled first, then finproduct, repayment and interest-method options are rechecked against
     * the new type.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            case "iscandefer":
                isCanDeferChgEvt();
                break;
            case "isgraceperiod":
                isGracePeriodChgEvt();
                break;
            case "currencyrule":
                currencyRuleChgEvt();
                break;
            case "biztype":
                biztypeChgEvt();
                biztypeDefault();
                changeFinproductByBizType();
                setRepaymentMode();
                initIntCalBox();
                break;
            case "ratetype":
                // rateTypeChgEvt(false) may overwrite rateadjustmethod and rateresetdays.
                // intcalMethodChgEvt(true) then resets basis to the first option allowed for the
                // current method.
                rateTypeChgEvt(false);
                intcalMethodChgEvt(true);
                break;
            case "islkbizprop":
                isLkBizpropChaEvt();
                break;
            case "issofrrate":
                setRepaymentMode();
                break;
            case "calcintway":
                calcIntWayChgEvt();
                break;
            case "iscallcompint":
                initIntCalBox();
                break;
            case "rateadjustmethod":
                initRateResetCycle();
                break;
            case "postpositiontype":
                // lookbacktype is reset from the new postpositiontype, and rateresetdays is
                // recalculated from it together with ratetype.
                initLookbacktype();
                initRateresetdays(false);
                break;
            case "intcalmethod":
                intcalMethodChgEvt(true);
                break;
        }
        // Runs for every changed field, so a validation tip left on that field is cleared even
        // when no handler applies.
        TmcViewInputHelper.hideErrTip(getView(), propName);
    }

    /**
     * Reapplies enabled, required and option-list rules after data is shown.
     * intcalMethodChgEvt(false) only overwrites basis when the record is unsaved (pk 0), so a
     * loaded record keeps its stored basis.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initDataStutus();
        intcalMethodChgEvt(false);
        initIntCalBox();
    }

    /**
     * Defaults for a fresh record. rateTypeChgEvt(true) sets enabled and required state without
     * writing rateadjustmethod or rateresetdays.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        biztypeChgEvt();
        rateTypeChgEvt(true);
        biztypeDefault();
    }

    /**
     * Referenced records are switched to view mode as soon as they are loaded.
     */
    public void afterLoadData(EventObject args){
        checkBaseDateRefrence();
    }

    /**
     * Looks up references under the fixed entity key cfm_productfactory with the current primary
     * key. initIntCalBox instead uses the model's own entity type name for the same kind of check.
     */
    protected void checkBaseDateRefrence(){
        boolean isRef = BaseDataRefrenceHelper.isRefrenced("cfm_productfactory",
                getModel().getDataEntity().getPkValue()
        );
        if(isRef){
            //若融资产品工厂基础资料被引用，则设置成查看态
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Calls the same handlers the change events use, so opening a record with iscandefer false
     * also writes false into iscanoverterm.
     */
    protected void initDataStutus() {
        isCanDeferChgEvt();
        isGracePeriodChgEvt();
        currencyRuleChgEvt();
        creditorTypeByBizType();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("save".equals(op.getOperateKey())) {
            boolean isCanDefer = (boolean) getModel().getValue("iscandefer");
            if (isCanDefer && !TmcViewInputHelper.checkMustInput(getView(), getModel(), true, "defermaxcount")) {
                args.setCancel(true);
            }
            //保存设置状态为C
            getModel().setValue("status", "C");
        }
    }

    /**
     * Writes one value to each named field in the given order. Calling it with no field names has
     * no effect.
     */
    private void batchSetValue(Object value, String... props){
        IDataModel model = getModel();
        for (String prop : props) {
            model.setValue(prop, value);
        }
    }

    /**
     * When the flag is off, the four linked flags are set to false before they are disabled, so a
     * disabled box never keeps a true value. Turning the flag on only re-enables them.
     */
    private void isLkBizpropChaEvt() {
        boolean isLkBizprop = (boolean) getModel().getValue("islkbizprop");
        if(!isLkBizprop){
            batchSetValue(Boolean.FALSE, "isslinfo", "istradefininfo",
                    "isscminfo", "isprojectinfo"
            );
        }

        getView().setEnable(isLkBizprop,
                "isslinfo", "istradefininfo",
                "isscminfo", "isprojectinfo"
        );
    }

    /**
     * defermaxcount is required only while deferral is allowed. Otherwise iscanoverterm is forced
     * to false and locked.
     */
    protected void isCanDeferChgEvt() {
        boolean isCanDefer = (boolean) getModel().getValue("iscandefer");
        TmcViewInputHelper.registerMustInput(getView(), isCanDefer, "defermaxcount");
        if(!isCanDefer){
            getModel().setValue("iscanoverterm", Boolean.FALSE);
        }
        getView().setEnable(isCanDefer, "iscanoverterm");
    }

    /**
     * The four grace fields become required only while isgraceperiod is true. Their values are not
     * cleared when it is turned off.
     */
    protected void isGracePeriodChgEvt() {
        boolean isGracePeriod = (boolean) getModel().getValue("isgraceperiod");
        TmcViewInputHelper.registerMustInput(getView(), isGracePeriod, "capitalgracedays",
                                        "intgracedays", "gracecallintmode",
                                        "graceadjustrule");
    }

    /**
     * currency is required only when the rule is exactly "assigncurrency". Any other rule, or
     * null, leaves it optional.
     */
    protected void currencyRuleChgEvt() {
        String rule = (String) getModel().getValue("currencyrule");
        TmcViewInputHelper.registerMustInput(getView(), "assigncurrency".equals(rule), "currency");
    }

    protected void biztypeChgEvt(){
        initIntCalBox();
    }

    protected void rateTypeChgEvt(boolean isInitData){
        initRateAdjustMethod(isInitData);
    }

    /**
     * The creditor option list is rebuilt first, so the default written below is among the offered
     * values. Types outside the switch, or an unknown biztype, leave creditortype unchanged.
     */
    protected void biztypeDefault(){
        creditorTypeByBizType();
        IDataModel model = getModel();
        String bizType = (String) model.getValue("biztype");
        BizTypeEnum bizTypeEnum = BizTypeEnum.getByValue(bizType);
        if(bizTypeEnum != null) {
            switch (bizTypeEnum) {
                case LOAN:
                case SL:
                    model.setValue("creditortype", "bank");
                    break;
                case ENTRUST:
                case EC:
                    model.setValue("creditortype", "innerunit");
                    break;
                case BOND:
                    model.setValue("creditortype", "other");
                    break;
                default:
                    break;
            }
        }
        // Loan-only flags are cleared whenever the business type is not a loan type, including
        // when biztype is empty.
        if(!BizTypeEnum.isLoan(bizType)){
            batchSetValue(Boolean.FALSE, "isloancommit", "iscycleloan");
        }
    }

    /**
     * The order matters. initRateAdjustMethod writes rateadjustmethod, which initRateResetCycle
     * reads, and initPostpositiontype writes postpositiontype, which initLookbacktype reads.
     */
    private void calcIntWayChgEvt() {
        initIntCalBox();
        initRateAdjustMethod(false);
        initRateResetCycle();
        initPostpositiontype();
        initLookbacktype();
    }

    /**
     * For postposition ways the field is shown, required and defaulted to LOOKBACK. Otherwise it
     * is hidden, optional and cleared, so any earlier choice is always overwritten.
     */
    private void initPostpositiontype() {
        String calcIntWay = (String) getModel().getValue("calcintway");
        boolean isPostposition = CalcIntWayEnum.isPostposition(calcIntWay);
        TmcViewInputHelper.registerMustInput(getView(), isPostposition, "postpositiontype");
        getView().setVisible(isPostposition, "postpositiontype");
        getModel().setValue("postpositiontype",
                isPostposition ? PostPositionTypeEnum.LOOKBACK.getValue() : null);
    }

    /**
     * Same pattern one level down: lookback types show, require and default lookbacktype to
     * NOOBSERVE, and every other type hides and clears it.
     */
    private void initLookbacktype() {
        String postpositiontype = (String) getModel().getValue("postpositiontype");
        boolean isLookback = PostPositionTypeEnum.isLookback(postpositiontype);
        TmcViewInputHelper.registerMustInput(getView(), isLookback, "lookbacktype");
        getView().setVisible(isLookback, "lookbacktype");
        getModel().setValue("lookbacktype",
                isLookback ? LookBackTypeEnum.NOOBSERVE.getValue() : null);
    }

    /**
     * Outside initialization the value becomes 5 only for a floating rate with lookback. For
     * example, a fixed rate with lookback gets 0. Visibility depends only on whether
     * postpositiontype is standard.
     */
    private void initRateresetdays(boolean isInitData) {
        String postpositiontype = (String) getModel().getValue("postpositiontype");
        boolean isLookback = PostPositionTypeEnum.isLookback(postpositiontype);
        String rateType = (String) getModel().getValue("ratetype");
        boolean isFloat = InterestTypeEnum.FLOAT.getValue().equals(rateType);
        if (!isInitData) {
            getModel().setValue("rateresetdays",
                    isFloat && isLookback ? Integer.valueOf(5) : Integer.valueOf(0));
        }
        getView().setVisible(!PostPositionTypeEnum.isStandard(postpositiontype), "rateresetdays");
    }

    /**
     * rateadjustmethod is required for any floating rate but editable only when the way is not
     * postposition. For floating postposition it is set to CYCLE while locked. In every other case
     * it is cleared, so a floating non-postposition user must pick a value. isInitData is passed
     * on unchanged to initRateresetdays.
     */
    private void initRateAdjustMethod(boolean isInitData) {
        String calcIntWay = (String) getModel().getValue("calcintway");
        String rateType = (String) getModel().getValue("ratetype");
        boolean isFloat = InterestTypeEnum.FLOAT.getValue().equals(rateType);
        boolean isPostposition = CalcIntWayEnum.isPostposition(calcIntWay);
        getView().setEnable(isFloat && !isPostposition, "rateadjustmethod");
        TmcViewInputHelper.registerMustInput(getView(), isFloat, "rateadjustmethod");
        boolean isCanSetCycle = isPostposition && isFloat;
        if (!isInitData) {
            getModel().setValue("rateadjustmethod",
                    isCanSetCycle ? RateAdjustStyleEnum.CYCLE.getValue() : null);
        }
        initRateresetdays(isInitData);
    }

    /**
     * Only postposition together with cycle adjustment shows the cycle group, with defaults D and
     * 1. For example, postposition with a cleared rateadjustmethod hides the group and sets both
     * cycle fields to null.
     */
    private void initRateResetCycle() {
        String calcIntWay = (String) getModel().getValue("calcintway");
        boolean isPostposition = CalcIntWayEnum.isPostposition(calcIntWay);
        String rateadjustmethod = (String) getModel().getValue("rateadjustmethod");
        boolean isCycle = RateAdjustStyleEnum.isCycle(rateadjustmethod);
        boolean isMustInput = isPostposition && isCycle;
        getView().setVisible(isMustInput, "rateresetcyclelap");
        TmcViewInputHelper.registerMustInput(getView(), isMustInput, "rateresetcycle");
        TmcViewInputHelper.registerMustInput(getView(), isMustInput, "rateresetcycleday");
        getModel().setValue("rateresetcycle",
                isMustInput ? RateAdjustCycleTypeEnum.D.getValue() : null);
        getModel().setValue("rateresetcycleday",
                isMustInput ? Integer.valueOf(1) : null);
    }

    /**
     * Types are grouped into loan-like, entrusted-like and bond, and each group adds its allowed
     * creditor values.
     */
    protected void creditorTypeByBizType() {
        String bizType = (String) getModel().getValue("biztype");
        createCreditorType(BizTypeEnum.isLoan(bizType) || BizTypeEnum.isSL(bizType),
                BizTypeEnum.isEC(bizType) || BizTypeEnum.isEntrust(bizType),
                BizTypeEnum.isBond(bizType));
    }

    private ComboItem createComboItem(String value, String caption) {
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(value);
        comboItem.setCaption(new LocaleString(caption));
        return comboItem;
    }

    /**
     * The flags can add values together, and no flag set gives an empty list. The list is applied
     * to the creditortype combo through TmcViewInputHelper.
     */
    private void createCreditorType(boolean isLoan, boolean isEc, boolean isBond) {
        List<String> comboItemValues = new ArrayList<>();
        if (isLoan) {
            comboItemValues.addAll(Arrays.asList(CreditorTypeEnum.BANK.getValue(),
                    CreditorTypeEnum.FINORG.getValue()));
        }
        if (isEc) {
            comboItemValues.addAll(Arrays.asList(CreditorTypeEnum.INNERUNIT.getValue(),
                    CreditorTypeEnum.CUSTOM.getValue(), CreditorTypeEnum.OTHER.getValue()));
        }
        if (isBond) {
            comboItemValues.add(CreditorTypeEnum.OTHER.getValue());
        }
        TmcViewInputHelper.resetComboItems(comboItemValues, "creditortype", getView());
    }

    /**
     * 业务品种改变时，更新金融产品
     */
    private void changeFinproductByBizType() {
        String bizType = (String) getModel().getValue("biztype");
        DynamicObject finproduct = (DynamicObject) getModel().getValue("finproduct");
        // The product is cleared when its iswtdk flag disagrees with whether biztype is entrust.
        // For example, an entrust type with a product whose iswtdk is false loses the product. An
        // empty finproduct is left alone.
        if (EmptyUtil.isNoEmpty(finproduct)
                && BizTypeEnum.isEntrust(bizType) != finproduct.getBoolean("iswtdk"))
            getModel().setValue("finproduct", null);
    }

    // 设置还本方式
    private void setRepaymentMode() {
        // bizType is compared as a plain object against the bond value, so a null biztype counts
        // as not bond.
        Object bizType = getModel().getValue("biztype");
        boolean isSofrRate = (boolean) getModel().getValue("issofrrate");
        List<ComboItem> repaymentModes = getRepaymentMode(BizTypeEnum.BOND.getValue().equals(bizType),isSofrRate);
        ComboEdit repay = getControl("repaymentmode");
        repay.setComboItems(repaymentModes);
    }

    /**
     * 创建一个下拉项
     */
    private ComboItem createComboItem(RepaymentWayEnum repaymentWay) {
        return createComboItem(repaymentWay.getValue(), repaymentWay.getName());
    }

    // 获取还本方式
    private List<ComboItem> getRepaymentMode(Boolean isBond,boolean isSofr) {
        // The four base modes always come first and the custom mode always comes last. The three
        // extra modes are added only when the product is neither bond nor SOFR, giving 8 items in
        // that case and 5 otherwise.
        List<ComboItem> comboItems = new ArrayList<ComboItem>(10);
        comboItems.add(createComboItem(RepaymentWayEnum.bqhblsbq));
        comboItems.add(createComboItem(RepaymentWayEnum.dqhblsbq));
        comboItems.add(createComboItem(RepaymentWayEnum.bqhbdqhx));
        comboItems.add(createComboItem(RepaymentWayEnum.dqhbdqhx));
        if(!isBond && !isSofr) {
            comboItems.add(createComboItem(RepaymentWayEnum.debx));
            comboItems.add(createComboItem(RepaymentWayEnum.debj));
            comboItems.add(createComboItem(RepaymentWayEnum.dbdx));
        }
        comboItems.add(createComboItem(RepaymentWayEnum.zdyhk));
        return comboItems;
    }

    /**
     * 创建一个下拉项
     */
    private ComboItem createComboItem(IntCalMethodEnum intCalMethod) {
        return createComboItem(intCalMethod.getValue(), intCalMethod.getName());
    }

    /**
     * Skipped for a referenced, already saved record, so its stored method and options stay
     * untouched. Bond types also change nothing here.
     */
    private void initIntCalBox() {
        boolean isRef = BaseDataRefrenceHelper.isRefrenced(getModel().getDataEntityType().getName(),
                getModel().getDataEntity().getPkValue()
        );
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        if(isRef && pkValue != 0L){
            return;
        }
        List<ComboItem> comboItems = new ArrayList<>(10);
        String bizType = (String) getModel().getValue("biztype");
        String intCalMethod = (String) getModel().getValue("intcalmethod");

        if (!BizTypeEnum.isBond(bizType)) {
            Boolean isCompInt = (Boolean)getModel().getValue("iscallcompint");
            // With compound interest the only option is compcallint, and the value is forced to
            // it.
            if (isCompInt) {
                comboItems.add(createComboItem(IntCalMethodEnum.compcallint));
                if (EmptyUtil.isEmpty(intCalMethod) || !IntCalMethodEnum.compcallint.getValue().equals(intCalMethod)) {
                    getModel().setValue("intcalmethod", IntCalMethodEnum.compcallint.getValue());
                }
                ComboEdit intCalMethodTyp = getControl("intcalmethod");
                intCalMethodTyp.setComboItems(comboItems);
            }
            else {
                comboItems.add(createComboItem(IntCalMethodEnum.onecallint));
                comboItems.add(createComboItem(IntCalMethodEnum.periodcallint));
                comboItems.add(createComboItem(IntCalMethodEnum.totalcallint));
                // Without compound interest, the value falls back to totalcallint only if it was
                // empty or compcallint. A user's onecallint or periodcallint choice survives.
                if (EmptyUtil.isEmpty(intCalMethod) || IntCalMethodEnum.compcallint.getValue().equals(intCalMethod)) {
                    getModel().setValue("intcalmethod", IntCalMethodEnum.totalcallint.getValue());
                }
                ComboEdit intCalMethodTyp = getControl("intcalmethod");
                intCalMethodTyp.setComboItems(comboItems);
            }
        }
    }

    /**
     * Basis options come from the helper based on the current method and status. If the form has
     * no basis control, the method returns before any model change.
     */
    private void intcalMethodChgEvt(boolean isChgEvt){
        String intcalMethod = (String) getModel().getValue("intcalmethod");
        String status = (String) getModel().getValue("status");
        ComboEdit basis = getControl("basis");
        if(basis == null){
            return;
        }
        List<ComboItem> comboItems = IntcalMethodChgHelper.getBasisComboItem(intcalMethod, status);
        basis.setComboItems(comboItems);
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        // Basis is overwritten with the first option only on a real change event or for an unsaved
        // record, and only if at least one option exists.
        if(EmptyUtil.isNoEmpty(comboItems)&& (isChgEvt || pkValue == 0L)){
            getModel().setValue("basis",comboItems.get(0).getValue());
        }
    }

}

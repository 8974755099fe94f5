/*
 * Drives a loan application form whose financing schemes appear in two views. In the card view,
 * each "entry" card holds one "s_entry" row of scheme fields and a "c_entry" cost grid. In the
 * list view, "entrys" rows point to saved cfm_financingscheme records. Field, row and operation
 * events validate input and run a recalculation chain: reference rate, then interest rate, then
 * interest cost amount, then summed comprehensive cost, then comprehensive cost rate. Most helpers
 * work on the current card and its s_entry row 0, and the viewtype field together with switchView
 * decides which view is rebuilt from stored data.
 */
package kd.tmc.cfm.formplugin.apply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.GuaranteeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateSignEnum;
import kd.tmc.cfm.common.resource.CfmCommonResourceEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资申请方案编辑
 */
public class LoanApplySchemeEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Wires this plugin to the form's controls: hyperlinks on the list view, F7 filters for
     * reference rate, list-row credit limit and financial product, a click relay from the cost
     * text field, and a row-click hook on the card entry.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entrysGrid = this.getControl("entrys");
        entrysGrid.addHyperClickListener(this);

        BasedataEdit referRateF7 = this.getControl("s_referrate");
        referRateF7.addBeforeF7SelectListener(this);

        BasedataEdit creditLimitF7 = this.getControl("e_creditlimit");
        creditLimitF7.addBeforeF7SelectListener(this);

        BasedataEdit finProductF7 = this.getControl("s_finproduct");
        finProductF7.addBeforeF7SelectListener(this);
        
        // 融资方案中 e_textcost 字段交互事件，触发 samplecost的点击事件
        this.addClickListeners("e_textcost");

        // Clicking a card re-applies field locking and narrows the creditor-type combo to that
        // card's financing type, because both depend on the newly current card's values.
        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                setEntryFeildEnable();
                initCreditorTypeComb();
            }
        });
    }

    /**
     * Turns a click on the e_textcost text field into a click on the samplecost base-data field,
     * so the user picks a cost item through its F7. The picked value then reaches propertyChanged
     * under "samplecost" and is written into the cost row by sampleCostChgEvt.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            if (StringUtils.equals("e_textcost", ((TextEdit) evt.getSource()).getFieldKey())) {
                BasedataEdit sampleCostEdit = this.getControl("samplecost");
                sampleCostEdit.click();
            }
        }
    }

    /**
     * Opens the clicked list row's cfm_financingscheme record in edit status on a new main tab. It
     * calls getPkValue on e_scheme directly, so the clicked row is expected to reference a scheme.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if (StringUtils.equals("e_scheme", evt.getFieldName())) {
            BillShowParameter parameter = new BillShowParameter();
            DynamicObject entryRow = this.getModel().getEntryRowEntity("entrys", evt.getRowIndex());
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setFormId("cfm_financingscheme");
            parameter.setPkId(entryRow.getDynamicObject("e_scheme").getPkValue());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Every posted-back value goes through verifyInput first, which may cancel the post-back and
     * restore the displayed value.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        verifyInput(source.getKey(), e.getValue(), e);
    }

    /**
     * Dispatches on the changed field. Only the first ChangeData entry is read, so a change
     * spanning several rows is handled as one change to the first row. Card-level fields are
     * addressed at s_entry row 0 of the current card throughout.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        IDataModel model = getModel();
        switch (propertyName) {
            case "s_name":
            case "s_number":
            case "s_currency":
                syncCardInfo(propertyName);
                break;
            // The new rate is mirrored into the cost grid's e_interestrate through
            // setSchemeEntryValue, and the interest cost amount is then recomputed from it.
            case "s_interestrate": // 利率
                setSchemeEntryValue("e_interestrate", newValue);
                calcInterestCostAmt();
                break;
            case "s_compcostrate": // 综合成本率
                // Copies the scheme-level rate into c_compcostrate on the current card row, so the
                // card header shows the same value as the scheme row.
                model.setValue("c_compcostrate", newValue, model.getEntryCurrentRowIndex("entry"), 0);
                break;
            case "isneedscheme": // 是否需要选择方案
                isNeedSchemeChgEvt();
                break;
            // Any cost-line amount change re-sums the grid into s_compcost, which also refreshes
            // the comprehensive cost rate.
            case "e_costamt":
                calcCompCost();
                break;
            // The first repricing date is filled before the rate is recomputed, because
            // calcEntryInterestrate uses it to pick the rate confirmation date. Term, cost rate
            // and interest cost follow through termDateChgEvt.
            case "s_startdate":
                setFirstRateAdjustDate((Date) newValue);
                calcEntryInterestrate();
                termDateChgEvt();
                break;
            // An end-date change does not affect the reference-rate lookup date, so only term and
            // cost figures are recomputed.
            case "s_enddate": // 结束日期
                termDateChgEvt();
                break;
            // A new repricing date can change the confirmation date and hence the rate, so the
            // rate is recomputed before the values derived from it.
            case "s_rateadjustdate":
                calcEntryInterestrate();
                calcCompcostRate();
                calcInterestCostAmt();
                break;
            // Derives the end date from start date plus term. The end date is written through
            // setSchemeEntryValue, so the term is not recomputed back from it here.
            case "s_term":
                calcEndDate();
                break;
            case "s_compcost": // 综合成本
            case "s_amount": // 金额
                calcCompcostRate();
                calcInterestCostAmt();
                break;
            case "s_interesttype": // 利率类型
                calcInterestCostAmt();
                calcEntryInterestrate();
                break;
            case "s_referrate": // 参考利率
            case "s_ratesign": // 浮点符号
            case "s_ratefloatpoint": //基点
                // The edited cell is refreshed on the current card first. The rate and cost are
                // then recalculated, and the resulting s_interestrate is copied into the cost
                // grid's e_interestrate.
                getView().updateView(propertyName, 0, model.getEntryCurrentRowIndex("entry"));
                calcEntryInterestrate();
                calcInterestCostAmt();
                setSchemeEntryValue("e_interestrate", getCardEntryValue("s_interestrate"));
            break;
            case "s_fintype": // 融资分类
                // 债权人类型与融资分类不匹配时，清空债权人类型
                int parentRowIndex = model.getEntryCurrentRowIndex("entry");
                // When the stored creditor type no longer matches the new financing type, it is
                // cleared. An empty creditor type counts as matching, so nothing is cleared in
                // that case.
                String creditorType = (String) model.getValue("s_creditortype", 0, parentRowIndex);
                if (!isRightCreditorType(creditorType)) {
                    setSchemeEntryValue("s_creditortype", null);
                }
                initCreditorTypeComb();
                break;
            case "samplecost": // 样本成本
                // Runs only in scheme mode and for a non-null pick. sampleCostChgEvt writes null
                // back into samplecost afterwards, and the null check keeps that reset from being
                // processed as a new pick.
                boolean isNeedScheme = (boolean) model.getValue("isneedscheme");
                if (isNeedScheme && null != newValue) {
                    sampleCostChgEvt();
                }
                break;
            case "creditlimit": // 同步到分录授信额度
                // Copies the header credit limit into e_creditlimit of the current list row, but
                // only when there is a row and the value is filled. Clearing the header field
                // leaves the row value untouched.
                if (model.getEntryRowCount("entrys") > 0 && !EmptyUtil.isEmpty(newValue)) {
                    model.setValue("e_creditlimit", newValue, model.getEntryCurrentRowIndex("entrys"));
                }
                break;
            case "e_isselect": // 选择标记控制
                // The header credit limit is cleared first, so registerCreditEnable does not copy
                // a previous pick into the newly selected row. On deselection, null is passed and
                // registerCreditEnable finds the active row by the first selected scheme instead
                // of by index.
                boolean isSelect = ((boolean) newValue);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), model, "creditlimit", null);
                Integer currIndex = isSelect ? model.getEntryCurrentRowIndex("entrys") : null;
                registerCreditEnable(currIndex);
                break;
            // Header-level sign and float point only trigger a rate recomputation of the current
            // card; interest cost is not recalculated on this path.
            case "ratesign":
            case "ratefloatpoint":
                calcEntryInterestrate();
                break;
            case "s_ratecyclesign": //重定价周期
                // An emptied repricing cycle falls back to "M" on the current card.
                if (EmptyUtil.isEmpty(newValue)) {
                    setSchemeEntryValue("s_ratecyclesign", "M");
                }
                break;
             case "s_finproduct":
                // 自动写入计息方式/参考利率/浮点符号/基点
                autoWriteRateInfo();
                break;
            case "s_creditortype":
                // Switching the creditor type to or from the settlement center clears the product.
                // The product F7 offers ifm products for the settlement center and cfm products
                // otherwise, so the old choice would belong to the other set.
                if (CreditorTypeEnum.SETTLECENTER.getValue().equals(newValue)
                        || CreditorTypeEnum.SETTLECENTER.getValue().equals(oldValue)) {
                    setCardEntryValue("s_finproduct", null);
                }
                break;
            case "s_guaranteeway":
                dealNoGuaranteeOnNumber(newValue, oldValue, propertyName);
                break;
            default:
                break;
        }
    }

    /**
     * 处理担保方式中无担保与其他担保方式的互斥
     * @param newValue
     * @param oldValue
     * @param propertyName
     */
    private void dealNoGuaranteeOnNumber(Object newValue, Object oldValue, String propertyName) {
        // All three branches act on the current card. The first two replace the multi-select value
        // through setValWithoutPropChgEvt at s_entry row 0, so this handler is not re-entered by
        // its own write.
        Integer parentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        ComboEdit guarantee = this.getControl(propertyName);
        List<ComboItem> data = new ArrayList<>(8);
        // The first branch applies when GuaranteeEnum.isSelectWithoutNone is false for the old
        // value and isSelectAll is true for the new one; the fixed list it writes is kept exactly
        // as given.
        if (!GuaranteeEnum.isSelectWithoutNone((String) oldValue)
                && GuaranteeEnum.isSelectAll((String) newValue)) {
            // 全选时只保留其他担保方式，去掉无担保
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propertyName, ",2,4,5,6,",
                    0, parentRowIndex);
        } else if (newValue != null && ((String) newValue).contains(GuaranteeEnum.NONE.getValue())) {
            // 含有无担保时只保留无担保
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propertyName, GuaranteeEnum.NONE.getValue(),
                    0, parentRowIndex);
        } else {
            // 如果新的值里没有无担保，则重新设置担保方式下拉列表
            data.add(new ComboItem(
                    new LocaleString(GuaranteeEnum.getName(GuaranteeEnum.ENSURE.getValue())),
                    GuaranteeEnum.ENSURE.getValue()));
            data.add(new ComboItem(
                    new LocaleString(GuaranteeEnum.getName(GuaranteeEnum.MORTGAGE.getValue())),
                    GuaranteeEnum.MORTGAGE.getValue()));
            data.add(new ComboItem(
                    new LocaleString(GuaranteeEnum.getName(GuaranteeEnum.PLEDGE.getValue())),
                    GuaranteeEnum.PLEDGE.getValue()));
            data.add(new ComboItem(
                    new LocaleString(GuaranteeEnum.getName(GuaranteeEnum.OTHER.getValue())),
                    GuaranteeEnum.OTHER.getValue()));
            data.add(new ComboItem(
                    new LocaleString(GuaranteeEnum.getName(GuaranteeEnum.NONE.getValue())),
                    GuaranteeEnum.NONE.getValue()));
            // The else branch rebuilds the control's items in a fixed order (ENSURE, MORTGAGE,
            // PLEDGE, OTHER, NONE) with labels from GuaranteeEnum.getName.
            guarantee.setComboItems(data);
        }
    }

    /**
     * Initialises a newly added card only. It numbers the card, shows the cost group, seeds the
     * first cost line's text, copies header currency and amount into the card's scheme row, and
     * then applies field locking.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if ("entry".equals(entryName)) {
            genAndSetSchemeNumber(e);
            // 默认显示综合成本项
            TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"costinfo"}, true);

            // 新增融资方案分录后，将样本成本默认设置为利息
            int parentRowIndex = this.getModel().getEntryRowCount("entry") - 1;
            // Cost row 0 gets the localised interest label. This is the row that beforeDeleteRow
            // refuses to delete and that calcInterestCostAmt writes its amount into.
            this.getModel().setValue("e_textcost", ResManager.loadKDString("利息", "LoanApplySchemeEditPlugin_2", "tmc-cfm-formplugin", new Object[0]), 0, parentRowIndex);
            this.getModel().setValue("s_currency", this.getModel().getValue("currency"), 0, parentRowIndex);
            // Setting s_amount raises propertyChanged, which recomputes the comprehensive cost
            // rate and interest cost for the current card.
            this.getModel().setValue("s_amount", this.getModel().getValue("amount"), 0, parentRowIndex);
            setEntryFeildEnable();
        }
    }

    /**
     * Removing the last card hides the cost group through setCardEntryShowView. Removing a cost
     * line re-sums the remaining amounts.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if ("entry".equals(entryName)) {
            setCardEntryShowView();
        }
        if ("c_entry".equals(entryName)) {
            calcCompCost();
        }
    }

    /**
     * Prepares the opened bill. A bill in saved status opens in card view, any other status opens
     * in list view. The views are then built, list rows are locked except the selected scheme, and
     * scheme selection is enabled per status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();

        // 决定视图展示
        String viewType = StringUtils.equals((String) model.getValue("billstatus"), BillStatusEnum.SAVE.getValue())
                ? "cardview" : "listview";
        // Written without marking data changed, so choosing the initial view does not count as a
        // user edit.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "viewtype", viewType);
        switchView();

        registerCreditEnable(null);

        setCardEntryShowView();

        // 控制选择状态
        initSchemeSelect();

        // The setValue calls made while building the views mark the model dirty, so the flag is
        // reset to let an untouched bill close without a save prompt.
        model.setDataChanged(false);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Protects the interest cost line in both cost grids. Only the first index of the deleted
        // set is checked: deleting rows {0, 2} is cancelled as a whole, while deleting {1, 2} goes
        // ahead.
        super.beforeDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        if ("c_entry".equals(entryProp.getName()) || "costentry".equals(entryProp.getName())) {
            int[] rowIndexArr = e.getRowIndexs();
            if (rowIndexArr[0] == 0) {
                getView().showErrorNotification(ResManager.loadKDString("利息行不允许删除。", "LoanApplySchemeEditPlugin_3", "tmc-cfm-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    /**
     * For save and submit in scheme mode, it flags the operation with submit_by_card, cancels when
     * scheme numbers fail validation, and recomputes rate, cost rate and interest cost. The
     * recomputation runs even when the operation has just been cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        Boolean isNeedScheme = (Boolean) getModel().getValue("isneedscheme");
        // The value is unboxed straight from the model, so isneedscheme is expected to hold a
        // value whenever an operation runs.
        if (isNeedScheme && ("submit".equals(operateKey) || "save".equals(operateKey))) {
            operate.getOption().setVariableValue("submit_by_card", "true");
            //1.校验方案主体方案编码唯一
            if(!validateSchemeNumber()){
                args.setCancel(true);
            }
            //2.重新计算利率、综合成本率及利息成本
            calcEntryInterestrate();
            calcCompcostRate();
            calcInterestCostAmt();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IDataModel model = this.getModel();
        switch (operateKey) {
            // The switchview operation is expected to have updated viewtype already; this only
            // rebuilds the matching view.
            case "switchview": // 视图切换
                switchView();
                break;
            case "submit":
                // After a successful submit, the list view shows, scheme selection is enabled or
                // locked for the submitted status, and the dirty flag is reset because setting
                // viewtype marked the model changed.
                if (args.getOperationResult().isSuccess()) {
                    // 提交选方案时视图切换到列表
                    model.setValue("viewtype", "listview");
                    switchView();
                    initSchemeSelect();
                    model.setDataChanged(false);
                }
                break;
            case "unaudit":
            case "unsubmit":
                // Withdrawing a submission or audit returns the bill to the editable card view.
                if (args.getOperationResult().isSuccess()) {
                    // 列表--卡片
                    model.setValue("viewtype", "cardview");
                    switchView();
                }
                break;
            case "save":
                // 需要选方案时，不切换页面
                if (args.getOperationResult().isSuccess() && !(boolean) model.getValue("isneedscheme")) {
                    // 切换为卡片视图
                    model.setValue("viewtype", "cardview");
                    boolean isNeedScheme = (boolean) this.getModel().getValue("isneedscheme");
                    if (!isNeedScheme) {
                        this.getModel().deleteEntryData("entry");
                    }
                }
                this.getModel().setDataChanged(false);
                break;
            default:
                break;
        }
    }

    /**
     * Routes each F7 to its filter builder by field name; other F7 fields keep their default
     * lists.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        if ("e_creditlimit".equals(propName)) {
            initCreditLimitFilter(evt);
        } else if ("s_referrate".equals(propName)) {
            initReferRateFilter(evt);
        } else if("s_finproduct".equals(propName)){
            initFinproductFilter(evt);
        }
    }

    /**
     * Builds the product F7 filter for the current card. A creditor type is required first. For
     * the settlement center, a currency is also required, and the list is limited to ifm_ldproduct
     * ids for that currency (and for the chosen center when s_creditor is set) with biztype ifm.
     * Any other creditor type shows biztype cfm products.
     */
    private void initFinproductFilter(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>(8);
        int parentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        String creditorType = (String) this.getModel().getValue("s_creditortype", 0, parentRowIndex);
        if (EmptyUtil.isEmpty(creditorType)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择债权人类型。", "LoanApplySchemeEditPlugin_6", "tmc-cfm-formplugin",
                    new Object[0]));
            evt.setCancel(true);
            return;
        }
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            // 债权人类型为"结算中心"时根据币种过滤产品
            DynamicObject currency = (DynamicObject) this.getModel().getValue("s_currency", 0, parentRowIndex);
            if (EmptyUtil.isEmpty(currency)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先选择币种。", "FinancingSchemeEdit_3", "tmc-cfm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 根据币种和结算中心的id过滤产品
            Long creditor = (Long) this.getModel().getValue("s_creditor", 0, parentRowIndex);
            QFilter qFilter = new QFilter("currency", "=", currency.getPkValue());
            if (EmptyUtil.isNoEmpty(creditor)) {
                qFilter.and(new QFilter("center.id", "=", creditor));
            }
            List<Object> ids = Arrays.stream(TmcDataServiceHelper.load("ifm_ldproduct", "id", new QFilter[]{qFilter}))
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", ids));
            qFilters.add(new QFilter("biztype", "=", "ifm"));
            // 回显默认产品
            showParameter.getCustomParams().put("containDefault", "true");
        } else {
            qFilters.add(new QFilter("biztype", "=", "cfm"));
        }
        // Filters are appended to the list's existing filters rather than replacing them.
        showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
    }

    /**
     * Validates a value before it is posted back. After each cancellation, the field is
     * re-rendered so the screen shows the old value again. Card fields are re-rendered at s_entry
     * row 0 of the current card, while the header term field has no row.
     */
    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        // 校验期限格式
        if (StringUtils.equals(key, "s_term") && !TermHelper.isRightFormat(getModel(), getView(), value.toString())) {
            e.setCancel(true);
            this.getView().updateView(key, 0, this.getModel().getEntryCurrentRowIndex("entry"));
        }
        if (StringUtils.equals(key, "term") && !TermHelper.isRightFormat(getModel(), getView(), value.toString())) {
            e.setCancel(true);
            this.getView().updateView(key);
        }

        // The creditor type must fit the card's financing type according to isRightCreditorType;
        // an empty value passes.
        if (StringUtils.equals(key, "s_creditortype") && !isRightCreditorType((String) value)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择与融资业务分类对应的债权人类型。", "LoanApplySchemeEditPlugin_4", "tmc-cfm-formplugin", new Object[0]));
            e.setCancel(true);
            this.getView().updateView(key, 0, this.getModel().getEntryCurrentRowIndex("entry"));
        }
        // 校验预计开始日小于预计结束日期
        if ("s_startdate".equals(key) && EmptyUtil.isNoEmpty(value)) {
            String fmtStr = ((DateEdit) this.getControl("s_startdate")).getFormatString();
            Date startDate = DateUtils.stringToDate(value.toString(), fmtStr);
            Date endDate = (Date) getCardEntryValue("s_enddate");
            if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)
                    && startDate.compareTo(endDate) >= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("预计开始日必须小于预计结束日期。", "LoanApplySchemeEditPlugin_8", "tmc-cfm-formplugin", new Object[0]));
                e.setCancel(true);
                this.getView().updateView(key, 0, this.getModel().getEntryCurrentRowIndex("entry"));
            }
        }
        // 校验预计结束日期大于预计开始日
        if ("s_enddate".equals(key) && EmptyUtil.isNoEmpty(value)) {
            String fmtStr = ((DateEdit) this.getControl("s_enddate")).getFormatString();
            Date endDate = DateUtils.stringToDate(value.toString(), fmtStr);
            Date startDate = (Date) getCardEntryValue("s_startdate");
            if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)
                    && startDate.compareTo(endDate) >= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("预计结束日期必须大于预计开始日。", "LoanApplySchemeEditPlugin_9", "tmc-cfm-formplugin", new Object[0]));
                e.setCancel(true);
                this.getView().updateView(key, 0, this.getModel().getEntryCurrentRowIndex("entry"));
            }
        }
    }

    /**
     * 卡片视图方案主体分录设值（触发值变化事件）
     *
     * @param propName 字段标识
     * @param value    值
     */
    private void setSchemeEntryChangeValue(String propName, Object value) {
        // Unlike setSchemeEntryValue, this writes through model.setValue, so propertyChanged runs
        // for the field. For s_interestrate, that mirrors the rate into the cost grid and
        // recomputes interest cost.
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex("entry");
        this.getModel().setValue(propName, value, 0, currentRowIndex);
    }

    /**
     * 卡片视图方案主体分录设值（不触发值变化事件）
     *
     * @param propName 字段标识
     * @param value    值
     */
    private void setSchemeEntryValue(String propName, Object value) {
        // Targets s_entry row 0 of the current card and goes through
        // TmcViewInputHelper.setValWithoutPropChgEvt, so propertyChanged in this plugin does not
        // react to these writes.
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex("entry");
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, propName, value, 0, currentRowIndex);
    }

    /**
     * 是否需要方案变化事件
     */
    private void isNeedSchemeChgEvt() {
        // Turning scheme mode on with no card rows invokes the newentry operation, so a first card
        // is created and initialised through afterAddRow.
        boolean isNeedScheme = (boolean) this.getModel().getValue("isneedscheme");
        // 需要方案时显示方案信息，否则显示申请信息
        TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"scheinfo"}, isNeedScheme);
        TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"fs_applyinfo"}, !isNeedScheme);
        setCardEntryShowView();

        // 需要方案且没有方案分录时新增一行
        if (isNeedScheme && this.getModel().getEntryRowCount("entry") == 0) {
            this.getView().invokeOperation("newentry");
        }
    }

    /**
     * 融资方案分录 样本成本变化事件
     */
    private void sampleCostChgEvt() {
        // Writes the picked cost item and its name into the current cost row of the current card.
        // samplecost is then cleared, so the next pick starts from an empty field.
        IDataModel model = this.getModel();
        DynamicObject sampleCost = (DynamicObject) model.getValue("samplecost");
        int parentRowIndex = model.getEntryCurrentRowIndex("entry");
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("c_entry");
        model.setValue("e_cost", sampleCost, entryCurrentRowIndex, parentRowIndex);
        model.setValue("e_textcost", sampleCost.getString("name"), entryCurrentRowIndex, parentRowIndex);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "samplecost", null);
    }

    /**
     * Fills each list row's e_rate from its referenced scheme; rows without a scheme are skipped.
     * A fixed-rate scheme uses its interestrate. Otherwise the first cost line without an e_cost
     * value supplies the rate: with cost lines {no cost, rate 4.35} and {fee, rate 0}, e_rate
     * becomes 4.35, and with no such line it becomes zero.
     */
    private void setEntryRate() {
        IDataModel model = getModel();

        DynamicObjectCollection entrys = model.getEntryEntity("entrys");
        if (CollectionUtils.isEmpty(entrys)) {
            return;
        }
        int len = entrys.size();
        for (int i = 0; i < len; i++) {
            DynamicObject scheme = entrys.get(i).getDynamicObject("e_scheme");
            if (null == scheme) {
                continue;
            }
            String interestType = scheme.getString("interesttype");
            if (InterestTypeEnum.FIXED.getValue().equals(interestType)) {
                model.setValue("e_rate", scheme.getBigDecimal("interestrate"), i);
            } else {
                DynamicObjectCollection costEntrys = scheme.getDynamicObjectCollection("entry");
                BigDecimal rate = costEntrys.stream().filter(v -> null == v.getDynamicObject("e_cost"))
                        .map(v -> v.getBigDecimal("e_interestrate"))
                        .findFirst().orElse(BigDecimal.ZERO);
                model.setValue("e_rate", rate, i);
            }
        }
    }

    /**
     * 融资方案分录 计算利率
     */
    private void calcEntryInterestrate() {
        // Recomputes a floating rate for the current card as reference rate plus or minus the
        // float. A card that is missing, has no scheme row, or is fixed-rate is left unchanged.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject cardEntry = this.getModel().getEntryRowEntity("entry", currentRowIndex);
        if (null == cardEntry) {
            return;
        }
        DynamicObjectCollection s_entry = cardEntry.getDynamicObjectCollection("s_entry");
        if (s_entry.size() == 0) {
            return;
        }
        DynamicObject schemeInfo = s_entry.get(0);
        IDataModel model = this.getModel();
        String interestType = schemeInfo.getString("s_interesttype");
        if (StringUtils.equals(interestType, InterestTypeEnum.FIXED.getValue())) {
            return;
        }
        String rateSign = schemeInfo.getString("s_ratesign");
        // An empty sign defaults to ADD and is stored on the card, so later reads see the same
        // sign.
        if (EmptyUtil.isEmpty(rateSign)) {
            rateSign = RateSignEnum.ADD.getValue(); //默认取加号
            setSchemeEntryValue("s_ratesign", rateSign);
        }
        DynamicObject referRate = schemeInfo.getDynamicObject("s_referrate");
        // Without a reference rate, the rate is set to 0 between beginInit and endInit.
        if (null == referRate) {
            model.beginInit();
            setSchemeEntryChangeValue("s_interestrate", 0);
            model.endInit();
            return;
        }
        Date startDate = schemeInfo.getDate("s_startdate");
        Date rateAdjustDate = schemeInfo.getDate("s_rateadjustdate");
        if (null == startDate && null == rateAdjustDate) {
            setSchemeEntryChangeValue("s_interestrate", 0);
            return;
        }
        Date rateConfirDate;
        // The lookup date is the earlier of start date and first repricing date, or whichever one
        // is set. For example, a repricing date before the start date wins.
        if (startDate == null) {
            rateConfirDate = rateAdjustDate;
        } else if (rateAdjustDate == null) {
            rateConfirDate = startDate;
        } else {
            rateConfirDate = startDate.compareTo(rateAdjustDate) > 0 ? rateAdjustDate : startDate;
        }
        // 根据借款日期或重定价日期获取参考利率
        BigDecimal rate = MarketDataServiceHelper.referRate(referRate.getString("number"), rateConfirDate, false);
        // A missing or zero market rate sets the card rate to 0 instead of applying the float on
        // top of nothing.
        if (null == rate || BigDecimal.ZERO.compareTo(rate) == 0) {
            // 未取到参考利率时利率置0
            setSchemeEntryChangeValue("s_interestrate", 0);
            return;
        }
        // The float point is divided by 100 at six decimals and then added or subtracted. A
        // reference rate of 3.45 with 50 and ADD gives 3.45 + 0.5 = 3.95, and with SUBTRACT gives
        // 2.95.
        BigDecimal rateFloatPoint = schemeInfo.getBigDecimal("s_ratefloatpoint");
        BigDecimal rateFloat = rateFloatPoint.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
        if (StringUtils.equals(RateSignEnum.SUBTRACT.getValue(), rateSign)) {
            rateFloat = rateFloat.negate();
        }
        setSchemeEntryChangeValue("s_interestrate", rate.add(rateFloat));
    }

    /**
     * 计算利息成本额
     * <p>
     * 利率、本金、预计开始、预计结束日期
     * <p>
     * 利息成本额=利率*天数*本金/36000
     */
    private void calcInterestCostAmt() {
        // Computes interest cost as rate × days × amount / 36000, where days is
        // DateUtils.getDiffDays minus one. For a rate of 3.6, 90 days and an amount of 1000000.00:
        // 3.6 × 90 × 1000000 / 36000 = 9000.00, rounded half-up to the amount's scale. Missing
        // dates or amount leave the value unchanged.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject cardEntry = this.getModel().getEntryRowEntity("entry", entryCurrentRowIndex);
        if (EmptyUtil.isEmpty(cardEntry)) {
            return;
        }
        DynamicObjectCollection s_entry = cardEntry.getDynamicObjectCollection("s_entry");
        if (s_entry.size() == 0) {
            return;
        }
        DynamicObject schemeInfo = s_entry.get(0);
        Date startDate = schemeInfo.getDate("s_startdate");
        Date endDate = schemeInfo.getDate("s_enddate");
        if (EmptyUtil.isEmpty(startDate) || EmptyUtil.isEmpty(endDate)) { // 计算条件为空，不处理
            return;
        }
        BigDecimal amount = schemeInfo.getBigDecimal("s_amount");
        if (EmptyUtil.isEmpty(amount)) {
            return;
        }
        // 计息天数
        int termDays = DateUtils.getDiffDays(startDate, endDate) - 1;
        BigDecimal rate = schemeInfo.getBigDecimal("s_interestrate");
        BigDecimal interestCostAmt = rate
                .multiply(new BigDecimal(termDays))
                .multiply(amount)
                .divide(new BigDecimal(360 * 100), amount.scale(), RoundingMode.HALF_UP);
        // The result goes into cost row 0 of the current card through setValue, so the e_costamt
        // handler re-sums the grid and refreshes the cost rate.
        this.getModel().setValue("e_costamt", interestCostAmt, 0, entryCurrentRowIndex);
    }

    /**
     * 分录 授信额度字段可编辑设置
     * 未选中的行清空授信额度和原因
     */
    private void registerCreditEnable(Integer rowIndex) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entrys = model.getEntryEntity("entrys");
        if (CollectionUtils.isEmpty(entrys)) {
            return;
        }
        Object schemeId = null;
        if (null == rowIndex) {
            // The first selected row's scheme id stands in for the index. rowIndex becomes -1 so
            // that no row matches by position.
            schemeId = entrys.stream().filter(v -> v.getBoolean("e_isselect"))
                    .map(v -> v.getDynamicObject("e_scheme").getPkValue())
                    .findFirst().orElse(null);
            rowIndex = -1;
        }
        String selectscheme = (String) this.getView().getFormShowParameter().getCustomParams().get("selectscheme");
        int len = entrys.size();
        for (int i = 0; i < len; i++) {
            DynamicObject scheme = entrys.get(i).getDynamicObject("e_scheme");
            // Calls getPkValue on every row's e_scheme, so each list row is expected to reference
            // a scheme.
            if (i != rowIndex && !Objects.equals(schemeId, scheme.getPkValue())) {
                // 其他行 只读,清空
                getView().setEnable(false, i, "e_creditlimit", "e_reson");
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "e_creditlimit", null, i);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "e_reson", null, i);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "e_isselect", "0", i);
            } else {
                // 债权人类型为其它时，授信额度不可编辑
                String creditorType = scheme.getString("creditortype");
                boolean isEnable = !CreditorTypeEnum.OTHER.getValue().equals(creditorType);
                String scene = (String) getView().getFormShowParameter().getCustomParams().get("SCENE");
                // 有选方案或场景参数时可编辑，否则只读
                if (EmptyUtil.isNoEmpty(selectscheme) || EmptyUtil.isNoEmpty(scene)) {
                    getView().setEnable(isEnable, i, "e_creditlimit");
                    getView().setEnable(true, i, "e_reson");
                } else {
                    getView().setEnable(false, i, "e_creditlimit");
                    getView().setEnable(false, i, "e_reson");
                }
                if (BizTypeEnum.isSL(scheme.getString("fintype"))) {
                    // 商票保贴授信额度不可编辑
                    getView().setEnable(false, i, "e_creditlimit");
                }
                // A header credit limit already chosen is carried into the active row. The header
                // business fields are then overwritten with the active scheme's values, and the
                // dirty flag is reset so this sync is not counted as an edit.
                DynamicObject creditLimit = (DynamicObject) model.getValue("creditlimit");
                if (!EmptyUtil.isEmpty(creditLimit)) {
                    model.setValue("e_creditlimit", creditLimit.getPkValue(), i);
                }
                //每次选择后重置业务信息
                Map<String, Object> valueMap = new HashMap<>(8);
                valueMap.put("finproduct", scheme.get("finproduct"));
                valueMap.put("creditortype", scheme.get("creditortype"));
                valueMap.put("creditor", scheme.get("creditor"));
                valueMap.put("textcreditor", scheme.get("textcreditor"));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, valueMap);
                model.setDataChanged(false);
            }
        }
    }

    /**
     * 更新结束日信息
     */
    private void calcEndDate() {
        // Derives the end date from start date and term through TermHelper.getDateByTerm. If
        // either value is empty, nothing changes.
        int currRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entry = this.getModel().getEntryRowEntity("s_entry", 0, currRowIndex);
        Date startDate = entry.getDate("s_startdate");
        String termStr = entry.getString("s_term");
        if(null==startDate || EmptyUtil.isEmpty(termStr)) {
            return;
        }
        Date endDate = TermHelper.getDateByTerm(termStr, startDate);
        setSchemeEntryValue("s_enddate", endDate);
    }

    /**
     * 更新期限信息
     */
    private void calcTerm() {
        // The reverse of calcEndDate: the term text is rebuilt from both dates through
        // DateUtils.getDiff_ymd and written without raising the s_term handler.
        int currRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entry = this.getModel().getEntryRowEntity("s_entry", 0, currRowIndex);
        Date startDate = entry.getDate("s_startdate");
        Date endDate = entry.getDate("s_enddate");
        if(null==startDate || null==endDate ) {
            return;
        }
        String cardTerm = DateUtils.getDiff_ymd(startDate, endDate);
        setSchemeEntryValue("s_term", cardTerm);
    }

    /**
     * 汇总成本金额为综合成本并重算综合成本率
     */
    private void calcCompCost() {
        // Sums e_costamt over the c_entry grid of the current card, stores the total as
        // s_compcost, and recomputes the rate from it.
        EntryGrid entryGrid = this.getControl("c_entry");
        setSchemeEntryValue("s_compcost", entryGrid.getSum("e_costamt"));
        calcCompcostRate();
    }

    /**
     * 计算期限信息
     */
    private void termDateChgEvt() {
        // The term is refreshed before the cost figures. The interest cost write then triggers the
        // e_costamt handler, which recalculates the cost rate once more on the updated sum.
        calcTerm();
        calcCompcostRate();
        calcInterestCostAmt();
    }

    /**
     * 切换展示视图
     */
    private void switchView() {
        // List-row rates are refreshed in both views. Card view rebuilds the cards from stored
        // schemes. List view re-copies scheme fields only when the bill is not in saved status.
        setEntryRate();
        String viewType = (String) getModel().getValue("viewtype");
        if (StringUtils.equals(viewType, "cardview")) {
            // 列表跳卡片需刷新数据
            refreshCardEntry();
        } else if (!StringUtils.equals((String) getModel().getValue("billstatus"), BillStatusEnum.SAVE.getValue())) {
            // 卡片跳列表需刷新数据
            refreshSchemeEntrys();
        }
    }

    /**
     * Rebuilds every card from the stored schemes referenced by the list rows. Empty references
     * are dropped before loading, and the loaded records replace the in-memory ones. Existing
     * cards are cleared first, so each rebuild starts from an empty card entry.
     */
    private void refreshCardEntry() {
        DynamicObject loanApplyBill = getModel().getDataEntity();
        DynamicObjectCollection schemeEntrys = loanApplyBill.getDynamicObjectCollection("entrys");
        if (CollectionUtils.isEmpty(schemeEntrys)) {
            return;
        }
        List<DynamicObject> schemes = schemeEntrys.stream().map(v -> v.getDynamicObject("e_scheme"))
                .collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(schemes)) {
            Object[] schemesIds = schemes.stream().filter(EmptyUtil::isNoEmpty).map(DataEntityBase::getPkValue).toArray();
            DynamicObject[] schemesFromDB = TmcDataServiceHelper.load(schemesIds, TmcDataServiceHelper.newDynamicObject("cfm_financingscheme").getDynamicObjectType());
            schemes.clear();
            schemes.addAll(Arrays.asList(schemesFromDB));
        }
        DynamicObjectCollection entrys = loanApplyBill.getDynamicObjectCollection("entry");
        entrys.clear();
        String selectScheme = getSelectScheme(loanApplyBill);
        // 卡片界面按照字段映射
        for (DynamicObject scheme : schemes) {
            DynamicObject bodyInfo = entrys.addNew();
            bodyInfo.set("c_number", scheme.getString("number"));
            bodyInfo.set("c_name", scheme.getString("name"));
            bodyInfo.set("c_currency", scheme.get("currency"));
            bodyInfo.set("c_compcostrate", scheme.getBigDecimal("compcostrate"));
            // A card is marked selected when its scheme number equals the first selected list
            // row's scheme number, and the selectcard label then names that scheme.
            boolean isSelect = Objects.equals(selectScheme, scheme.getString("number"));
            bodyInfo.set("selecttag", isSelect);
            if (isSelect) {
                Label selectCard = this.getControl("selectcard");
                selectCard.setText(CfmCommonResourceEnum.LoanApplyCardEdit_0.loadKDString(selectScheme));
            }

            // 融资申请方案分录
            DynamicObjectCollection sEntrys = bodyInfo.getDynamicObjectCollection("s_entry");
            DynamicObject newEntry = sEntrys.addNew();
            DataEntityPropertyCollection props = newEntry.getDataEntityType().getProperties();
            // Each card field starting with "s_" takes the scheme field of the name without that
            // prefix; for example, s_amount receives amount. Card and scheme field names therefore
            // have to stay aligned.
            for (IDataEntityProperty prop : props) {
                String propName = prop.getName();
                // 跟方案模板字段对齐
                if(propName.startsWith("s_")) {
                    String realPropName = propName.replace("s_", "");
                    newEntry.set(propName, scheme.get(realPropName));
                }
            }
            // currency需要手动更新
            this.getView().updateView("s_currency", 0, 0);

            // 成本
            DynamicObjectCollection cEntry = bodyInfo.getDynamicObjectCollection("c_entry");
            // Cost lines are copied field by field with rate, cost item, amount and text, one card
            // cost row per scheme cost row in the same order.
            DynamicObjectCollection costEntrys = scheme.getDynamicObjectCollection("entry");
            for (DynamicObject schemeEntry : costEntrys) {
                DynamicObject newSchemeEntry = cEntry.addNew();
                newSchemeEntry.set("e_interestrate", schemeEntry.get("e_interestrate"));
                newSchemeEntry.set("e_cost", schemeEntry.get("e_cost"));
                newSchemeEntry.set("e_costamt", schemeEntry.get("e_costamt"));
                newSchemeEntry.set("e_textcost", schemeEntry.get("e_textcost"));
            }
        }
        // After the rebuild, the first card is selected, so helpers that read the current card row
        // work on card 0.
        this.getView().updateView("entry");
        CardEntry control = this.getControl("entry");
        control.selectCard(0);
    }

    /**
     * 按分录的方案字段设值
     *
     */
    private void refreshSchemeEntrys() {
        // Copies each referenced scheme's fields into the list row's display columns; rows without
        // a scheme are skipped. finproduct and currency are dereferenced directly, while
        // settlescheme is written only when present.
        IDataModel model = this.getModel();
        DynamicObjectCollection entrys = model.getEntryEntity("entrys");
        int len = entrys.size();
        for (int i = 0; i < len; i++) {
            DynamicObject scheme = entrys.get(i).getDynamicObject("e_scheme");
            if(EmptyUtil.isEmpty(scheme)) {
                continue;
            }
            model.setValue("e_schemename", scheme.getString("name"), i);
            model.setValue("e_finproduct", scheme.getDynamicObject("finproduct").getPkValue(), i);
            model.setValue("e_textcreditor", scheme.getString("textcreditor"), i);
            model.setValue("e_term", scheme.getString("term"), i);
            model.setValue("e_startdate", scheme.getDate("startdate"), i);
            model.setValue("e_enddate", scheme.getDate("enddate"), i);
            model.setValue("e_interesttype", scheme.getString("interesttype"), i);
            model.setValue("e_compcost", scheme.getBigDecimal("compcost"), i);
            model.setValue("e_compcostrate", scheme.getBigDecimal("compcostrate"), i);
            model.setValue("e_guaranteeway", scheme.getString("guaranteeway"), i);
            model.setValue("e_amount", scheme.getBigDecimal("amount"), i);
            DynamicObject settleScheme = scheme.getDynamicObject("settlescheme");
            if(null != settleScheme) {
                model.setValue("e_settlescheme", settleScheme.getPkValue(), i);
            }
            model.setValue("e_repaymentway", scheme.getString("repaymentway"), i);
            model.setValue("e_loancurrency", scheme.getDynamicObject("currency").getPkValue(), i);
            model.setValue("e_iscycleloan", scheme.getBoolean("iscycleloan"), i);
            model.setValue("e_loantype", scheme.getString("fintype"), i);
        }
    }

    /**
     * 新增方案自动生成编码-如果有编码规则
     *
     * @param e 行事件对象
     */
    private void genAndSetSchemeNumber(AfterAddRowEventArgs e) {
        // Applies only when a code rule exists for schemes. The number is generated for the bill
        // company's id, and the new card is selected before writing, so handlers that read the
        // current card see the new one.
        if (!isExistSchemeCodeRule()) {
            return;
        }
        IDataModel model = this.getModel();
        String schemeNumber = CodeRuleHelper.generateNumber("cfm_financingscheme",
                TmcDataServiceHelper.newDynamicObject("cfm_financingscheme"),
                model.getDataEntity().getDynamicObject("company").getString("id"), "");
        int currRowIndex = e.getRowDataEntities()[0].getRowIndex();
        CardEntry cardEntry = this.getControl("entry");
        cardEntry.selectCard(currRowIndex);
        // The number is written both into the scheme row and the card header. The s_number write
        // also raises syncCardInfo, which copies it into c_number.
        model.setValue("s_number", schemeNumber, 0, currRowIndex);
        model.setValue("c_number", schemeNumber, currRowIndex);
    }

    /**
     * 设置卡片视图展示形式，无方案分录时隐藏成本信息
     */
    private void setCardEntryShowView() {
        // Acts only in scheme mode. With no cards left, the card entry is emptied and the cost
        // group is hidden.
        IDataModel model = this.getModel();
        boolean isNeedScheme = (boolean) model.getValue("isneedscheme");
        if (!isNeedScheme) {
            return;
        }
        DynamicObjectCollection entrys = model.getEntryEntity("entry");
        if (CollectionUtils.isEmpty(entrys)) {
            model.deleteEntryData("entry");
            TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[]{"costinfo"}, false);
        }
    }

    /**
     * 融资申请编辑界面打开，控制方案选择状态是否可编辑
     */
    private void initSchemeSelect() {
        // Runs only for a submitted bill in scheme mode. The selection checkbox is enabled when
        // the form was opened with selectscheme "true" or SCENE "AUDITFLOW". Credit limit and
        // reason are enabled only on rows already selected.
        IDataModel model = this.getModel();
        String billStatus = (String) model.getValue("billstatus");
        if (!StringUtils.equals(billStatus, BillStatusEnum.SUBMIT.getValue())) {
            return;
        }
        boolean isNeedScheme = (boolean) model.getValue("isneedscheme");
        if (!isNeedScheme) {
            return;
        }
        String selectScheme = (String) this.getView().getFormShowParameter().getCustomParams()
                .getOrDefault("selectscheme", "");
        String scene = (String) getView().getFormShowParameter().getCustomParams().get("SCENE");
        // 选方案进入或从审批流界面进入时，可选择方案
        boolean isSelectable = StringUtils.equals(selectScheme, "true") || StringUtils.equals(scene, "AUDITFLOW");
        DynamicObjectCollection entrys = model.getEntryEntity("entrys");
        int len = entrys.size();
        for (int i = 0; i < len; i++) {
            getView().setEnable(isSelectable, i, "e_isselect");
            // 已选中的行授信额度和原因可编辑
            getView().setEnable(entrys.get(i).getBoolean("e_isselect"), i,
                    "e_creditlimit", "e_reson");
        }
    }

    /**
     * 计算综合成本率
     * <p>
     * 综合成本率=综合成本*36000/(金额*天数)
     */
    private void calcCompcostRate() {
        // Computes the cost rate as cost × 36000 / (amount × days), with days as in
        // calcInterestCostAmt. Cost 9000.00, amount 1000000.00 and 90 days give 9000 × 36000 /
        // 90000000 = 3.60 at the amount's scale. A zero cost sets the rate to 0, while a zero
        // amount or missing dates leave it unchanged.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject cardEntry = this.getModel().getEntryRowEntity("entry", currentRowIndex);
        if (EmptyUtil.isEmpty(cardEntry)) {
            return;
        }
        DynamicObjectCollection s_entry = cardEntry.getDynamicObjectCollection("s_entry");
        if (s_entry.size() == 0) {
            return;
        }
        DynamicObject schemeInfo = s_entry.get(0);
        IDataModel model = this.getModel();
        BigDecimal compCost = schemeInfo.getBigDecimal("s_compcost");
        BigDecimal amount = schemeInfo.getBigDecimal("s_amount");
        Date startDate = schemeInfo.getDate("s_startdate");
        Date endDate = schemeInfo.getDate("s_enddate");

        if (BigDecimal.ZERO.compareTo(compCost) == 0) {
            model.setValue("s_compcostrate", BigDecimal.ZERO, 0, currentRowIndex);
            return;
        }

        if (BigDecimal.ZERO.compareTo(compCost.multiply(amount)) == 0
                || EmptyUtil.isEmpty(startDate) || EmptyUtil.isEmpty(endDate)) {
            return;
        }

        int termDays = DateUtils.getDiffDays(startDate, endDate) - 1;
        BigDecimal compCostRate = compCost.multiply(new BigDecimal(36000))
                .divide(amount.multiply(new BigDecimal(termDays)), amount.scale(), RoundingMode.HALF_UP);
        model.setValue("s_compcostrate", compCostRate, 0, currentRowIndex);
    }

    /**
     * Caches whether a scheme code rule exists as the text "true" or "false" in the page cache.
     * Only the first call asks CodeRuleServiceHelper, using the bill company's id; the cached
     * answer is then reused for the rest of the page.
     */
    private boolean isExistSchemeCodeRule() {
        // 编码规则是否存在缓存在页面缓存中
        String isExistSchemeCodeRule = this.getPageCache().get("isExistSchemeCodeRule");
        if (!EmptyUtil.isEmpty(isExistSchemeCodeRule) && !isExistSchemeCodeRule.trim().equals("")) {
            return Boolean.parseBoolean(isExistSchemeCodeRule);
        }
        String orgID = getModel().getDataEntity().getDynamicObject("company").getString("id");
        boolean isExist = CodeRuleServiceHelper.isExist("cfm_financingscheme",
                TmcDataServiceHelper.newDynamicObject("cfm_financingscheme"), orgID);
        this.getPageCache().put("isExistSchemeCodeRule", String.valueOf(isExist));
        return isExist;
    }

    /**
     * The scheme number is hand-editable only when no code rule generates it. Row 0's cost text,
     * rate and amount are locked because they are filled by the calculations above.
     */
    private void setEntryFeildEnable() {
        getView().setEnable(!isExistSchemeCodeRule(), 0, "s_number");
        getView().setEnable(false, 0, "e_textcost", "e_interestrate", "e_costamt");

    }

    /**
     * Checks a creditor type against the current card's financing type. An empty type is accepted.
     * Bank loan and BANKSLOAN accept BANK, FINORG and SETTLECENTER, and every other type accepts
     * INNERUNIT, CUSTOM and OTHER. initCreditorTypeComb offers only BANK for BANKSLOAN.
     */
    private boolean isRightCreditorType(String creditorType) {
        int currRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entry = this.getModel().getEntryRowEntity("s_entry", 0, currRowIndex);
        if (EmptyUtil.isEmpty(creditorType)) {
            return true;
        }
        String finType = entry.getString("s_fintype");
        // 当融资分类为银行贷款、银行保贴时，债权人类型为银行/金融机构/结算中心
        // 其他融资分类时，债权人类型为内部单位/自定义/其它
        List<String> rightCreditorType;
        if (StringUtils.equals(LoanTypeEnum.BANKLOAN.getValue(), finType) ||
                StringUtils.equals(LoanTypeEnum.BANKSLOAN.getValue(), finType)) {
            rightCreditorType = Arrays.asList(
                    CreditorTypeEnum.BANK.getValue(),
                    CreditorTypeEnum.FINORG.getValue(),
                    CreditorTypeEnum.SETTLECENTER.getValue()
            );
        } else {
            rightCreditorType = Arrays.asList(
                    CreditorTypeEnum.INNERUNIT.getValue(),
                    CreditorTypeEnum.CUSTOM.getValue(),
                    CreditorTypeEnum.OTHER.getValue()
            );
        }
        return rightCreditorType.contains(creditorType);
    }

    /**
     * Checks card scheme numbers before save or submit. Each must be filled and unique within the
     * bill, and none may exist on a stored scheme that belongs to another application. Three cards
     * numbered A, B and A give a set of 2 against 3 cards and fail; no cards pass.
     */
    private boolean validateSchemeNumber() {
        boolean isNeedScheme = (boolean) this.getModel().getValue("isneedscheme");
        if (!isNeedScheme) {
            return false;
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        if (CollectionUtils.isEmpty(entrys)) {
            return true;
        }
        Set<String> numbers = new HashSet<>(entrys.size());
        for (DynamicObject entry : entrys) {
            String number = entry.getDynamicObjectCollection("s_entry")
                    .get(0).getString("s_number");
            if (EmptyUtil.isEmpty(number)) {
                getView().showErrorNotification(
                        ResManager.loadKDString("请按要求填写“方案编码”。", "LoanApplySchemeEditPlugin_1", "tmc-cfm-formplugin", new Object[0]));
                return false;
            }
            numbers.add(number);
        }
        if (numbers.size() != entrys.size()) {
            getView().showErrorNotification(ResManager.loadKDString("方案编码重复，请先修改。", "LoanApplySchemeEditPlugin_10", "tmc-cfm-formplugin", new Object[0]));
            return false;
        }
        // Schemes linked to this bill are excluded, so re-saving its own schemes does not report
        // their numbers as taken. Any clashing numbers are listed in the message, joined by a
        // full-width comma.
        QFilter filter = new QFilter("number", "in", numbers);
        filter.and(new QFilter("loanapply", "!=", getModel().getDataEntity().getPkValue()));
        DynamicObject[] loanSchemes = TmcDataServiceHelper.load("cfm_financingscheme", "number", filter.toArray());
        if (EmptyUtil.isNoEmpty(loanSchemes)) {
            List<String> schemeNumbers = Arrays.stream(loanSchemes).map(v -> v.getString("number"))
                    .collect(Collectors.toList());
            String schemeNumberStr = String.join("，", schemeNumbers);
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("方案编码%s已存在，请先修改。", "LoanApplySchemeEditPlugin_11", "tmc-cfm-formplugin", new Object[0]),
                    schemeNumberStr
            ));
            return false;
        }

        return true;
    }

    /**
     * Fills rate settings from the chosen product, but only when the creditor is the settlement
     * center. Clearing the product clears the interest type, sign, float, reference rate and rate.
     * A floating product copies its sign, float points and reference rate id, while a fixed
     * product sets the card rate to its productprice.
     */
    private void autoWriteRateInfo(){
        int currRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject schemeEntry = this.getModel().getEntryRowEntity("s_entry", 0, currRowIndex);
        String creditorType = schemeEntry.getString("s_creditortype");
        if (!CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            // 债权人类型不是结算中心时，不做处理。
            return;
        }
        DynamicObject finProduct = schemeEntry.getDynamicObject("s_finproduct");
        if (finProduct == null) {
            // 产品为空，清空计息方式、参考利率等
            setSchemeEntryValue("s_interesttype", null);
            setSchemeEntryValue("s_ratesign", null);
            setSchemeEntryValue("s_ratefloatpoint", null);
            setSchemeEntryValue("s_referrate", null);
            // The rate is cleared through setValue so its handler runs, which mirrors the empty
            // rate into the cost grid and recomputes interest cost.
            setSchemeEntryChangeValue("s_interestrate", null);
            return;
        }
        // 根据产品id获取产品信息
        DynamicObject ldProduct = QueryServiceHelper.queryOne("ifm_ldproduct",
                "id,ratetype,basis,floatrate,productprice,referrate,ratesignbp,ratefloatpoints",
                new QFilter[]{new QFilter("id", "=", finProduct.getLong("id"))});
        if (ldProduct == null) {
            return;
        }
        // 浮动利率：带入产品的参考利率、浮点符号和基点
        // 固定利率：申请单利率 = 产品利率
        String rateType = ldProduct.getString("ratetype");
        boolean isFloatRate = InterestTypeEnum.FLOAT.getValue().equals(rateType);
        setSchemeEntryValue("s_interesttype", rateType);
        BigDecimal productRate = ldProduct.getBigDecimal("productprice");
        if (isFloatRate) {
            setSchemeEntryValue("s_ratesign", ldProduct.getString("ratesignbp"));
            setSchemeEntryValue("s_ratefloatpoint", ldProduct.get("ratefloatpoints"));
            setSchemeEntryValue("s_referrate", ldProduct.getLong("referrate"));
        } else {
            setSchemeEntryChangeValue("s_interestrate", productRate);
        }
    }

    /**
     * Replaces the reference-rate F7 filters with a filter on the current card's currency. Without
     * a currency, the list is filtered on currency id 0 instead.
     */
    private void initReferRateFilter(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        int parentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("s_currency", 0, parentRowIndex);
        List<QFilter> qFilters = new ArrayList<>(4);
        if (null != currency) {
            qFilters.add(new QFilter("currency", "in", currency.getPkValue()));
        } else {
            qFilters.add(new QFilter("currency", "=", 0));
        }
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * The row-level credit limit F7 itself is always cancelled; typing a number (setItemByNumber)
     * ends there. Otherwise, the current list row's scheme data is copied into the header between
     * beginInit and endInit, and the header creditlimit F7 is opened. Its pick then flows back
     * into the row through the creditlimit handler.
     */
    private void initCreditLimitFilter(BeforeF7SelectEvent evt) {
        evt.setCancel(true);

        if (StringUtils.equals("setItemByNumber", evt.getSourceMethod())) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject entry = model.getEntryRowEntity("entrys", model.getEntryCurrentRowIndex("entrys"));
        DynamicObject scheme = entry.getDynamicObject("e_scheme");
        if (scheme == null) {
            return;
        }
        model.beginInit();
        model.setValue("finproduct", scheme.get("finproduct"));
        model.setValue("creditortype", scheme.get("creditortype"));
        model.setValue("creditor", scheme.get("creditor"));
        model.setValue("textcreditor", scheme.get("textcreditor"));
        model.setValue("startdate", scheme.get("startdate"));
        model.setValue("enddate", scheme.get("enddate"));
        model.setValue("loantype", scheme.get("fintype"));
        model.endInit();
        BasedataEdit creditLimitEdit = this.getControl("creditlimit");
        creditLimitEdit.click();
    }

    private Object getCardEntryValue(String propName) {
        // Reads a card field from s_entry row 0 of the current card.
        Integer parentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        return this.getModel().getValue(propName, 0, parentRowIndex);
    }

    private void setCardEntryValue(String propName, Object value) {
        Integer parentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, value, 0, parentRowIndex);
    }

    /**
     * Copies a scheme-row field into the card header field with the same suffix, for example
     * s_name into c_name on the same card, so the card titles follow edits.
     */
    public void syncCardInfo(String propName) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject cardEntry = this.getModel().getEntryRowEntity("entry", rowIndex);
        if (EmptyUtil.isEmpty(cardEntry)) {
            return;
        }
        DynamicObjectCollection s_entry = cardEntry.getDynamicObjectCollection("s_entry");
        if (s_entry.size() == 0) {
            return;
        }
        DynamicObject schemeInfo = s_entry.get(0);
        Object value = schemeInfo.get(propName);
        this.getModel().setValue(propName.replace("s_", "c_"), value, rowIndex);
    }

    /**
     * Acts only in scheme mode. It narrows the creditor-type combo to the values allowed for the
     * current card's financing type: BANK, FINORG and SETTLECENTER for a bank loan, only BANK for
     * BANKSLOAN, and INNERUNIT, CUSTOM and OTHER otherwise.
     */
    private void initCreditorTypeComb() {
        boolean isNeedScheme = (boolean) getModel().getValue("isneedscheme");
        if (isNeedScheme) {
            String loanType = (String) getCardEntryValue("s_fintype");
            List<String> comboItemValues;
            if (StringUtils.equals(LoanTypeEnum.BANKLOAN.getValue(), loanType)) {
                comboItemValues = Arrays.asList(
                        CreditorTypeEnum.BANK.getValue(),
                        CreditorTypeEnum.FINORG.getValue(),
                        CreditorTypeEnum.SETTLECENTER.getValue()
                );
            } else if (StringUtils.equals(LoanTypeEnum.BANKSLOAN.getValue(), loanType)) {
                comboItemValues = Collections.singletonList(CreditorTypeEnum.BANK.getValue());
            } else {
                comboItemValues = Arrays.asList(
                        CreditorTypeEnum.INNERUNIT.getValue(),
                        CreditorTypeEnum.CUSTOM.getValue(),
                        CreditorTypeEnum.OTHER.getValue()
                );
            }
            List<ComboItem> comboItems = getEntryComboItems(comboItemValues);
            if (EmptyUtil.isNoEmpty(comboItems)) {
                ((ComboEdit) getView().getControl("s_creditortype")).setComboItems(comboItems);
            }
        }

    }

    /**
     * 按给定值筛选债权人类型的下拉项
     *
     * @param comboItemValues 需要设置的dbValue
     * @return 需要设置的字段对应的ComboItems
     */
    private List<ComboItem> getEntryComboItems(List<String> comboItemValues) {
        // Labels are taken from the header creditortype combo's metadata and kept in its order.
        // Null is returned when that property is absent, and the caller then leaves the combo
        // unchanged.
        DataEntityPropertyCollection properties = getModel().getDataEntity().getDynamicObjectType().getProperties();
        Optional<IDataEntityProperty> optional = properties.stream()
                .filter(v -> v.getName().equals("creditortype")).findFirst();
        if (!optional.isPresent()) {
            return null;
        }
        ComboProp comboProp = (ComboProp) optional.get();
        List<ValueMapItem> valueMapItems = comboProp.getComboItems();
        List<ComboItem> comboItems = new ArrayList<>(8);
        for (ValueMapItem valueMapItem : valueMapItems) {
            String value = valueMapItem.getValue();
            if (comboItemValues.contains(value)) {
                comboItems.add(new ComboItem(valueMapItem.getName(), value));
            }
        }
        return comboItems;
    }

    /**
     * Returns the scheme number of the first selected list row that references a scheme, or null
     * when none is selected.
     */
    private String getSelectScheme(DynamicObject loanBill) {
        DynamicObjectCollection entry = loanBill.getDynamicObjectCollection("entrys");
        if (EmptyUtil.isEmpty(entry)) {
            return null;
        }
        return entry.stream().filter(v -> v.getBoolean("e_isselect"))
                .map(r -> r.getDynamicObject("e_scheme"))
                .filter(EmptyUtil::isNoEmpty)
                .map(v -> v.getString("number"))
                .findFirst().orElse(null);
    }

    /**
     * 首次重定价日为空时，带入预计开始日
     */
    private void setFirstRateAdjustDate(Date startDate) {
        // Fills the first repricing date from the start date only while it is empty; a repricing
        // date already set is not moved by later start-date changes.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entry = this.getModel().getEntryRowEntity("s_entry", 0, currentRowIndex);
        Date rateAdjustDate = entry.getDate("s_rateadjustdate");
        if (rateAdjustDate == null) {
            setSchemeEntryValue("s_rateadjustdate", startDate);
        }
    }


}

/*
 * Drives the navigation dialog that scopes a batch interest bill before it is created. The user
 * narrows loan bills by settlement center, companies, currencies, contracts or explicit loan
 * bills. Picked ids are kept in the page cache as JSON lists under "contractbill" and "loanbill",
 * and the list filters and the interest run read them from there. On the "next" operation the code
 * computes interest for the chosen or matching loan bills, validates the result and caches it. It
 * then returns a filter map to the parent and closes. The parent form id in the "formid" custom
 * parameter selects the BatchIntViewInfoEnum that drives form ids, loan type and data source.
 * Subclasses supply the pre-interest mode, start dates, an extra filter and the error texts.
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.BillMainOrgHelper;
import kd.tmc.fbp.common.helper.BillStatusHelper;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Base dialog plugin for a batch interest wizard step. Subclasses decide whether it runs in
 * pre-interest mode, how each loan bill's interest start date is found, which extra loan bill
 * conditions apply and which error texts are shown.
 */
public abstract class AbstractNavAddNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(AbstractNavAddNewPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin on the settlement center and company pickers lets beforeF7Select
        // restrict their lists. The click listeners make the contract, contract number and loan
        // bill text boxes open custom list forms instead of accepting typed input.
        BasedataEdit settleCenter = getControl("settlecenter");
        settleCenter.addBeforeF7SelectListener(this);

        BasedataEdit company = getControl("company");
        company.addBeforeF7SelectListener(this);

        addClickListeners("contractbill", "contractnum", "loanbill", "next");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
        // initFilterView runs first to set visibility, captions and preset values.
        // initLoanBillInfo then writes currency, company and contract fields from passed loan
        // bills, so where both set a field, the loan bill values win.
        super.afterBindData(e);
        // 初始化视图
        this.initFilterView();
        // 初始化提款信息
        this.initLoanBillInfo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // A change to any scope field blanks the picked contract and loan bill texts so that a
        // selection made under the old scope is neither shown nor used. A change to a contract
        // field only drops the loan bill choice.
        switch (propName) {
            case "settlecenter":
            case "settlecenterloan":
            case "company":
            case "currency":
                this.clearFilterValue();
                break;
            case "contractbill":
            case "contractnum":
                this.contractChgEvt(propName);
                break;
            default:
                break;

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only text box clicks open pickers. For parents whose form id starts with "ifm", a
        // settlement center must be entered first, because verifyInput stops the click otherwise.
        if (evt.getSource() instanceof TextEdit) {
            if (!this.verifyInput()) {
                return;
            }
            TextEdit text = (TextEdit) evt.getSource();
            // Both contract fields open the same contract list. The field key becomes the callback
            // action id, so closedCallBack knows which text to fill.
            if (Arrays.asList("contractbill", "contractnum").contains(text.getKey())) {
                showContractBillF7(text.getKey());
            } else if ("loanbill".equals(text.getKey())) {
                showLoanBillF7();
            }
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // An empty selection, such as a closed list with nothing picked, leaves the fields and the
        // cache unchanged.
        ListSelectedRowCollection selectedRow = (ListSelectedRowCollection) evt.getReturnData();
        if (EmptyUtil.isEmpty(selectedRow)) {
            return;
        }
        String actionId = evt.getActionId();
        List<Object> billIds = selectedRow.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());

        // For contracts and loan bills, the text shows the bill numbers joined by ";" and the ids
        // are cached under the same key. For example, rows numbered A and B give "A;B" and a JSON
        // list of their two primary keys. Setting "contractbill" fires contractChgEvt, which
        // clears the loan bill text.
        if (Arrays.asList("contractbill", "loanbill").contains(actionId)) {
            List<String> billnos = selectedRow.stream().map(row -> row.getBillNo()).collect(Collectors.toList());
            String value = billnos.stream().collect(Collectors.joining(";"));
            getModel().setValue(actionId, value);
            getPageCache().put(actionId, SerializationUtils.toJsonString(billIds));
        } else if (StringUtils.equals("contractnum", actionId)) {
            getPageCache().put("contractbill", SerializationUtils.toJsonString(billIds));
            DynamicObject[] loancontractbills = TmcDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("ifm_loancontractbill"));
            List<String> contractnos = Arrays.stream(loancontractbills).map(v -> v.getString("contractno"))
                    .filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            String value = String.join(",", contractnos);
            getModel().setValue(actionId, value);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        // Only the settlement center and company pickers get an extra list filter; other base data
        // fields open unfiltered.
        switch (property) {
            case "settlecenter":
                this.initSettleCenterFilter(evt);
                break;
            case "company":
                this.initCompanyFilter(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // On "next" the interest is computed and validated before the operation runs. The result
        // is cached as JSON only when validation did not cancel, and getNavFilterMap later hands
        // that cache entry to the parent.
        if (operateKey.equals("next")) {
            Map<Object, IntBillExtInfo> calcInterests = this.calcInterest();
            this.validateIntInfo(args, calcInterests);
            if (!args.isCancel()) {// 缓存利息计算结果
                getPageCache().put("calcIntResult", JSON.toJSONString(calcInterests));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evtArgs) {
        // The map is returned and the dialog closed only after "next" succeeds, so a cancelled
        // validation keeps the dialog open for correction.
        if (StringUtils.equals("next", evtArgs.getOperateKey()) && evtArgs.getOperationResult().isSuccess()) {
            getView().returnDataToParent(this.getNavFilterMap());
            getView().close();
        }
    }

    protected String getParentFormId() {
        Map<String, Object> param = getView().getFormShowParameter().getCustomParams();
        // Returns "" when the caller passed no "formid". That empty id then goes to
        // getInfoEnumByFormId and fails the "ifm" prefix test in verifyInput.
        return EmptyUtil.isNoEmpty(param.get("formid")) ? param.get("formid").toString() : "";
    }

    /**
     * Used by calcInterest when no loan bill was picked explicitly. It applies the full loan bill
     * filter plus the cached contract ids, then loads only the fields listed for ifm_loanbill
     * records.
     */
    private DynamicObject[] getIntCallLoans() {
        QFilter filter = this.getLoanBillFilter(getBatchIntViewInfo().getLoanBillFormId());
        if (getPageCache().getAll().containsKey("contractbill")) {
            String idJson = getPageCache().get("contractbill");
            filter.and(new QFilter("loancontractbill.id", "in", SerializationUtils.fromJsonString(idJson, List.class)));
        }
        return TmcDataServiceHelper.load("ifm_loanbill",
                "id,org,billno,currency,endinstdate,endpreinstdate,startintdate,lastrepaydate,repaymentway,loancontractbill",
                filter.toArray());
    }

    private boolean verifyInput() {
        String parentFormId = this.getParentFormId();
        // The settlement center check applies only to parents whose form id starts with "ifm";
        // every other parent passes without it.
        if (!EmptyUtil.isEmpty(parentFormId) && parentFormId.startsWith("ifm")) {
            DynamicObject settleCenter = (DynamicObject) this.getModel().getValue("settlecenter");
            if (EmptyUtil.isEmpty(settleCenter)) {
                getView().showTipNotification(ResManager.loadKDString("请先录入结算中心。", "AbstractNavAddNewPlugin_0",
                        "tmc-cfm-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * 借款合同F7
     */
    @SuppressWarnings("rawtypes")
    private void showContractBillF7(String fieldName) {
        // The list is built for ifm_loancontractbill, then setBillFormId switches it to the
        // contract form of the current view info. The left part of the contract view info pair is
        // sent as the "biztype" custom parameter.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("ifm_loancontractbill", true, 0, true);
        BatchIntViewInfoEnum batchIntViewInfo = this.getBatchIntViewInfo();
        String contractFormId = batchIntViewInfo.getContractFormId();
        parameter.setBillFormId(contractFormId);
        parameter.setCustomParam("biztype", BatchIntBillHelper.getContractViewInfo(batchIntViewInfo).getLeft());

        String entityNumber = CfmBillCommonHelper.getEntityNameByFormId(contractFormId);
        // The entity number is used only to find the main organization property for the
        // authorization filter. If its metadata cannot be loaded, the error is logged and
        // cfm_loancontractbill is used instead.
        try {
            EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            logger.error("错误的合同实体编码: " + entityNumber, e);
            entityNumber = "cfm_loancontractbill";
        }
        parameter.getListFilterParameter().getQFilters().add(this.getContractBillFilter(entityNumber));
        parameter.setCloseCallBack(new CloseCallBack(this, fieldName));
        this.getView().showForm(parameter);
    }

    /**
     * 合同过滤条件
     */
    @SuppressWarnings("unchecked")
    private QFilter getContractBillFilter(String entityNumber) {
        // 执行中的合同
        QFilter filter = new QFilter("contractstatus", "=", LoanContractStatusEnum.EXECUTING.getValue());
        String loanType = this.getBatchIntViewInfo().getLoanType();
        // Only for loan type "loan", the settlecenterloan checkbox picks the creditor side.
        // Checked keeps contracts whose creditortype equals "settlecenter"; unchecked keeps all
        // others.
        if (StringUtils.equals(loanType, "loan")) {
            boolean settlecenterLoan = (Boolean) this.getModel().getValue("settlecenterloan");
            filter.and(new QFilter("creditortype", settlecenterLoan ? "=" : "!=", "settlecenter"));
        }
        // 过滤当前结算中心的合同
        DynamicObject settleCenter = (DynamicObject) this.getModel().getValue("settlecenter");
        if (EmptyUtil.isNoEmpty(settleCenter)) {
            filter.and(new QFilter("settlecenter.id", "=", settleCenter.getLong("id")));
        }
        // 过滤币别
        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            // Each row of a multi-select base data value holds the chosen record in "fbasedataid",
            // so the ids are read from there. Building a set removes duplicates.
            Set<Long> ids = currency.stream().map(c -> c.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            filter.and(new QFilter("currency.id", "in", ids));
        }
        // 过滤公司
        DynamicObjectCollection companys = (DynamicObjectCollection) this.getModel().getValue("company");
        if (EmptyUtil.isNoEmpty(companys)) {
            Set<Long> ids = companys.stream().map(c -> c.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            // Companies are matched on creditorg for loan type "ec" and on org otherwise, as
            // getMainOrgFeild decides.
            filter.and(new QFilter(getMainOrgFeild(), "in", ids));
        }
        // 按授权组织过滤
        this.addAuthorizedOrgQfiler(filter, entityNumber);
        logger.info("getContractBillFilter():{}", filter.toString());
        return filter;
    }

    /**
     * 提款单F7
     */
    @SuppressWarnings("rawtypes")
    private void showLoanBillF7() {
        BatchIntViewInfoEnum batchIntViewInfo = this.getBatchIntViewInfo();
        String loanBillFormId = batchIntViewInfo.getLoanBillFormId();
        // Mirrors the contract picker, but the list form is the loan bill form id of the view info
        // and the fallback entity is cfm_loanbill. The callback action is always "loanbill".
        ListShowParameter parameter = ShowFormHelper.createShowListForm(loanBillFormId, true, 0, true);
        String entityNumber = CfmBillCommonHelper.getEntityNameByFormId(loanBillFormId);
        try {
            EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            logger.error("错误的提款实体编码: " + entityNumber, e);
            entityNumber = "cfm_loanbill";
        }
        parameter.getListFilterParameter().getQFilters().add(this.getLoanBillFilter(entityNumber));
        parameter.setCloseCallBack(new CloseCallBack(this, "loanbill"));

        parameter.setCustomParam("biztype", BatchIntBillHelper.getLoanBillViewInfo(batchIntViewInfo).getLeft());
        getView().showForm(parameter);
    }

    /**
     * 提款单过滤条件
     */
    @SuppressWarnings("unchecked")
    public QFilter getLoanBillFilter(String entityNumber) {
        // 已审核且已确认, 利息类型为浮动，固定则必须录入固定利率
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        filter.and(new QFilter("interesttype", "=", "float")
                .or(new QFilter("interesttype", "!=", "float")
                        .and(new QFilter("loanrate", ">", 0))));

        // 无产品厂商，或关联iscallint=true的产品厂商
        filter.and(new QFilter("productfactory", "=", 0)
                .or(new QFilter("productfactory", ">", 0)
                        .and(new QFilter("productfactory.iscallint", "=", true))));
        // 排除指定还款方式的提款
        filter.and(new QFilter("repaymentway", "not in", Arrays.asList("debj", "debx", "dbdx")));
        // 非ifm来源按债权人类型过滤
        BatchIntViewInfoEnum batchIntViewInfo = this.getBatchIntViewInfo();
        // Data sources other than "ifm" get a creditor type condition. For "ifm" no creditor
        // condition is added here.
        if (!StringUtils.equals(BatchIntBillHelper.getDatasource(batchIntViewInfo), "ifm")) {
            if (StringUtils.equals(batchIntViewInfo.getLoanType(), "loan")) {
                boolean settlecenterLoan = (Boolean) this.getModel().getValue("settlecenterloan");
                filter.and(new QFilter("creditortype", settlecenterLoan ? "=" : "!=", "settlecenter"));
            } else {// 非贷款只查询债权人不是结算中心的提款
                filter.and(new QFilter("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue()));
            }
        }

        // 如果选择了合同
        if (getPageCache().getAll().containsKey("contractbill")) {
            String contractBillCache = getPageCache().get("contractbill");
            List<?> contractBillIds = SerializationUtils.fromJsonString(contractBillCache, List.class);
            filter = filter.and(new QFilter("loancontractbill.id", "in", contractBillIds));
        } else {// 未选合同时按结算中心、公司、币别过滤
            DynamicObject settleCenter = (DynamicObject) this.getModel().getValue("settlecenter");
            if (EmptyUtil.isNoEmpty(settleCenter)) {
                filter = filter.and("settlecenter.id", "=", settleCenter.getLong("id"));
            }
            DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue("company");
            // Company ids come from the primary key of each selected row. An empty selection adds
            // no company condition.
            List<Object> companyIds = company.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(companyIds)) {
                filter.and(new QFilter(this.getMainOrgFeild(), "in", companyIds));
            }
            DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("currency");
            if (EmptyUtil.isNoEmpty(currency)) {
                Set<Long> ids = currency.stream().map(c -> c.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                filter.and(new QFilter("currency.id", "in", ids));
            }
        }
        // 定制过滤
        this.addExclusiveFilter(filter);
        this.addAuthorizedOrgQfiler(filter, entityNumber);
        logger.info("getLoanBillFilter():{}", filter.toString());
        return filter;
    }

    /**
     * 返回父页面的过滤条件
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getNavFilterMap() {
        // Builds the payload for the parent form. The settlement center is serialized as a
        // bd_finorginfo array. Company and currency are passed as collections only when not empty.
        // The end date is sent as a yyyy-MM-dd string, and the cached interest JSON is sent as
        // stored.
        Map<String, Object> valMap = new HashMap<>(16);
        DynamicObject settlecenter = (DynamicObject) this.getModel().getValue("settlecenter");
        if (EmptyUtil.isNoEmpty(settlecenter)) {
            valMap.put("settlecenter",
                    DynamicObjectSerializeUtil.serialize(new DynamicObject[] {settlecenter},
                            EntityMetadataCache.getDataEntityType("bd_finorginfo")));
        }
        DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue("company");
        if (EmptyUtil.isNoEmpty(company)) {
            valMap.put("company", company);
        }
        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            valMap.put("currency", currency);
        }
        Date endDate = (Date) this.getModel().getValue("endintdate");
        valMap.put("endintdate", DateUtils.formatString(endDate, "yyyy-MM-dd"));

        valMap.put("calcIntResult", getPageCache().get("calcIntResult"));
        valMap.put("operatetype", this.getBatchIntViewInfo().getOperateType());
        valMap.put("formid", this.getParentFormId());
        // String.valueOf turns the checkbox value into text such as "true" or "false"; payplan at
        // the end is converted the same way.
        valMap.put("calcOverInt", String.valueOf(this.getModel().getValue("calcoverint")));
        // Explicit loan bill ids are passed only when some were picked or preset. Otherwise the
        // parent gets no "loanbill" key.
        if (EmptyUtil.isNoEmpty(getPageCache().get("loanbill"))) {
            List<Object> loanBillIds = SerializationUtils.fromJsonString(getPageCache().get("loanbill"), List.class);
            valMap.put("loanbill", loanBillIds);
        }
        if (!this.isPreInt()) {
            valMap.put("payplan", String.valueOf(getModel().getValue("payplan")));
        }
        return valMap;
    }

    /**
     * 结算中心过滤
     */
    private void initSettleCenterFilter(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        String appid = this.getView().getFormShowParameter().getAppId();
        // Requires an "entity" custom parameter, whose toString would fail if it were absent. The
        // list is limited to the ids SettleCenterHelper returns for this app, that entity and the
        // fixed permission item.
        String entity = this.getView().getFormShowParameter().getCustomParams().get("entity").toString();
        Set<Long> bankIds = SettleCenterHelper.hasPermissionSettleCenter(appid, entity, "47156aff000000ac");
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", bankIds));
    }

    /**
     * 公司过滤
     */
    private void initCompanyFilter(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        String appid = this.getView().getFormShowParameter().getAppId();
        BatchIntViewInfoEnum batchIntViewInfo = this.getBatchIntViewInfo();
        long currUserId = RequestContext.get().getCurrUserId();
        // Authorized organization ids come from the current user, the app, and the view info's
        // entity and permission ids. A null result adds no restriction, so all companies are
        // listed.
        List<Long> authOrgIds = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(currUserId, appid,
                batchIntViewInfo.getEntityId(), batchIntViewInfo.getPermissionId());
        if (authOrgIds != null) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", authOrgIds));
        }
    }

    /**
     * Returns interest results keyed by loan bill primary key; an empty map means nothing to bill.
     * Explicitly picked loan bill ids take priority, and otherwise every bill matching the current
     * filter is used.
     */
    private Map<Object, IntBillExtInfo> calcInterest() {
        Map<Object, IntBillExtInfo> loanInt = new HashMap<>(16);

        List<Object> loanBillIds;
        if (getPageCache().getAll().containsKey("loanbill")) {
            loanBillIds = SerializationUtils.fromJsonString(getPageCache().get("loanbill"), List.class);
        } else {
            DynamicObject[] intCallLoans = this.getIntCallLoans();
            loanBillIds = Arrays.stream(intCallLoans).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(loanBillIds)) {
            return loanInt;
        }
        Date endIntDate = (Date) this.getModel().getValue("endintdate");
        boolean isPreInt = this.isPreInt();
        boolean isCalcOverInt = (Boolean) this.getModel().getValue("calcoverint");
        // 载入提款单
        DynamicObject[] loanBills;
        // The parent form "ifm_intbill_batch_loan" loads loan bills as ifm_loanbill; every other
        // parent loads them as cfm_loanbill.
        if ("ifm_intbill_batch_loan".equals(this.getParentFormId())) {
            loanBills = TmcDataServiceHelper.load(loanBillIds.toArray(), EntityMetadataCache.getDataEntityType("ifm_loanbill"));
        } else {
            loanBills = TmcDataServiceHelper.load(loanBillIds.toArray(), EntityMetadataCache.getDataEntityType("cfm_loanbill"));
        }
        for (DynamicObject loanBill : loanBills) {

            Date beginDate = this.getStartDate(loanBill);

            // InterestCalcHelper may move the requested end date per bill, so each bill is
            // compared against its own end date.
            Date newEndIntDate = InterestCalcHelper.getEndIntDate(loanBill, endIntDate);

            // Interest is computed when the subclass gives no start date or the end is strictly
            // after the start. For example, a start and end on the same day skip the bill, and an
            // end one day later runs it.
            if (EmptyUtil.isEmpty(beginDate) || newEndIntDate.compareTo(beginDate) > 0) {
                InterestCalcRequest request = InterestCalcRequest.build(loanBill, beginDate, newEndIntDate, isPreInt).setCalcOverInt(isCalcOverInt);
                IntBillExtInfo callInt = InterestCalcHelper.callInt(request);
                // Only results with a non-empty amount are kept. A bill without a result is left
                // out of the map and so also out of the on-way and end date checks.
                if (EmptyUtil.isNoEmpty(callInt) && EmptyUtil.isNoEmpty(callInt.getAmount())) {
                    loanInt.put(loanBill.getPkValue(), callInt);
                }
            }
        }

        return loanInt;
    }

    /**
     * The caller may pass loan bills as serialized ifm_loanbill JSON. They are reloaded from
     * cfm_loanbill by id to get the contract, organization and currency fields, and the ids are
     * cached so calcInterest uses exactly these bills.
     */
    private void initLoanBillInfo() {
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        if (customParam.containsKey("loanbill")) {
            String dJson = (String) customParam.get("loanbill");
            Object[] loanBills = DynamicObjectSerializeUtil.deserialize(dJson, EntityMetadataCache.getDataEntityType("ifm_loanbill"));
            // 按ID重新加载提款单以获取所需字段
            List<Object> billIds = Arrays.stream(loanBills).map(v -> (DynamicObject) v).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            DynamicObject[] loanBillArr = TmcDataServiceHelper.load("cfm_loanbill",
                    "contractno,org,creditorg,billno,currency,loancontractbill", new QFilter("id", "in", billIds).toArray());
            List<DynamicObject> loanBillList = Arrays.asList(loanBillArr);

            // 提款单号
            List<String> billnos = Arrays.stream(loanBills).map(v -> ((DynamicObject) v).getString("billno")).collect(Collectors.toList());
            String billno = String.join(";", billnos);
            // 币别
            List<DynamicObject> currencys = loanBillList.stream().map(row -> row.getDynamicObject("currency")).collect(Collectors.toList());
            // generateMultiPropValue turns the loan bills' currencies into the multi-select
            // collection the currency field stores; companies are filled the same way when any
            // bill has an organization.
            DynamicObjectCollection currencyColls = TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "currency", currencys.toArray(new DynamicObject[] {}));
            this.getModel().setValue("currency", currencyColls);
            this.getView().updateView("currency");
            // 公司
            List<DynamicObject> orgs = loanBillList.stream().map(row -> row.getDynamicObject(getMainOrgFeild())).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(orgs)) {
                DynamicObjectCollection companyColls = TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "company", orgs.toArray(new DynamicObject[] {}));
                this.getModel().setValue("company", companyColls);
                this.getView().updateView("company");
            }
            // 合同号
            List<String> contractnos = loanBillList.stream().map(v -> v.getString("contractno")).collect(Collectors.toList());
            this.getModel().setValue("contractnum", String.join(",", contractnos));
            this.getView().updateView("contractnum");
            // Contract bill text is the "number" of each linked loancontractbill, with bills that
            // have no contract skipped. Contract numbers above keep empty entries.
            List<String> loancontractbills = loanBillList.stream().map(row -> row.getDynamicObject("loancontractbill")).filter(EmptyUtil::isNoEmpty).map(v -> v.getString("number")).collect(Collectors.toList());
            this.getModel().setValue("contractbill", String.join(",", loancontractbills));
            this.getView().updateView("contractbill");
            this.getModel().setValue("loanbill", billno);
            this.getView().updateView("loanbill");
            // 提款缓存
            getPageCache().put("loanbill", SerializationUtils.toJsonString(billIds));
        }
        // When opened from a loan bill, all scope fields are locked so the preset selection cannot
        // be changed.
        if (customParam.containsKey("fromLoanBill")) {
            this.getView().setEnable(false, "payplan", "settlecenter", "company", "currency", "contractbill", "contractnum",
                    "loanbill", "settlecenterloan", "payintdaterange");
        }
    }

    /**
     * 初始化查询条件
     */
    public void initFilterView() {
        // Sets the settlement center from the custom parameters. It shows or hides fields and sets
        // mandatory inputs for the data source, applies captions from the view info, and applies
        // and locks any values in "initParams".
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // 结算中心
        Object settleCenter = customParam.get("settlecenter");
        if (EmptyUtil.isNoEmpty(settleCenter)) {
            this.getModel().setValue("settlecenter", settleCenter);
            this.getView().updateView("settlecenter");
        }

        BatchIntViewInfoEnum batchIntViewInfo = this.getBatchIntViewInfo();
        String dataSource = BatchIntBillHelper.getDatasource(batchIntViewInfo);

        // For "ifm", the contract fields and settlement center are shown and the settlement center
        // becomes mandatory while the loan bill is optional. For "cim", only the loan bill is made
        // optional. All other sources hide contract number and settlement center and require a
        // loan bill.
        if (StringUtils.equals(dataSource, "ifm")) {
            this.getView().setVisible(Boolean.TRUE, "contractbill", "contractnum", "settlecenter");
            this.getView().setVisible(Boolean.FALSE, "settlecenterloan");
            // 结算中心必录，借款单非必录
            TmcViewInputHelper.registerMustInput(this.getView(), true, "settlecenter");
            TmcViewInputHelper.registerMustInput(this.getView(), false, "loanbill");
        } else if (StringUtils.equals(dataSource, "cim")) {
            TmcViewInputHelper.registerMustInput(this.getView(), false, "loanbill");
        } else {
            // 贷款类型才显示结算中心贷款
            this.getView().setVisible(StringUtils.equals(batchIntViewInfo.getLoanType(), "loan"), "settlecenterloan");
            this.getView().setVisible(Boolean.FALSE, "contractnum", "settlecenter");
            // 借款单必录
            TmcViewInputHelper.registerMustInput(this.getView(), true, "loanbill");
        }
        TextEdit loanBillEdit = getControl("loanbill");
        // Captions come from the right part of the view info pairs; the left part is the biztype
        // that the pickers send.
        loanBillEdit.setCaption(new LocaleString(BatchIntBillHelper.getLoanBillViewInfo(batchIntViewInfo).getRight()));

        TextEdit contractEdit = getControl("contractbill");
        contractEdit.setCaption(new LocaleString(BatchIntBillHelper.getContractViewInfo(batchIntViewInfo).getRight()));

        Object initParams = customParam.get("initParams");
        if (EmptyUtil.isNoEmpty(initParams)) {
            @SuppressWarnings("unchecked") Map<String, Object> params = (Map<String, Object>) initParams;
            if (params.containsKey("settlecenterloan")) {
                this.getModel().setValue("settlecenterloan", params.get("settlecenterloan"));
                this.getView().setEnable(false, "settlecenterloan");
                this.getView().updateView("settlecenterloan");
            }
            // The pay plan preset is ignored in pre-interest mode. Otherwise it locks the checkbox
            // and swaps the date inputs: true shows payintdaterange and hides endintdate, false
            // does the reverse.
            if (params.containsKey("payplan") && !isPreInt()) {
                boolean isPayIntByPlan = (Boolean) params.get("payplan");
                this.getModel().setValue("payplan", isPayIntByPlan);
                this.getView().setEnable(false, "payplan");
                this.getView().setVisible(isPayIntByPlan, "payintdaterange");
                this.getView().setVisible(!isPayIntByPlan, "endintdate");
                this.getView().updateView("payplan");
            }
            if (params.containsKey("settlecenter")) {
                this.getModel().setValue("settlecenter", params.get("settlecenter"));
                this.getView().setEnable(false, "settlecenter");
                this.getView().updateView("settlecenter");
            }
            if (params.containsKey("calcOverInt")) {
                this.getModel().setValue("calcoverint", params.get("calcOverInt"));
                this.getView().setEnable(false, "calcoverint");
                this.getView().updateView("calcoverint");
            }
            if (params.containsKey("endintdate")) {
                this.getModel().setValue("endintdate", DateUtils.stringToDate((String) params.get("endintdate"), "yyyy-MM-dd"));
                this.getView().setEnable(false, "endintdate");
                this.getView().updateView("endintdate");
            }
            if (params.containsKey("orgs")) {
                // "orgs" and "currencys" arrive as JSON sets. Each element is parsed to a Long,
                // and the id array is set on the multi-select field.
                Set orgs = SerializationUtils.fromJsonString(params.get("orgs").toString(), Set.class);
                this.getModel().setValue("company", orgs.stream().map(s -> Long.parseLong(s.toString())).toArray());
                this.getView().updateView("company");
            }
            if (params.containsKey("currencys")) {
                Set currencys = SerializationUtils.fromJsonString(params.get("currencys").toString(), Set.class);
                this.getModel().setValue("currency", currencys.stream().map(s -> Long.parseLong(s.toString())).toArray());
                this.getView().updateView("currency");
            }
        }
    }

    /**
     * Organizations the current user may access for the view info's entity and permission. A null
     * result is treated as no restriction by addAuthorizedOrgQfiler.
     */
    private List<Long> getAuthOrgIds() {
        String appid = this.getView().getFormShowParameter().getAppId();
        BatchIntViewInfoEnum batchIntViewInfo = this.getBatchIntViewInfo();
        String entityId = batchIntViewInfo.getEntityId();
        String permissionId = batchIntViewInfo.getPermissionId();
        long currUserId = RequestContext.get().getCurrUserId();
        return TmcOrgDataHelper.getAuthorizedOrgId(currUserId, appid, entityId, permissionId);
    }

    /**
     * 清空过滤值
     */
    private void clearFilterValue() {
        this.getModel().setValue("intobject", null);
        this.getModel().setValue("contractbill", null);
        this.getModel().setValue("loanbill", null);
        this.getModel().setValue("contractnum", null);
        getPageCache().remove("loanbill");
    }

    /**
     * 借款合同发生变化事件
     */
    private void contractChgEvt(String propName) {
        // Emptying either contract field drops the cached contract ids, so the loan bill filter
        // falls back to settlement center, company and currency. The loan bill text and its cached
        // ids are cleared in every case.
        Object newValue = this.getModel().getValue(propName);
        if (EmptyUtil.isEmpty(newValue)) {
            getPageCache().remove("contractbill");
        }
        this.getModel().setValue("loanbill", null);
        getPageCache().remove("loanbill");
    }

    private void addAuthorizedOrgQfiler(QFilter qfilter, String entityNumber) {
        // "ifm" sources get no authorization condition. Entities with no main organization
        // property get none either.
        if (StringUtils.equals(BatchIntBillHelper.getDatasource(this.getBatchIntViewInfo()), "ifm")) {
            return;
        }
        String mainOrg = BillMainOrgHelper.getMainOrgProp(entityNumber);
        if (EmptyUtil.isEmpty(mainOrg)) {
            return;
        }
        List<Long> authOrgIds = this.getAuthOrgIds();
        if (authOrgIds != null) {
            qfilter.and(new QFilter(mainOrg, "in", authOrgIds));
        }
    }

    private void validateIntInfo(BeforeDoOperationEventArgs args, Map<Object, IntBillExtInfo> calcInterests) {
        boolean isPayIntByPlan = false;
        // The payplan field is read only outside pre-interest mode, so pre-interest always needs
        // at least one computed result.
        if (!this.isPreInt()) {
            isPayIntByPlan = (Boolean) this.getModel().getValue("payplan");
        }
        // No results cancel "next" with the subclass tip unless interest is paid by plan. In that
        // case the on-way check still runs, with an empty id set.
        if (null == calcInterests || calcInterests.size() == 0) {
            if (!isPayIntByPlan) {
                this.getView().showErrorNotification(this.getNonIntDataTip());
                args.setCancel(true);
                return;
            }
        }
        this.validateOnWayBill(args, calcInterests);
    }

    protected void validateOnWayBill(BeforeDoOperationEventArgs args, Map<Object, IntBillExtInfo> calcInterests) {

        // Batch bills whose status is not in the "notInProcess" list of cfm_intbill_batch_pre
        // count as in progress. The query matches entries for the computed loan bill ids with
        // biztype "preint" or "loan" according to the mode.
        List<String> notInProcessStatus = BillStatusHelper.getCustomSceneStatusList("notInProcess", "cfm_intbill_batch_pre");
        Set<Long> loanBillIds = calcInterests.keySet().stream().map(d -> (Long) d).collect(Collectors.toSet());
        // 判断该提款单是否已经在利息清单单据中存在在途状态的单据
        QFilter qfilter = new QFilter("billstatus", "not in", notInProcessStatus);
        qfilter.and(new QFilter("entry.loanbillid", "in", loanBillIds));
        String bizType = isPreInt() ? "preint" : "loan";
        qfilter.and(new QFilter("biztype", "=", bizType));
        DynamicObjectCollection batchBills = QueryServiceHelper.query("cfm_intbill_batch_pre", "billno,entry,entry.loanbillid", qfilter.toArray());
        // 获取到在途状态的提款单id
        Set<Long> illegalBillIds = new HashSet<>(10);
        List<String> illbatchNo = new ArrayList<>(10);
        for (DynamicObject batchBill : batchBills) {
            // Only entry rows whose loan bill id is a key of the computed map are collected. Their
            // batch numbers are kept in query order and may repeat when one batch holds several
            // such bills.
            if (calcInterests.containsKey(batchBill.get("entry.loanbillid"))) {
                illegalBillIds.add(batchBill.getLong("entry.loanbillid"));
                illbatchNo.add(batchBill.getString("billno"));
            }
        }

        // Any in-progress loan bill cancels the operation. The tip gets that bill's numbers and
        // the batch numbers, each joined with ",", and the end date check is skipped.
        if (EmptyUtil.isNoEmpty(illegalBillIds)) {
            DynamicObjectCollection loanBills = LoanBillRepository.queryLoanBillByIds(illegalBillIds, "billno");
            String billnos = loanBills.stream().map(d -> d.getString("billno")).collect(Collectors.joining(","));
            args.setCancel(true);
            this.getView().showErrorNotification(getExistOnWayDataTip(billnos, String.join(",", illbatchNo)));
            return;
        }
        // 计息截止日不能早于提款到期日校验
        DynamicObjectCollection details = LoanBillRepository.queryLoanBillByIds(loanBillIds,
                "id, billno, lastrepaydate,drawtype");
        // Outside pre-interest mode and when not paying by plan, the end date, compared by day,
        // must not fall before a bill's last repay date. Bills whose draw type is all payment are
        // exempt.
        if (!this.isPreInt() && EmptyUtil.isNoEmpty(details)) {
            Date endIntDate = (Date) this.getModel().getValue("endintdate");
            for (DynamicObject detail : details) {
                Date lastRepayDate = detail.getDate("lastrepaydate");
                String drawType = detail.getString("drawtype");
                if (EmptyUtil.isNoEmpty(endIntDate) && EmptyUtil.isNoEmpty(lastRepayDate)
                        && !this.isPayIntByPlan()
                        && DateUtils.getDataFormat(endIntDate, true).compareTo(DateUtils.getDataFormat(lastRepayDate, true)) < 0
                        && !DrawTypeEnum.isAllpayment(drawType)) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(this.getEndIntDateTip());
                }
            }
        }
    }

    /**
     * Resolved again on every call from the parent form id, so all filters and captions follow the
     * caller's "formid".
     */
    protected BatchIntViewInfoEnum getBatchIntViewInfo() {
        return BatchIntViewInfoEnum.getInfoEnumByFormId(this.getParentFormId());
    }

    private String getMainOrgFeild() {
        String loanType = this.getBatchIntViewInfo().getLoanType();
        String orgFilterField;
        // Loan type "ec" matches organizations on creditorg; every other loan type uses org.
        if (StringUtils.equals(loanType, "ec")) {
            orgFilterField = "creditorg";
        } else {
            orgFilterField = "org";
        }
        return orgFilterField;
    }

    /**
     * True switches to pre-interest mode: the batch biztype becomes "preint", the payplan field is
     * ignored and the end date check is skipped.
     */
    public abstract boolean isPreInt();

    /**
     * Consulted only by the end date check; the no-result check reads the payplan field directly.
     */
    public abstract boolean isPayIntByPlan();

    /**
     * Receives the loan bill filter after the shared conditions and must add its conditions to the
     * same object, because the return value is not used.
     */
    public abstract void addExclusiveFilter(QFilter filter);

    /**
     * May return null, in which case interest is computed for the bill without comparing dates.
     */
    public abstract Date getStartDate(DynamicObject loanBill);

    public abstract String getNonIntDataTip();

    /**
     * billNos holds the in-progress loan bill numbers and batchNos the batch bill numbers, each
     * joined with ",".
     */
    public abstract String getExistOnWayDataTip(String billNos, String batchNos);

    /**
     * Shown once for each loan bill whose last repay date is after the end date, each time
     * cancelling "next".
     */
    public abstract String getEndIntDateTip();

}

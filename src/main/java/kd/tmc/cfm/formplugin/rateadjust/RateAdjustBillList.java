/*
 * A list plugin for rate-adjustment bills that limits the rows shown based on the custom
 * parameters the list was opened with (biztype, creditortype, contractBills) and on the bill form
 * id. setFilter builds one QFilter, stores it in the page cache as a Base64 string, and reuses it
 * on later calls. The same comma-separated biztype value also drives the product F7 and column
 * filters and is passed on to bills opened from the list. Pressing "new" does not open a blank
 * bill; it opens a modal batch form chosen by form id. When that form closes with data,
 * closedCallBack creates the bills and refreshes the list.
 */
package kd.tmc.cfm.formplugin.rateadjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.BatchRateAdjustViewInfoEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmRateAdjustHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * <p>利率调整单列表插件，适用于：</p>
 * <ul>
 *     <li>银行贷款建账式</li>
 *     <li>企业贷款建账式</li>
 *     <li>企业借款建账式</li>
 * </ul>
 * */
public class RateAdjustBillList extends AbstractTmcBillBaseList {

    /**
     * Only the first call builds the filter; it is then cached under "rateAdjustCustomFilter".
     * Later calls deserialize that cached filter and skip both the parameter lookups and the
     * app-setting check, so parameter changes made after the first call have no effect on this
     * page.
     */
    public void setFilter(SetFilterEvent e) {
        QFilter qFilter = null;
        String customFilter = getPageCache().get("rateAdjustCustomFilter");
        if (EmptyUtil.isNoEmpty(customFilter)) {
            qFilter = (QFilter) SerializationUtils.deSerializeFromBase64(customFilter);
        } else {
            // Starts from an always-true condition, so the and() calls below always have a filter
            // to extend, even when no parameter applies.
            qFilter = QFilter.of("1=1");
            FormShowParameter parameter = this.getView().getFormShowParameter();
            //取业务类型作为过滤
            if (parameter.getCustomParams().containsKey("biztype")) {
                String bizType = parameter.getCustomParam("biztype");
                // A value such as "a,b" becomes a two-element in-list. The emptiness check skips
                // the condition when the split produces no elements, for example when the value is
                // just ",".
                String[] bizTypes = bizType.split(",");
                if (EmptyUtil.isNoEmpty(bizTypes)) {
                    qFilter.and("loancontractbill.loantype", "in", bizTypes);
                }
                // The form-specific data-source and status rules are added only when a biztype
                // parameter is present.
                String billFormId = ((ListView) this.getView()).getBillFormId();
                QFilter resFilter = addFilterByFormId(billFormId);
                qFilter.and(resFilter);
            }
            if (parameter.getCustomParams().containsKey("creditortype")) {
                String creditorType = parameter.getCustomParam("creditortype");
                if (EmptyUtil.isNoEmpty(creditorType)) {
                    qFilter.and(new QFilter("creditortype", "=", creditorType));
                }
            }
            String formId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
            // Applies only to the bank-loan list form. When isRelateAppSet returns false for the
            // CFM app, rows whose creditor type is the settlement-center value are hidden.
            if (Objects.equals(formId, "cfm_rateadjustbill") && !CfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue())) {
                qFilter.and(new QFilter("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue()));
            }
            getPageCache().put("rateAdjustCustomFilter", SerializationUtils.serializeToBase64(qFilter));
        }
        e.getQFilters().add(qFilter);
    }

    /**
     * When the list is opened with contractBills, that value becomes the default of the
     * contract-number fast filter. The org and creditor-org common filters are also cleared, so
     * the preset contracts are not further limited by default org values.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getFastFilterColumns();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        for (FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();
            if ("loancontractbill.number".equals(fieldName)) {
                if (parameter.getCustomParams().containsKey("contractBills")) {
                    filterColumn.setDefaultValue((String) parameter.getCustomParam("contractBills"));
                }
            }
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        if (parameter.getCustomParams().containsKey("contractBills")) {
            for (FilterColumn filterColumn : commonFilterColumns) {
                String fieldName = filterColumn.getFieldName();
                if ("org.name".equals(fieldName) || "creditorg.name".equals(fieldName)) {
                    filterColumn.setDefaultValue("");
                }
            }
        }
    }

    /**
     * Copies the list's biztype onto the bill form opened from the list, so the bill is shown with
     * the same business types.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter.getCustomParams().containsKey("biztype")) {
            String bizType = parameter.getCustomParam("biztype");
            e.getParameter().getCustomParams().put("biztype", bizType);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // For the financing-variety F7 in the filter panel, only leaf rows are offered. If any
        // biztype is "bond", only bond-sourced rows are shown. Otherwise bond rows are excluded,
        // along with rows whose finsource is a single space.
        if ("cfm_financingvarieties".equals(args.getRefEntityId())) {
            //产品范围只显示：1）isleaf=1；2）finsource='bond'；3）finsource!=''
            List<String> bizTypes = getBizTypes();
            List<QFilter> qfilters = args.getQfilters();
            if (bizTypes.contains("bond")){
                //债券
                qfilters.add(new QFilter("finsource", "=", "bond"));

            } else {
                //非债券
                qfilters.add(new QFilter("finsource", "!=", "bond"));
                qfilters.add(new QFilter("finsource", "!=", " "));
            }
            qfilters.add(new QFilter("isleaf", "=", "1"));
        }
    }

    /**
     * Applies the same product rule as filterContainerBeforeF7Select, but to the column filter on
     * the contract's product number. Any other field gets an empty list, which adds no condition.
     */
    @Override
    public List<QFilter> addCustomFilterForFilterCol(String field) {
        List<QFilter> qFilters = new ArrayList<>(5);
        if ("loancontractbill.finproduct.number".equals(field)) {
            //产品范围只显示：1）isleaf=1；2）finsource='bond'；3）finsource!=''
            List<String> bizTypes = getBizTypes();
            if (bizTypes.contains("bond")){
                //债券
                qFilters.add(new QFilter("finsource", "=", "bond"));

            } else {
                //非债券
                qFilters.add(new QFilter("finsource", "!=", "bond"));
                qFilters.add(new QFilter("finsource", "!=", " "));
            }
            qFilters.add(new QFilter("isleaf", "=", "1"));
        }

        return qFilters;
    }

    /**
     * <p>获取当前列表业务视角的所有业务类型</p>
     * */
    private List<String> getBizTypes(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Without a biztype parameter this list stays empty, so contains("bond") is false and
        // callers take the non-bond branch. With one, the list is a fixed-size Arrays.asList view
        // over the split values.
        List<String> bizTypes = new ArrayList<>(3);
        if (parameter.getCustomParams().containsKey("biztype")) {
            String bizType = parameter.getCustomParam("biztype");
            bizTypes = Arrays.asList(bizType.split(","));
        }
        return bizTypes;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Before unaudit, the form id resolved from the view is placed in the operation option as
        // "RATEADJUSTBILL_FORMID", where the operation can read it.
        if (StringUtils.equals("unaudit", operateKey)) {
            formOperate.getOption().setVariableValue(
                    "RATEADJUSTBILL_FORMID",
                    CfmRateAdjustHelper.getFormIdFromView(this.getView())
            );
        } else if (StringUtils.equals(operateKey, "new")) {
            // Cancels the standard new operation and opens the batch navigation form instead; the
            // bills are then created in closedCallBack.
            args.setCancel(true);
            openAddNewNavigateForm();
        }
    }

    /**
     * Acts only on the close of the form opened by openAddNewNavigateForm, matched by action id,
     * and only when that form returned data. The returned map is handed to CreateRateAdjustBill
     * together with the data source and form id of this list. The list is then refreshed so the
     * new bills appear.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (StringUtils.equals("CLOSE_BAKE_KEY_RATE_ADJUST", evt.getActionId())
                && null != evt.getReturnData()) {
            Map<String, Object> returnDataMap = (Map<String, Object>) evt.getReturnData();
            Map<String, String> paramMap = new HashMap<>(2);
            paramMap.put("dataSource", this.getDataSource());
            paramMap.put("formId", getFormId());
            paramMap.put("dataSrc", "rateAdjust");
            CreateRateAdjustBill.createRateAdjustBill(returnDataMap, paramMap);
            this.getView().invokeOperation("refresh");
        }
    }

    private void openAddNewNavigateForm() {
        FormShowParameter showParameter = new FormShowParameter();
        configShowParameter(showParameter);
        String dataSource = this.getDataSource();
        showParameter.getCustomParams().put("entity", this.getEntityId());
        showParameter.getCustomParams().put("formid", this.getFormId());
        showParameter.getCustomParams().put("dataSrc", "rateAdjust");
        // Passes the parsed List of business types, not the comma string this list received.
        showParameter.getCustomParams().put("biztype", this.getBizTypes());
        showParameter.getCustomParams().put("dataSource", dataSource);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id must match the one checked in closedCallBack, or the returned data is
        // never processed.
        showParameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_RATE_ADJUST"));
        this.getView().showForm(showParameter);
    }

    private void configShowParameter(FormShowParameter showParameter) {
        String formId = this.getFormId();
        // Mapping: cim_rateadjustbill opens cim_rateadjust_batch, cfm_rateadjustbill_bond opens
        // cfm_rateadjust_bond_batch, and every other form id opens ifm_rateadjust_batch.
        if (StringUtils.equals("cim_rateadjustbill", formId)) {
            showParameter.setFormId("cim_rateadjust_batch");
        }else if (StringUtils.equals("cfm_rateadjustbill_bond", formId)) {
            showParameter.setFormId("cfm_rateadjust_bond_batch");
        } else {
            showParameter.setFormId("ifm_rateadjust_batch");
        }
    }

    /**
     * Reads the bill form id from the "billlistap" list control. This is a different source from
     * the ListView id that setFilter uses.
     */
    private String getFormId() {
        BillList billList = this.getControl("billlistap");
        return billList.getBillFormId();
    }

    private String getEntityId() {
        BillList billList = this.getControl("billlistap");
        return billList.getEntityId();
    }

    private String getDataSource() {
        // Resolves the data source through the batch-view enum, keyed by this list's bill form id.
        BatchRateAdjustViewInfoEnum viewInfoEnum = BatchRateAdjustViewInfoEnum.getInfoEnumByFormId(getFormId());
        return viewInfoEnum.getDataSource();
    }

    private QFilter addFilterByFormId(String billFormId) {
        // Form ids without a case keep this always-true filter, so they add no data-source or
        // status restriction.
        QFilter resFilter = QFilter.of("1=1");
        switch (billFormId) {
            case "cfm_rateadjustbill":
                resFilter = getBankRateAdjustFilter();
                break;
            case "cfm_rateadjustbill_e_l":
                resFilter = getEntBorrowRateAdjustFilter();
                break;
            case "cim_rateadjustbill":
                resFilter = getEntLoanRateAdjustFilter();
                break;
            default:
                break;
        }
        return resFilter;
    }

    // 银行贷款建账式
    private QFilter getBankRateAdjustFilter() {
        // Result: (creditortype = settlecenter AND billstatus = audited) OR creditortype !=
        // settlecenter. Settlement-center bills are listed only once audited; all others are
        // listed in any status.
        QFilter settleCenterFilter = new QFilter("creditortype", "=", "settlecenter");
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        QFilter notSettleCenterFilter =  new QFilter("creditortype", "!=", "settlecenter");
        QFilter partFilter = settleCenterFilter.and(statusFilter);
        return partFilter.or(notSettleCenterFilter);
    }

    // 企业借款建账式
    private QFilter getEntBorrowRateAdjustFilter() {
        // Bills with data source cfm are listed in any status; bills with data source invest are
        // listed only when audited.
        QFilter selfFilter = new QFilter("datasource", "=", "cfm");
        QFilter cimDataSourceFilter = new QFilter("datasource", "=", "invest");
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        QFilter cimFilter =  cimDataSourceFilter.and(statusFilter);
        return selfFilter.or(cimFilter);
    }

    // 企业贷款建账式
    private QFilter getEntLoanRateAdjustFilter() {
        // The mirror of the borrow filter: invest bills are listed in any status, cfm bills only
        // when audited.
        QFilter selfFilter = new QFilter("datasource", "=", "invest");
        QFilter cfmDataSourceFilter = new QFilter("datasource", "=", "cfm");
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        QFilter cfmFilter =  cfmDataSourceFilter.and(statusFilter);
        return selfFilter.or(cfmFilter);
    }

}

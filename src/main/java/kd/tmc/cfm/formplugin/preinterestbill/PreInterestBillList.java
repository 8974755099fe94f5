/*
 * Acts as the list page for pre-interest bills: it narrows the rows shown, checks red write-off
 * requests, and drives the correction confirmation round trip. setFilter builds a base filter once
 * per page and caches it serialized under "preIntBillCustomFilter". It builds that filter from the
 * "biztype" custom parameter and from a form-specific rule in addCreditorTypeFilter. On every call
 * it also excludes bills that submitted batch interest bills reference. A successful "precorrect"
 * opens the confirm dialog through showCorrectConfirm. When that dialog closes with the
 * "reversal_action" id, closedCallBack runs the "correct" operation on the returned bill ids.
 */
package kd.tmc.cfm.formplugin.preinterestbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.IntBillWriteOffHelper;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class PreInterestBillList extends AbstractTmcListPlugin{

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        CfmBillCommonHelper.PreOpenPageDeal(e, true);
    }

    /* 设置列表过滤条件 */
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter qFilter = null;
        // A cached value means the filter was already built for this page, so later calls reuse it
        // and a changed "biztype" parameter is not picked up until the page cache is cleared.
        String customFilter = this.getPageCache().get("preIntBillCustomFilter");
        if (EmptyUtil.isNoEmpty(customFilter)){
            qFilter = (QFilter) SerializationUtils.deSerializeFromBase64(customFilter);
        }else {
            // The always-true seed gives the following and() calls a base to attach to, so an
            // absent biztype still yields a usable filter.
            qFilter = QFilter.of("1=1");
            FormShowParameter parameter = this.getView().getFormShowParameter();
            if (parameter.getCustomParams().containsKey("biztype")) {
                String bizType = parameter.getCustomParam("biztype");
                // A value such as "a,b" becomes ["a","b"], and only rows whose loantype is one of
                // these are kept.
                String[] bizTypes = bizType.split(",");
                if(EmptyUtil.isNoEmpty(bizTypes)){
                    qFilter.and(new QFilter("loantype", "in", bizTypes));
                }
            }
            // addCreditorTypeFilter returns null for form ids it does not handle, and for the "_b"
            // form when the CFM app setting is related.
            qFilter.and(addCreditorTypeFilter());
            // 缓存过滤条件
            this.getPageCache().put("preIntBillCustomFilter", SerializationUtils.serializeToBase64(qFilter));
        }
        // The exclusion below is rebuilt on every call and never cached, so it follows the current
        // state of batch interest bills.
        e.getQFilters().add(qFilter);
        //排除已被结息批次单引用的预提利息单
        e.getQFilters().add(new QFilter("id", "not in", this.getPreIntIds()));
    }
    
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Copies the list's "biztype" into the opened bill form's parameters, so the form sees the
        // same business type restriction as the list.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter.getCustomParams().containsKey("biztype")) {
            String bizType = parameter.getCustomParam("biztype");
            e.getParameter().getCustomParams().put("biztype", bizType);
        }
    }

    /*红冲、撤销红冲前校验*/
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            case "redwriteoff":
            case "unredwriteoff":{
                // Every selected bill is loaded with just the fields the checks below need.
                List<?> ids = this.getSelectedIdList();
                QFilter filter = new QFilter("id", "in", ids);
                String preIntBillFormId = this.getDataEntityName();
                DynamicObject[] preIntBills = TmcDataServiceHelper.load(preIntBillFormId, "id, billno,datasource,org,creditorg,creditortype", filter.toArray());
                //逐张校验资金组织及冲销参数
                for (DynamicObject preIntBill : preIntBills) {
                    String creditorType = preIntBill.getString("creditortype");
                    String dataSource = preIntBill.getString("datasource");
                    // The fund organization field differs by data source and creditor type, so the
                    // field name is resolved per bill before it is read.
                    String mainOrgFeild = CfmBillCommonHelper.getFundOrgFieldName(dataSource, true, creditorType);
                    // The first bill without a fund organization cancels the whole operation and
                    // names that bill number; later bills are not checked.
                    if (EmptyUtil.isEmpty(preIntBill.getDynamicObject(mainOrgFeild))){
                        this.getView().showTipNotification(CfmFormResourceEnum.PreInterestBillList_1.loadKDString(preIntBill.getString("billno")));
                        args.setCancel(true);
                        return;
                    }
                    long orgId = preIntBill.getDynamicObject(mainOrgFeild).getLong("id");
                    boolean isRedWriteOffParam = IntBillWriteOffHelper.isRedWriteOffParam(orgId);
                    // This depends only on the list's entity name, so it gives the same answer for
                    // every bill in the loop.
                    boolean isDeposit = BatchIntBillHelper.isDepostPreInt(preIntBillFormId);
                    //未开启冲销参数且非存款预提时不允许冲销
                    if(!isRedWriteOffParam && !isDeposit){
                        this.getView().showTipNotification(CfmFormResourceEnum.PreInterestBillList_0.loadKDString());
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey){
            case "redwriteoff":
            case "unredwriteoff":
            case "uncorrect":{
                // A refresh runs only when a result exists and reports success, so a failed
                // operation leaves the list as it was.
                if (operationResult != null && operationResult.isSuccess()){
                    this.getView().invokeOperation("refresh");
                }
                break;
            }
            case "precorrect":{
                if (operationResult != null && operationResult.isSuccess()){
                    // Only the bills that were pre-corrected successfully are passed on to the
                    // confirmation dialog.
                    showCorrectConfirm(operationResult.getSuccessPkIds());
                }
                break;
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only the confirm dialog opened by showCorrectConfirm uses this action id. Closing it
        // without return data does nothing.
        if(StringUtils.equals("reversal_action", event.getActionId())
                && EmptyUtil.isNoEmpty(event.getReturnData())) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            String confirmType = (String) returnData.get("confirmtype");
            // confirminfo maps each bill id to an amount. Its keys become the operation's target
            // ids, and the whole map is passed to the operation as a JSON string.
            Map<Object, BigDecimal> confirmInfo = (Map<Object, BigDecimal>) returnData.get("confirminfo");
            Object[] preIntBillIds = confirmInfo.keySet().toArray();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("param_preintbillids", JSON.toJSONString(confirmInfo));
            operateOption.setVariableValue("confirmtype", confirmType);
            String entityId = ((BillList)this.getControl("billlistap")).getEntityId();
            OperationResult result = TmcOperateServiceHelper.execOperate("correct", entityId, preIntBillIds, operateOption);
            if (result != null && result.isSuccess()) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "PreInterestBillList_1", "tmc-cfm-formplugin"));
            }
        }
    }

    /**
     * @Description 增加对应类型的过滤条件 
     */
    private QFilter addCreditorTypeFilter() {
        // Chooses an extra row restriction from the bill form id bound to the list control.
        QFilter filter = null;
        BillList billList = this.getControl("billlistap");
        String billFormId = billList.getBillFormId();
        switch (billFormId){
            case "cfm_preinterestbill_e":{
                // On this form, INVEST-sourced rows appear only when the debtor is an inner unit
                // and the bill is confirmed. Rows from any other data source pass unconditionally
                // through the or.
                filter = new QFilter("datasource", "=", DataSourceEnum.INVEST.getValue())
                        .and(new QFilter("debtortype", "=", CreditorTypeEnum.INNERUNIT.getValue()))
                        .and(new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue()));
                QFilter filter2 = new QFilter("datasource", "!=", DataSourceEnum.INVEST.getValue());
                filter = filter.or(filter2);
                break;
            }
            case "cim_depositpreint":{
                filter = new QFilter("datasource", "=", DataSourceEnum.CIM.getValue());
                if(!CfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CIM.getValue())){
                    // When the CIM app setting is not related, rows whose client organization has
                    // finorgtype "1" are hidden.
                    filter.and("clientorg.finorgtype.type", "!=", "1");
                }
                break;
            }
            case "ifm_depositpreint":{
                // This form shows only CIM rows from enabled client organizations whose finorgtype
                // is "1", the set the cim form hides when the app setting is not related.
                filter = new QFilter("datasource", "=", DataSourceEnum.CIM.getValue());
                filter.and("clientorg.enable", "=", true);
                filter.and("clientorg.finorgtype.type", "=", "1");
                break;
            }
            case "cim_preinterestbill":{
                // For non-INVEST rows this requires an inner-unit creditor and a confirmed status.
                filter = new QFilter("datasource", "!=", DataSourceEnum.INVEST.getValue())
                            .and("creditortype", "=", CreditorTypeEnum.INNERUNIT.getValue())
                            .and(new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue()));
                QFilter filter2 = new QFilter("datasource", "=", DataSourceEnum.INVEST.getValue());
                filter.or(filter2);
                break;
            }
            case "cfm_preinterestbill_b":{
                // When the CFM app setting is not related, settle-center creditor bills are
                // hidden. Otherwise no extra restriction applies.
                if(!CfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue())){
                    filter = new QFilter("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue());
                }
                break;
            }
        }
        return filter;
    }

    /**
     * @Description 客户名称过滤列仅显示已审核预提利息单中的客户
     */
    @Override
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        // Field names other than the client name return an empty list, so their filter columns
        // stay unrestricted.
        List<QFilter> filters = new ArrayList<>(1);
        if (StringUtils.equals("clientorg.name", fieldName)) {
            QFilter intPreFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            String entityName = getDataEntityName();
            // Reads clientorg from audited bills of the current entity. distinct() below collapses
            // repeats, and the set removes any duplicates left over. Both data sets are closed
            // when the block ends.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "clientorg",
                    intPreFilter.toArray(), null); DataSet distinctSet = dataSet.distinct()) {
                Iterator<Row> iterator = distinctSet.iterator();
                Set<Object> pkIdSet = new HashSet<>();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    pkIdSet.add(row.get("clientorg"));
                }
                // The options are limited to client organizations that occur on audited bills. With no
                // audited bills the set is empty.
                filters.add(new QFilter("id", "in", pkIdSet));
            }
        }

        return filters;
    }

    /**
     * @Description 已被结息批次单引用的预提利息单id
     */
    private Set<Long> getPreIntIds() {
        // 暂存、已提交状态的结息批次单分录数据
        DynamicObjectCollection intbillentries = QueryServiceHelper.query("cfm_intbill_batch_pre", "entry.intbillid",
                new QFilter[] { new QFilter("billstatus", "in", new String[]{"A", "B"}),
                        new QFilter("entry.intbillid", "!=", 0L) });
        // 被引用且已提交的预提利息单信息
        DynamicObjectCollection intbills = QueryServiceHelper.query("cfm_preinterestbill", "id",
                new QFilter[] { new QFilter("id", "in", intbillentries.stream().map(o -> o.get("entry.intbillid")).toArray()),
                        new QFilter("billstatus", "=", "B") });
        // The result holds ids of bills in submitted status ("B") that appear in entries of batch
        // interest bills in status "A" or "B".
        Set<Long> intIds = new HashSet<>();
        intbills.stream().forEach((item) -> {
            intIds.add(item.getLong("id"));
        });
        // 存款账单无关联的预提利息单，id默认为0需排除
        intIds.remove(0L);
        return intIds;
    }

    /**
     * @Description:弹出冲正确认界面
     * @param preIntBillIds 冲正成功的预提利息单id
     */
    private void showCorrectConfirm(List<Object> preIntBillIds) {
        // Opens the confirm form modally in edit mode with the pre-corrected ids. The
        // "reversal_action" callback sends its return data to closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cfm_correct_confirm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("param_preintbillids", preIntBillIds);
        showParameter.setCloseCallBack(new CloseCallBack(this, "reversal_action"));
        getView().showForm(showParameter);
    }

}

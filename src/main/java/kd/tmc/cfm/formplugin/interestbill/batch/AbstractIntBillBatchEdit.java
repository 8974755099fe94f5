/*
 * Backs the batch interest entry forms, whose "entry" grid lists interest rows. On a new form it
 * reads the upstream "navparam" JSON to set the settlement centre, org and business date. It then
 * sets loan type, business type, data source and description from the batch view enum and calls
 * the subclass's loadIntDetail to fill the rows. Hyperlinks in the grid open the interest detail,
 * the interest bill or the fixed or notice deposit of the clicked row. Subclasses supply the row
 * loading and the entity name and may change the detail form id.
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractIntBillBatchEdit extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the "entry" grid is listened to, so hyperLinkClick sees only that grid's row
        // indexes.
        EntryGrid entrysGrid = getControl("entry");
        entrysGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Any other hyperlink field is ignored.
        if (fieldName.equals("interestamt")) {
            // 查看利息明细
            showIntDetailForm(evt.getRowIndex());
        } else if (fieldName.equals("intdetailnum")) {
            // 查看利息单
            showIntBillForm(evt.getRowIndex());
        } else if (fieldName.equals("loannum")) {
            // 查看存款单
            showLoanBillForm(evt.getRowIndex());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取上游的数据
        Map<String, Object> param = getView().getFormShowParameter().getCustomParams();
        Object navParamObj = param.get("navparam");
        if (EmptyUtil.isEmpty(navParamObj)) {
            return;
        }
        // navparam is a JSON string. It is parsed into a map holding settlecenter, endintdate and
        // formid.
        Map<?, ?> navParam = SerializationUtils.fromJsonString(navParamObj.toString(), Map.class);
        if (EmptyUtil.isNoEmpty(navParam)) {
            Object settleCenterJson = navParam.get("settlecenter");
            if (EmptyUtil.isNoEmpty(settleCenterJson)) {
                Object[] settleCenters =
                    DynamicObjectSerializeUtil.deserialize((String)settleCenterJson,
                        EntityMetadataCache.getDataEntityType("bd_finorginfo"));
                // Only the first deserialised settlement centre is used. Its org becomes the
                // form's org.
                DynamicObject settleCenter = (DynamicObject)settleCenters[0];
                getModel().setValue("settlecenter", settleCenter);
                getModel().setValue("org", settleCenter.getDynamicObject("org"));
            } else {
                // With no settlement centre passed, the org defaults to the user's current
                // permitted org, and only when the org permission check for this entity allows it.
                String appId = getView().getFormShowParameter().getAppId();
                long orgId = RequestContext.get().getOrgId();
                String entityId = getView().getEntityId();
                if (TmcOrgDataHelper.dealOrgPermissionExtDev(entityId)) {
                    DynamicObject currentPermOrg =
                        TmcOrgDataHelper.getCurrentAuthPermOrg(appId, entityId, "47150e89000000ac", orgId);
                    if (EmptyUtil.isNoEmpty(currentPermOrg)) {
                        getModel().setValue("org", currentPermOrg.getPkValue());
                    }
                }
            }
            // endintdate must be in yyyy-MM-dd form to become the business date.
            getModel().setValue("bizdate",
                DateUtils.stringToDate((String)navParam.get("endintdate"), "yyyy-MM-dd"));
        }
        // 批量录入参数，设置默认数据
        BatchIntViewInfoEnum batchIntViewInfo = getBatchIntViewInfo();
        getModel().setValue("loantype", batchIntViewInfo.getLoanType());
        getModel().setValue("biztype", batchIntViewInfo.getOperateType());
        getModel().setValue("datasource", BatchIntBillHelper.getDatasource(batchIntViewInfo));
        getModel().setValue("description", BatchIntBillHelper.genCommentTemplate(batchIntViewInfo));
        // 加载利息明细
        loadIntDetail();
    }

    /*
     * 查看利息明细
     */
    private void showIntDetailForm(int index) {
        FormShowParameter parameter = new FormShowParameter();
        IDataModel model = getModel();
        DynamicObject entry = model.getEntryRowEntity("entry", index);
        // The row's serialised interest detail is handed to the detail page unchanged.
        String callIntStr = entry.getString("intdetail_tag");
        DataEntityPropertyCollection entryProperties = FormParameterHelper.getDataEntityProperties(model, "entry");
        DynamicObject currency = entry.getDynamicObject("currency");
        Map<String, Object> customParams = parameter.getCustomParams();
        customParams.put("intdetail", callIntStr);
        List<String> loanCurrencyFormIds = Arrays.asList("cfm_intbill_batch_b", "cfm_intbill_batch_e", "cfm_intbill_batch_loan",
            "ifm_intbill_batch_loan", "cfm_intbill_batch_invest", "cfm_intbill_batch_bond");
        // These batch forms keep the row currency in loancurrency rather than currency.
        if (loanCurrencyFormIds.contains(getView().getFormShowParameter().getFormId())) {
            currency = entry.getDynamicObject("loancurrency");
        }
        customParams.put("currency", currency.getPkValue());// 将利息明细中的币种传入到对应利息明细子页面中
        // loanbillid is passed only when the entry has that property, since not every batch form
        // carries it.
        if (entryProperties != null && entryProperties.containsKey("loanbillid")) {
            customParams.put("loanbillid", entry.getLong("loanbillid"));// 记录下关联的债券或存款id
        }
        parameter.setStatus(OperationStatus.VIEW);
        // The form id comes from the row, so subclasses can choose a detail form per row.
        parameter.setFormId(getIntDetailFormId(entry));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    /**
     * 利息明细单据id
     */
    protected String getIntDetailFormId(DynamicObject entry) {
        return "ifm_intbill_detail";
    }

    /*
     * 查看利息单
     */
    private void showIntBillForm(int index) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.VIEW);
        // The row's intbillid is the key of the interest bill opened in view mode.
        parameter.setPkId(getModel().getValue("intbillid", index));
        parameter.setFormId(BatchIntBillHelper.getIntBillFormId(getView().getFormShowParameter().getFormId()));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /*
     * 查看存款单（定期或通知存款）
     */
    private void showLoanBillForm(int index) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.VIEW);
        Object pkId = getModel().getValue("loanbillid", index);
        // A row without a deposit id, or one whose deposit is gone, shows a tip and opens nothing.
        if (EmptyUtil.isEmpty(pkId)) {
            getView().showTipNotification(
                ResManager.loadKDString("数据已不存在，请检查。", "AbstractIntBillBatchEdit_1", "tmc-cfm-formplugin", new Object[] {}));
            return;
        }
        DynamicObject billDyn = QueryServiceHelper.queryOne("cim_deposit", "investvarieties.investtype investtype",
            new QFilter[] {new QFilter("id", "=", pkId)});
        if (EmptyUtil.isEmpty(billDyn)) {
            getView().showTipNotification(
                ResManager.loadKDString("数据已不存在，请检查。", "AbstractIntBillBatchEdit_1", "tmc-cfm-formplugin", new Object[] {}));
            return;
        }
        String investType = billDyn.getString("investtype");
        // The invest type of the deposit's variety picks the form: fixed gives cim_deposit and
        // notice gives cim_noticedeposit.
        String formId = "";
        if (InvestTypeEnum.isFixed(investType)) {
            formId = "cim_deposit";
        } else if (InvestTypeEnum.isNotice(investType)) {
            formId = "cim_noticedeposit";
        }
        parameter.setPkId(pkId);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /*
     * 批量录入视图相关信息
     */
    protected BatchIntViewInfoEnum getBatchIntViewInfo() {
        // Looks up the batch view info by the upstream form id, or by this form's own id when
        // there is no navparam.
        return BatchIntViewInfoEnum.getInfoEnumByFormId(getParentFormId());
    }

    /*
     * 上游表单id
     */
    protected String getParentFormId() {
        // With no navparam this returns the form's own id. With navparam it returns its formid
        // entry, or an empty string if that is missing.
        Map<String, Object> param = getView().getFormShowParameter().getCustomParams();
        Object navParamObj = param.get("navparam");
        if (EmptyUtil.isEmpty(navParamObj)) {
            return getView().getFormShowParameter().getFormId();
        }
        Map<?, ?> navParam = SerializationUtils.fromJsonString(navParamObj.toString(), Map.class);
        return EmptyUtil.isNoEmpty(navParam.get("formid")) ? navParam.get("formid").toString() : "";
    }

    /*
     * 加载利息明细
     */
    protected abstract void loadIntDetail();

    /*
     * 获取实体id
     */
    protected abstract String getEntityName();

}

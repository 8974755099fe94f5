/*
 * Static helpers used by loan-bill forms and lists for the change (apply) workflow.
 * showChangePropForFormView compares two snapshots of a bill and recolours the controls whose
 * values differ. The two validateCfmPlanParam overloads apply the same data-source and apply-flag
 * rule; the view overload also triggers the "change" operation. isOpenApplyForm checks the bill's
 * status and looks for in-flight related documents, reporting the first blocker as a tip.
 * openApplyForm maps the source form to its change form and opens it in add-new mode, passing the
 * source id as a custom parameter.
 */
package kd.tmc.cfm.formplugin.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanBillApplyFormHelper {

    /**
     * 单据表单页面变更字段设置，变更字段的字体颜色修改为[ED9121]（单据编号、工作日历、确认说明除外） <br/>
     *
     * @param lastBill 变更前单据
     * @param nextBill 变更后单据
     * @param formView 表单视图
     */
    public static void showChangePropForFormView(DynamicObject lastBill, DynamicObject nextBill, IFormView formView) {
        // Both bills are flattened to maps so entriesDiffering can compare them key by key. Each
        // differing key is then used directly as a control key in updateControlMetadata.
        Map<String, Object> lastDataMap = DynamicObjectCompareHelper.dynamicObj2Map(lastBill);
        Map<String, Object> nextDataMap = DynamicObjectCompareHelper.dynamicObj2Map(nextBill);
        Map<String, List<Object>> entriesDiffering = DynamicObjectCompareHelper.entriesDiffering(lastDataMap, nextDataMap);
        // When the snapshots are identical, no control metadata is touched.
        if (CollectionUtils.isEmpty(entriesDiffering)) {
            return;
        }

        for (Map.Entry<String, List<Object>> entry : entriesDiffering.entrySet()) {
            // Bill number, work calendar and confirm description are never highlighted, even if
            // they differ.
            if (entry.getKey().equals("billno") || entry.getKey().equals("workcalendar")
                    || entry.getKey().equals("confirmdescription")) {
                continue;
            }
            // A fresh map is built per field; "fc" sets the control's font colour.
            HashMap<String, Object> fieldMap = new HashMap<>();
            fieldMap.put("fc", "#ED9121");
            formView.updateControlMetadata(entry.getKey(), fieldMap);
        }
    }

    /**
     * 借款计划参数是否允许变更，true：是，false：否；如果允许，会执行变更操作
     *
     * @param formView 表单视图
     * @param loanBill 借款单
     * @return 是否允许变更
     */
    public static boolean validateCfmPlanParam(IFormView formView, DynamicObject loanBill) {
        // Bills from bond, Ifm or Fl sources are rejected before the apply flag is read, whatever
        // that flag says.
        String dataSource = loanBill.getString("datasource");
        // 债券、Ifm、Fl来源的单据不允许
        if (DataSourceEnum.isBond(dataSource) || DataSourceEnum.isIfm(dataSource)
                || DataSourceEnum.isFl(dataSource)) {
            return false;
        }

        // 是否通过申请变更计划
        boolean isChangePlanByApply = CfmContractBillHelper.isChangePlanByApply(loanBill);
        // This overload has a side effect: it returns true only after invoking the "change"
        // operation on the view. Callers that only need the answer should use the single-argument
        // overload.
        if (isChangePlanByApply) {
            formView.invokeOperation("change", OperateOption.create());
            return true;
        }
        return false;
    }

    /**
     * 借款计划参数是否允许变更，true：是，false：否
     *
     * @param loanBill 借款单
     * @return 是否允许变更
     */
    public static boolean validateCfmPlanParam(DynamicObject loanBill) {
        // Same rule as the overload above, but it never touches a view.
        String dataSource = loanBill.getString("datasource");
        // 债券、Ifm、Fl来源的单据不允许
        if (DataSourceEnum.isBond(dataSource) || DataSourceEnum.isIfm(dataSource)
                || DataSourceEnum.isFl(dataSource)) {
            return false;
        }

        // 是否通过申请变更计划
        return CfmContractBillHelper.isChangePlanByApply(loanBill);
    }

    /**
     * 打开借款单/出账单变更界面
     *
     * @param formView   表单视图
     * @param formId     当前单据formId
     * @param loanBillId 单据主键id
     */
    public static void openApplyForm(IFormView formView, String formId, Object loanBillId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // cfm_loanbill_b_l and cfm_loanbill_e_l both map to cfm_apply_loanbill, and
        // cim_invest_loanbill maps to cim_apply_loanbill. Any other formId shows a tip and returns
        // without opening a form.
        switch (formId) {
            case "cfm_loanbill_b_l":
            case "cfm_loanbill_e_l": {
                showParameter.setFormId("cfm_apply_loanbill");
            }
            break;
            case "cim_invest_loanbill":
                showParameter.setFormId("cim_apply_loanbill");
                break;
            default: {
                formView.showTipNotification(ResManager.loadKDString("单据暂不支持变更。", "ContractBaseList_04", "tmc-cfm-formplugin"));
                return;
            }
        }
        // The "change" flag and the source bill id travel to the change form as custom parameters.
        showParameter.setCustomParam("change", "change");
        showParameter.setCustomParam("loanbill", loanBillId);
        // 以新增状态打开变更界面
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The bill status is set to ADDNEW as well, so the bill-level state matches the operation
        // status.
        showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        formView.showForm(showParameter);

    }

    /**
     * 借款单/出账单变更验证
     *
     * @param formView   表单视图
     * @param selectedId 单据主键id
     * @return 是否允许打开变更界面
     */
    public static boolean isOpenApplyForm(IFormView formView, Long selectedId) {
        // An empty id returns false without showing any tip.
        if (EmptyUtil.isEmpty(selectedId)) {
            return false;
        }
        // The checks run in a fixed order: confirm and audit status, then draw type, then each
        // kind of in-flight document. The first failing check shows its tip and returns, so a call
        // shows at most one message.
        DynamicObject loanBill = LoanBillRepository.getLoanBillById(selectedId);
        //仅已确认且已审核的单据允许变更
        if (ConfirmStatusEnum.isYetconfirm(loanBill.getString("confirmstatus"))
                && BillStatusEnum.isAudit(loanBill.getString("billstatus"))) {
            // 仅已提款或部分还款的单据允许变更
            if (!DrawTypeEnum.isDrawed(loanBill.getString("drawtype")) && !DrawTypeEnum.isPartpayment(loanBill.getString("drawtype"))) {
                // The wording of the draw-type message comes from a resource chosen by the bill's
                // data source.
                AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanBill.getString("datasource"));
                formView.showTipNotification(bizResource.getLoanStatusByApply());
                return false;
            }
            // Each query below is keyed by this id and returns one blocking document or empty.
            // That document's bill number is put into the tip.
            Long loanBillId = loanBill.getLong("id");
            //存在在途的变更单不允许变更
            DynamicObject onWayApply = LoanBillApplyHelper.queryOnWayApply(loanBillId);
            if (EmptyUtil.isNoEmpty(onWayApply)) {
                formView.showTipNotification(ResManager.loadKDString("单据存在未审核或非已办理的变更单据%s，请先处理。", "LoanBillList_2",
                        "tmc-cfm-formplugin", onWayApply.getString("billno")));
                return false;
            }
            //存在在途的批量付息单不允许变更
            DynamicObject onWayPayIntBatch = LoanBillApplyHelper.queryOnWayPayIntBatch(loanBillId);
            if (EmptyUtil.isNoEmpty(onWayPayIntBatch)) {
                formView.showTipNotification(ResManager.loadKDString("单据存在未审核的批量付息/收息单%s，请先处理。", "LoanBillList_3",
                        "tmc-cfm-formplugin", onWayPayIntBatch.getString("billno")));
                return false;
            }
            //存在在途的付息单不允许变更
            DynamicObject onWayPayInt = LoanBillApplyHelper.queryOnWayPayInt(loanBillId);
            if (EmptyUtil.isNoEmpty(onWayPayInt)) {
                formView.showTipNotification(ResManager.loadKDString("单据存在未审核或未确认的付息/收息单%s，请先处理。", "LoanBillList_4",
                        "tmc-cfm-formplugin", onWayPayInt.getString("billno")));
                return false;
            }
            //存在在途的批量预提单不允许变更
            DynamicObject onWayPreIntBatch = LoanBillApplyHelper.queryOnWayPreIntBatch(loanBillId);
            if (EmptyUtil.isNoEmpty(onWayPreIntBatch)) {
                formView.showTipNotification(ResManager.loadKDString("单据存在未审核的批量付息/收息预提单%s，请先处理。", "LoanBillList_5",
                        "tmc-cfm-formplugin", onWayPreIntBatch.getString("billno")));
                return false;
            }
            //存在在途的预提单不允许变更
            DynamicObject onWayPreInt = LoanBillApplyHelper.queryOnWayPreInt(loanBillId);
            if (EmptyUtil.isNoEmpty(onWayPreInt)) {
                formView.showTipNotification(ResManager.loadKDString("单据存在未审核或未确认的付息/收息预提单%s，请先处理。", "LoanBillList_6",
                        "tmc-cfm-formplugin", onWayPreInt.getString("billno")));
                return false;
            }
            //存在在途的还款单不允许变更
            DynamicObject onWayRepay = LoanBillApplyHelper.queryOnWayRepay(loanBillId);
            if (EmptyUtil.isNoEmpty(onWayRepay)) {
                formView.showTipNotification(ResManager.loadKDString("单据存在未审核或未确认的还款/本金收回单%s，请先处理。", "LoanBillList_7",
                        "tmc-cfm-formplugin", onWayRepay.getString("billno")));
                return false;
            }
            //存在在途的利率调整单不允许变更
            DynamicObject onWayAdjust = LoanBillApplyHelper.queryOnWayAdjust(loanBillId);
            if (EmptyUtil.isNoEmpty(onWayAdjust)) {
                formView.showTipNotification(ResManager.loadKDString("单据存在未审核的利率调整单%s，请先处理。", "LoanBillList_8",
                        "tmc-cfm-formplugin", onWayAdjust.getString("billno")));
                return false;
            }
            //存在在途的展期单不允许变更
            DynamicObject onWayExtend = LoanBillApplyHelper.queryOnWayExtend(loanBillId);
            if (EmptyUtil.isNoEmpty(onWayExtend)) {
                formView.showTipNotification(ResManager.loadKDString("单据存在未审核或未确认的展期单%s，请先处理。", "LoanBillList_9",
                        "tmc-cfm-formplugin", onWayExtend.getString("billno")));
                return false;
            }
            // Reached only when the bill is confirmed, audited, drawn or partly repaid, and no
            // related document is in flight.
            return true;
        } else {
            // This branch covers a bill that fails either condition, unconfirmed or unaudited, and
            // the same message is shown for both.
            formView.showTipNotification(ResManager.loadKDString("单据未审核或未确认，不允许变更。", "LoanBillList_1", "tmc-cfm-formplugin"));
            return false;
        }
    }

}

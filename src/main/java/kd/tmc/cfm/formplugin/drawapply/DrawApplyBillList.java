/*
 * List-page logic for draw application bills. After a successful "queryloanbill" operation, it
 * loads the selected application and finds the loan bill linked to it. That loan bill opens
 * read-only in a new tab, and a tip is shown instead when the application is not audited or no
 * loan bill is linked. Successful audit and push operations refresh the list.
 */
package kd.tmc.cfm.formplugin.drawapply;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 资金模块 - 融资管理 - 提款申请单（列表插件）
 */

public class DrawApplyBillList extends AbstractTmcListPlugin {
    /**
     * opkey查询贷款账单
     */
    private static final String OPKEY_QUERYLOANBILL = "queryloanbill";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // The lookup runs only when the operation succeeded.
        if (OPKEY_QUERYLOANBILL.equals(opKey) && args.getOperationResult().isSuccess()) {
            // 根据选择的行，查询关联的贷款账单
            Long selectedId = getSelectedId();
            if (EmptyUtil.isNoEmpty(selectedId)) {
                // Only id and billstatus are loaded, which is all that queryLoanBill reads from
                // the application.
                DynamicObject applyBill = TmcDataServiceHelper.loadSingle(selectedId, "cfm_draw_apply", "id, billstatus");
                queryLoanBill(applyBill);
            }
        } else if (("audit".equals(opKey) || "push2loanbill".equals(opKey)) && args.getOperationResult().isSuccess()) {
            //审核/推单成功后，刷新当前列表页面
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 根据选择的行，查询关联的贷款账单
     * 查不到贷款账单时给出提示
     * 查询到贷款账单时，打开贷款账单单据页面
     * @param applyBill 提款申请单
     */
    private void queryLoanBill(DynamicObject applyBill) {
        // 只有【提款申请】状态=已审核的单据,才允许查询下游贷款账单，否则给出提示
        if (!BillStatusEnum.AUDIT.getValue().equals(applyBill.getString("billstatus"))) {
            // Applications that are not audited get a tip and no lookup.
            getView().showTipNotification(CfmFormResourceEnum.DrawApplyBillList_1.loadKDString());
            return;
        }
        // 构建过滤条件
        QFilter applyFilter = new QFilter("drawapplybill", "=", applyBill.getPkValue());
        // The loan bill is found through its drawapplybill field; only id and loantype are
        // fetched, for opening the form.
        DynamicObject loanBill = QueryServiceHelper.queryOne("cfm_loanbill", "id, loantype", applyFilter.toArray());
        // 1、如果查不到相关贷款账单，弹出提示
        if (EmptyUtil.isEmpty(loanBill)) {
            getView().showTipNotification(CfmFormResourceEnum.DrawApplyBillList_2.loadKDString());
            return;
        }
        // 2、如果查询到了相关贷款账单,跳转到该贷款账单单据页面
        openLoanBill(loanBill);
    }

    /**
     * 打开贷款账单(单据页面)
     * @param loanBill 贷款账单
     */
    private void openLoanBill(DynamicObject loanBill) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(loanBill.getLong("id"));
        showParameter.setFormId(this.getFormId(loanBill));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The loan bill opens in view mode, so it cannot be edited from here.
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("isshowtoolbarap", "no");
        this.getView().showForm(showParameter);
    }

    /**
     * 获取表单Id
     */
    private String getFormId(DynamicObject loanBill) {
        String loanType = loanBill.getString("loantype");
        // The "_b_l" form is the default; entrust loans and linked lending open "_e_l" instead.
        String formId = "cfm_loanbill_b_l";
        if (LoanTypeEnum.ENTRUSTLOAN.getValue().equals(loanType) || LoanTypeEnum.LINKLEND.getValue()
                .equals(loanType)) {
            formId = "cfm_loanbill_e_l";
        }
        return formId;
    }
}

/*
 * Validates and follows up the "pushtointerestbill" operation on loan bill lists. Before it runs,
 * the selected bills are reloaded and checked one by one: product factor, confirm status, audit
 * status, draw type, and repayment way with its interest plan. Then pending change applications
 * and, on one list, a uniform creditor type are checked, and any failure shows a notification and
 * cancels. After success, the payable bills are serialized into a modal navigation form; its close
 * callback opens the matching batch interest bill in a new tab, and closing that refreshes the
 * list. Two callback action ids chain these steps.
 */
package kd.tmc.cfm.formplugin.loanbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 放款单列表
 */
public class LoanBillBatchList extends AbstractTmcBillBaseList {
    /**
     * Only these properties are loaded for the checks, so a new check that reads another field
     * must add it here. The dotted "productfactory.iscallint" reads a property of the referenced
     * product factory, and the "interest_entry" sub-fields feed the interest plan filter.
     */
    private static final String LOAN_BILL_PROPS = String.join(",", "id", "datasource", "billstatus", "drawtype", "confirmstatus",
            "productfactory", "creditortype", String.join(".", "productfactory", "iscallint"), "repaymentway", "org", "creditorg",
            "interest_entry", "interest_entry.intstate", "interest_entry.intway");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate to read the key; every other operation gets only the
        // base behaviour.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals("pushtointerestbill", operateKey)){
            checkPush2interestBill(args);
            // This runs whether or not the bill checks already cancelled, and cancels on its own
            // when any selected bill has a pending change application.
            isOnWayApply(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only a successful result opens the follow-up form, so a cancel from beforeDoOperation or
        // a failed operation leaves the list as it was.
        if (StringUtils.equals("pushtointerestbill", operateKey) && args.getOperationResult().isSuccess()) {
            // The bill form id of this list's show parameter later picks the organisation wording
            // in getOrgName.
            ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
            // 来源单据标识
            String srcFormId = parameter.getBillFormId();
            // 打开付息票据新增界面
            openIntBatchEdit(srcFormId);
        }
    }

    /**
     * The first four checks return at the first failing bill, so later bills and checkBankLoan are
     * skipped. The repayment-way check only cancels and keeps looping, so several messages can
     * appear and checkBankLoan still runs.
     */
    private void checkPush2interestBill(BeforeDoOperationEventArgs args){
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        // The selected primary keys are reloaded with LOAN_BILL_PROPS rather than read from the
        // list rows.
        DynamicObject[] loanBillDos = TmcDataServiceHelper.load("cfm_loanbill", LOAN_BILL_PROPS, new QFilter[]{
                new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        for (DynamicObject loanBillDO : loanBillDos) {
            // The message resource is chosen per bill from its "datasource", so the same failure
            // can show different texts for bills of different sources.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanBillDO.getString("datasource"));
            String billstatus = loanBillDO.getString("billstatus");
            String drawtype = loanBillDO.getString("drawtype");

            // 产品要素判断，转付息票据时产品要素中需勾选计息信息。
            DynamicObject productFactory = loanBillDO.getDynamicObject("productfactory");
            // A bill without a product factory passes this check; only a factory whose iscallint
            // is false rejects it.
            if (EmptyUtil.isNoEmpty(productFactory) && !(loanBillDO.getBoolean(String.join(".", "productfactory", "iscallint")))){
                this.getView().showTipNotification(bizResource.getProductIsCallint());
                args.setCancel(true);
                return;
            }
            // 确认状态判断
            if (!CfmBillCommonHelper.pushOpConfirmStatusValid(loanBillDO)){
                this.getView().showTipNotification(bizResource.getConfirmStatusError());
                args.setCancel(true);
                return;
            }
            //单据状态判断
            if(!StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())){
                this.getView().showErrorNotification(bizResource.getLbPushInterestBillError());
                args.setCancel(true);
                return;
            }
            //放款类型判断，CLOSEOUT与DRAWING类型不能转付息票据
            if(StringUtils.equals(drawtype, DrawTypeEnum.CLOSEOUT.getValue())
                    || StringUtils.equals(drawtype, DrawTypeEnum.DRAWING.getValue())){
                this.getView().showErrorNotification(bizResource.getLbLoanbillPushInterestBillError());
                args.setCancel(true);
                return;
            }
            //按还款方式判断能否转付息票据，提示后继续检查其余单据
            String repaymentWay = loanBillDO.getString("repaymentway");
            // Unlike the checks above, this branch sets cancel without returning.
            if(RepaymentWayEnum.isHbfx(repaymentWay)){
                this.getView().showErrorNotification(bizResource.getLbDedxPushInterestBillError());
                args.setCancel(true);
            } else if((RepaymentWayEnum.isBqhblsbq(repaymentWay) || RepaymentWayEnum.isDqhblsbq(repaymentWay))
                && CfmContractBillHelper.isPayIntByPlan(loanBillDO)){
                // 按计划付息时，付息计划中需有intstate为0的付息类型计划
                DynamicObjectCollection intPlanEntrys = loanBillDO.getDynamicObjectCollection("interest_entry");
                // Keeps plan entries whose intstate is "0" and whose intway equals the PAYINTERST
                // value. Example: entries (0, pay) and (1, pay) leave one match and pass; with no
                // such entry the operation is cancelled.
                List<DynamicObject> intPlans = intPlanEntrys.stream()
                        .filter(i -> "0".equals(i.getString("intstate"))
                                && InterestbillctgEnum.PAYINTERST.getValue().equals(i.getString("intway")))
                        .collect(Collectors.toList());
                if (intPlans.size() == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("到期还本，利随本清和定期还本，利随本清，没有付息类型的付息/收息计划，不能付息/收息。",
                            "LoanBillList_16", "tmc-cfm-formplugin"));
                    args.setCancel(true);
                }
            }
        }
        // 判断所选单据的债权人类型是否一致
        checkBankLoan(args, loanBillDos);
    }

    private void isOnWayApply(BeforeDoOperationEventArgs args) {
        // Only the first pending application's bill number is put into the message, even when
        // several are found.
        DynamicObjectCollection onWayApplys = LoanBillApplyHelper.queryOnWayApplyByIds(getSelectedIdList());
        if (EmptyUtil.isNoEmpty(onWayApplys)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据存在未审核或非已办理的变更单据%s，请先处理。", "LoanBillList_2",
                    "tmc-cfm-formplugin", new Object[]{onWayApplys.get(0).getString("billno")}));
            args.setCancel(true);
        }
    }

    /**
     * 当前列表为cfm_loanbill_b_l时，所选放款单的债权人须同为结算中心或同为非结算中心
     */
    private boolean checkBankLoan(BeforeDoOperationEventArgs args, DynamicObject[] loanBills) {
        // Only the "cfm_loanbill_b_l" list enforces the creditor rule; other lists accept a mix.
        if (StringUtils.equals("cfm_loanbill_b_l", this.getFormId())) {
            boolean isSettleCenterLoan = isAllSettleCenterLoan(loanBills);
            if (!isSettleCenterLoan(args, loanBills, isSettleCenterLoan)) {
                return false;
            }
        }
        return true;

    }

    /**
     * 所有放款单是否为结算中心借款：
     * true - 所有放款单都为结算中心借款
     * false - 存在非结算中心借款的放款单
     * @param loanBills 多个放款单
     * @return boolean
     */
    private static boolean isAllSettleCenterLoan(DynamicObject[] loanBills) {
        // An empty array gives true, since allMatch holds vacuously.
        return Arrays.stream(loanBills).allMatch(d -> StringUtils.equals(d.getString("creditortype"), CreditorTypeEnum.SETTLECENTER.getValue()));
    }

    /**
     * 是否结算中心借款：只能选择结算中心借款 或 非结算中心借款
     * @return boolean
     */
    private boolean isSettleCenterLoan(BeforeDoOperationEventArgs args, DynamicObject[] loanBills, boolean isSettleCenterLoan) {
        // 当选择的放款单既有结算中心借款又有非结算中心借款时，提示选择正确的放款单
        if (!isSettleCenterLoan && !Arrays.stream(loanBills).
                noneMatch(d -> StringUtils.equals(d.getString("creditortype"), CreditorTypeEnum.SETTLECENTER.getValue()))) {
            // Cancels only for a mix. Example: three bills with two settlement-centre creditors
            // give allMatch false and noneMatch false, so it cancels; three non-settlement bills
            // give noneMatch true and pass.
            this.getView().showTipNotification(ResManager.loadKDString("债权人需同时为结算中心或非结算中心。", "LoanBillBatchList_1", "tmc-cfm-formplugin"));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    // 获取当前列表视图所关联的元数据标识，通过标识直接判断当前处于何种列表界面
    private String getFormId(){
        // Uses the bill form id bound to the "billlistap" list control.
        BillList billList = this.getControl("billlistap");
        return billList.getBillFormId();
    }

    /**
     * 打开付息票据新增界面
     */
    protected void openIntBatchEdit(String srcFormId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("cfm_navigate_addnew");
        // 可结息的放款单数据
        DynamicObject[] loanBills = getLoanBills();
        // Serialized with the "ifm_loanbill" entity type whatever list the bills came from.
        String dJson = DynamicObjectSerializeUtil.serialize(loanBills, EntityMetadataCache.getDataEntityType("ifm_loanbill"));
        // 是否按付息计划付息
        boolean isPayIntByPlan = isPayIntByPlan(loanBills, srcFormId);
        // 放款单数据参数
        parameter.setCustomParam("loanbill", dJson);
        // 放款付息标识
        parameter.setCustomParam("loanInt", true);
        // Along with "loanInt", this marks the navigation form as opened from a loan bill list.
        parameter.setCustomParam("fromLoanBill", true);
        // 按付息计划付息
        parameter.setCustomParam("isPayIntByPlan", isPayIntByPlan);
        // 导航单据参数
        configBatchIntViewParam(parameter);
        // The action id is matched in closedCallBack; both places must change together.
        parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_FILTER"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss sc = new StyleCss();
        // Only the height is fixed; the modal otherwise uses default styling.
        sc.setHeight("340px");
        parameter.getOpenStyle().setInlineStyleCss(sc);
        this.getView().showForm(parameter);
    }

    /**
     * 配置导航单据参数
     */
    private void configBatchIntViewParam(FormShowParameter parameter) {
        BillList billList = this.getControl("billlistap");
        String formId = billList.getBillFormId();
        // The batch interest form id passed to the navigation form comes from the enum, looked up
        // by this list's form id together with "loan".
        BatchIntViewInfoEnum batchIntViewInfo = BatchIntViewInfoEnum.getInfoEnum(formId,"loan");
        // 批量付息/收息单据标识
        parameter.setCustomParam("formid", batchIntViewInfo.getFormId());
    }

    /**
     *  判断选中的单据是否都按计划付息
     */
    private boolean isPayIntByPlan(DynamicObject[] loanBills, String srcFormId) {
        // Collects the ids of bills that pay interest by plan; only the count is used afterwards.
        List<Long> ids = new ArrayList<>(loanBills.length);
        for (DynamicObject loanBill : loanBills) {
            boolean isPayIntByPlan = CfmContractBillHelper.isPayIntByPlan(loanBill);
            if (isPayIntByPlan){
                ids.add(loanBill.getLong("id"));
            }
        }
        // Mixed settings throw. Example: with three bills, one by plan gives 0 < 1 < 3 and throws;
        // zero returns false; three returns true.
        if (ids.size() > 0 && ids.size() < loanBills.length){
            String message = String.format(ResManager.loadKDString("所选单据%s组织的按付息计划付息的参数不一致，不能批量付息/收息。",
                    "LoanBillBatchList_2", "tmc-cfm-formplugin"), getOrgName(srcFormId));
            throw new TmcBizException(TmcErrorCode.COMMON, message);
        }
        return ids.size() == loanBills.length;
    }

    /**
     * The label names the organisation role in the mismatch message; any source id not listed gets
     * the generic borrower label.
     */
    private String getOrgName(String srcFormId){
        switch (srcFormId){
            case "cim_invest_loanbill":
                return ResManager.loadKDString("债权人", "LoanBillBatchList_3", "tmc-cfm-formplugin");
            case "cfm_loanbill_bond":
                return ResManager.loadKDString("发行人", "LoanBillBatchList_4", "tmc-cfm-formplugin");
            case "ifm_loanbill":
                return ResManager.loadKDString("借款单位", "LoanBillBatchList_5", "tmc-cfm-formplugin");
            default:
                return ResManager.loadKDString("借款人", "LoanBillBatchList_6", "tmc-cfm-formplugin");
        }
    }

    /**
     * 获取可结息的放款单，没有时抛出异常
     */
    protected DynamicObject[] getLoanBills() {
        // 获取选中的放款单
        DynamicObject[] loanBills = LoanBillRepository.getLoanBillsByPayInt(getSelectedIdList().toArray());
        // The repository returns only bills that qualify for interest, so a selection of only
        // ineligible bills ends here with the message.
        if (loanBills.length <= 0) {
            String message = ResManager.loadKDString("已放款或已部分收回或已还清的放款单可以操作结息。", "LoanBillBatchList_0", "tmc-cfm-formplugin");
            throw new TmcBizException(TmcErrorCode.COMMON, message);
        }
        return loanBills;
    }

    /**
     * 关闭回调事件：导航界面返回后打开批量付息单据，批量付息单据关闭后刷新列表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Return data is null when the navigation form closes without a choice, and then nothing
        // opens.
        if (StringUtils.equals("CLOSE_BAKE_KEY_FILTER", evt.getActionId()) && null != evt.getReturnData()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            // 按当前列表设置批量付息单据标识
            initShowParameter(parameter);
            parameter.setCustomParam("navparam", evt.getReturnData());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // A second action id, so closing the batch bill falls into the refresh branch rather
            // than reopening it.
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_EXIST"));
            this.getView().showForm(parameter);
        } else if (StringUtils.equals("CLOSE_BAKE_KEY_EXIST", evt.getActionId())){
            BillList billList = this.getControl("billlistap");
            // The refresh shows state changes made through the batch interest bill.
            billList.refresh();
        }
    }

    private void initShowParameter(FormShowParameter parameter){
        // Reads the form id from the view's show parameter through the helper, not from the
        // "billlistap" control. It then maps each supported list to its batch interest form, and
        // the default case leaves the parameter untouched.
        String formId = CfmBillCommonHelper.getFormIdByShowParameter(this.getView());
        switch (formId){
            case "cfm_loanbill_b_l":
                parameter.setFormId("cfm_intbill_batch_b");
                parameter.setCustomParam("formid", "cfm_intbill_batch_b");
                break;
            case "cfm_loanbill_e_l":
                parameter.setFormId("cfm_intbill_batch_e");
                parameter.setCustomParam("formid", "cfm_intbill_batch_e");
                break;
            case "cim_invest_loanbill":
                parameter.setFormId("cfm_intbill_batch_invest");
                parameter.setCustomParam("formid", "cfm_intbill_batch_invest");
                break;
            case "cfm_loanbill_bond":
                parameter.setFormId("cfm_intbill_batch_bond");
                parameter.setCustomParam("formid", "cfm_intbill_batch_bond");
                break;
            case "ifm_loanbill":
                parameter.setFormId("ifm_intbill_batch_loan");
                parameter.setCustomParam("formid", "ifm_intbill_batch_loan");
                break;
            default:
                break;
        }
    }
}

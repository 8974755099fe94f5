/*
 * Builds and edits the amortization schedule of a fee-share bill from its source loan bill.
 * createEntryDatas loads the loan, works out the fee total, the opening balance, the rate and the
 * share type, and asks CostShareServiceHelper for the periods. batchCreateEntrys then replaces
 * every unlocked entry row and keeps the locked ones. The schedule is rebuilt when a new bill is
 * bound, when sharefrequency changes and after a successful calculation operation. Adjustment
 * amounts recompute the actual amounts on the row or the header, and the clearlab button, after
 * confirmation, resets the adjustments on unlocked rows.
 */
package kd.tmc.cfm.formplugin.feeshare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.bean.CalcInterestSegmRequest;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.bean.CostShareInfo;
import kd.tmc.fbp.common.bean.CostShareParamBean;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.ShareTypeEnum;
import kd.tmc.fbp.common.helper.CostShareServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 费用分摊新增编辑插件
 */
public class FeeShareEdit extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(FeeShareEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // clearlab is a clickable label handled in click, with its confirmation answered in
        // confirmCallBack.
        this.addClickListeners("clearlab");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs for every bound bill, while the schedule is generated only for a new one; an
        // existing bill keeps its saved rows.
        this.setDefaultVal();

        if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()) {
            createEntryDatas();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult operationResult = args.getOperationResult();
        // A failed or missing result leaves the form as it is, so a failed calculation does not
        // wipe the rows.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }

        switch (args.getOperateKey()) {
            case "calculation":
                // The operation's own message is hidden; batchCreateEntrys shows its own success
                // notice, but only when it produced rows.
                operationResult.setShowMessage(false);
                this.createEntryDatas();
                break;
            case "unaudit":
                // After unaudit the bill is reloaded with refresh.
                this.getView().invokeOperation("refresh");
                break;
            case "audit":
                this.setDefaultVal();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("calculation".equals(op.getOperateKey())) {
            // Passes isedit = 1 in the calculation operation's option variables before it runs.
            op.getOption().setVariableValue("isedit", "1");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("clearlab".equals(((Control) evt.getSource()).getKey())) {
            // 先判断一下是否存在调整标志摊销
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            // Only unlocked rows with a non-empty adjustment count; if none exists, a tip is shown
            // instead of the confirmation.
            boolean isAdjust = false;
            for (int i = 0; i < entryRowCount; i++) {
                boolean isLock = (boolean) this.getModel().getValue("e_islock", i);
                BigDecimal adjustAmt = (BigDecimal) this.getModel().getValue("e_adjustmentamount", i);
                // 1.未锁定；2.有调整金额(正负)
                if (!isLock && EmptyUtil.isNoEmpty(adjustAmt)) {
                    isAdjust = true;
                    break;
                }
            }
            if (isAdjust) {
                this.getView().showConfirm(CfmFormResourceEnum.FeeShareEdit_0.loadKDString(),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearlab", this));
                return;
            }
            this.getView().showTipNotification(CfmFormResourceEnum.FeeShareEdit_1.loadKDString());
            return;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The reset only happens when the dialog opened by clearlab is answered Yes.
        if ("clearlab".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 逐行去除调整标志
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            // The per-row writes are made between beginInit and endInit. The actual amount is set
            // directly here rather than left to the e_adjustmentamount handler, and updateView
            // then refreshes the grid.
            getModel().beginInit();
            for (int i = 0; i < entryRowCount; i++) {
                boolean isLock = (boolean) this.getModel().getValue("e_islock", i);
                BigDecimal adjustAmt = (BigDecimal) this.getModel().getValue("e_adjustmentamount", i);
                // 1.未锁定；2.有调整金额(正负)
                if (!isLock && EmptyUtil.isNoEmpty(adjustAmt)) {
                    getModel().setValue("e_adjustmentamount", 0, i);
                    // Actual amount goes back to the plain share amount, for example 1,000 with an
                    // adjustment of -50 returns from 950 to 1,000.
                    getModel().setValue("e_actualamount", getModel().getValue("e_shareamount", i), i);
                }
            }
            getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        switch (prop) {
            case "e_adjustmentamount":
                adjustAmount();
                break;
            case "sharefrequency":
                this.createEntryDatas();
                break;
            case "adjustmentamount":
                headAdjustmentamount();
                break;
            default:
                break;
        }
    }

    private void headAdjustmentamount() {
        BigDecimal shareAmt = (BigDecimal) this.getModel().getValue("shareamount");
        BigDecimal adjustAmt = (BigDecimal) this.getModel().getValue("adjustmentamount");
        // Header actual amount is share plus adjustment; a negative adjustment lowers it, for
        // example 30,000 + (-500) = 29,500.
        this.getModel().setValue("actualamount", shareAmt.add(adjustAmt));
    }

    private void adjustAmount() {
        // Uses the grid's current row, the one being edited, and writes share plus adjustment into
        // its e_actualamount.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        BigDecimal shareAmt = (BigDecimal) this.getModel().getValue("e_shareamount", entryCurrentRowIndex);
        BigDecimal adjustAmt = (BigDecimal) this.getModel().getValue("e_adjustmentamount", entryCurrentRowIndex);
        this.getModel().setValue("e_actualamount", shareAmt.add(adjustAmt), entryCurrentRowIndex);
    }

    private void createEntryDatas() {
        // 获取贷款单
        Long loandId = (Long) getModel().getValue("sourcebillid");
        // Without a source loan bill there is nothing to build, and existing rows are left
        // untouched.
        if (EmptyUtil.isEmpty(loandId)) {
            return;
        }

        Map<String, Object> valMap = new HashMap<>(16);
        DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loandId, "cfm_loanbill",
                "productfactory,startintdate,expiredate,basis,drawamount,loanrate,bizdate,interesttype,rateadjust_entry.ra_yearrate");
        // 获取产品要素配置
        DynamicObject factory = loanBill.getDynamicObject("productfactory");
        Date startDate = loanBill.getDate("startintdate");
        // 放款日期
        valMap.put("bizdate", startDate);

        // 判断是否存在已锁定，获取上一个向后顺延days
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        startDate = CostShareServiceHelper.getStartDate(entrys, startDate, factory);

        // 到期日从贷款单获取
        Date endDate = loanBill.getDate("expiredate");
        valMap.put("expiredate", endDate);
        // 生成分摊日期段
        List<Pair<Date, Date>> dateList = CostShareServiceHelper.getDateList(factory, startDate, endDate, (String) this
                .getModel().getValue("sharefrequency"));
        // 贷款总额
        BigDecimal amount = loanBill.getBigDecimal("drawamount");
        valMap.put("amount", amount);

        // 获取费用分摊单中的组织信息
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        // 费用总额
        BigDecimal feeAmount = CostShareServiceHelper.getFeeAmount((Long) getModel().getValue("sourcebillid"),
                org.getLong("id"), currency.getLong("id"), "cfm");
        valMap.put("feeamount", feeAmount);

        // 期初待摊金额：贷款总额减去费用总额
        BigDecimal initCcbAmt = amount.subtract(feeAmount);

        // 计算已锁定分摊信息的本息金额
        BigDecimal hasActualAmount = BigDecimal.ZERO;
        List<DynamicObject> lockEntrys = entrys.stream().filter(entry -> entry.getBoolean("e_islock")).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(lockEntrys)) {
            // Locked share amounts are rounded to the currency precision, HALF_UP, before summing,
            // so 1234.565 at precision 2 counts as 1234.57. Locked rows of 5,000 and 5,000 raise
            // the 970,000 above to 980,000.
            hasActualAmount = lockEntrys.stream().map(entry -> entry.getBigDecimal("e_shareamount")
                    .setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
            // 留有待摊余额
            initCcbAmt = initCcbAmt.add(hasActualAmount);
        }

        String shareType = getShareType(loandId);
        String interestType = loanBill.getString("interesttype");
        BigDecimal loanRate = loanBill.getBigDecimal("loanrate");
        // 如果利息类型为浮动利率，利率从利率调整分录获取
        if (InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
            DynamicObjectCollection rateJustEntrys = loanBill.getDynamicObjectCollection("rateadjust_entry");
            if (EmptyUtil.isNoEmpty(rateJustEntrys)) {
                // Only the first rate adjustment row is used; with no rows the loan's own loanrate
                // stays.
                loanRate = rateJustEntrys.get(0).getBigDecimal("ra_yearrate");
            }
        }
        valMap.put("loanrate", loanRate);
        valMap.put("interesttype", interestType);
        // The model keeps the rate as a percentage, while the calculation receives the fraction,
        // for example 4.35 becomes 0.0435.
        loanRate = loanRate.divide(Constants.ONE_HUNDRED);
        String basis = loanBill.getString("basis");
        valMap.put("basis", basis);
        // Header values are written without marking the bill as changed.
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), valMap);

        BasisEnum basisEnum = BasisEnum.getEnum(basis);
        // 分摊结果集合
        List<CostShareInfo> costShareInfoList = new ArrayList<>();
        Map<Date, BigDecimal> interestAmtMap = new HashMap<>();
        try {
            // 直线摊销时金额取未被锁定行分摊的费用
            if (ShareTypeEnum.isStraight(shareType)) {
                // For straight-line sharing the fee not yet shared by locked rows replaces the draw
                // amount as the amount to share.
                amount = feeAmount.subtract(hasActualAmount);
            }
            // 设置计算参数
            CostShareParamBean bean = new CostShareParamBean();
            bean.setDateList(dateList);
            bean.setAmount(amount);
            bean.setInitCcbAmt(initCcbAmt);
            bean.setRate(loanRate);
            bean.setBasisEnum(basisEnum);
            bean.setAmtPrecision(currency.getInt("amtprecision"));
            bean.setShareType(shareType);
            // Interest per period is requested only when a rate exists; otherwise the interest map
            // stays empty.
            if (EmptyUtil.isNoEmpty(loanRate)) {
                CalcInterestSegmRequest request = new CalcInterestSegmRequest();
                request.setLoanBillId(loandId);
                // 结束日期要比计算截止日期早一天
                dateList.forEach(p -> request.addDateParam(p.getLeft(), DateUtils.getNextDay(p.getRight(), 1)));
                List<IntBillExtInfo> intBillInfos = InterestCalcHelper.calcLoanBillSegmInt(request);
                // The map is keyed by each period's begin date, and a duplicate begin date keeps
                // the later amount.
                interestAmtMap = intBillInfos.stream().collect(Collectors.toMap(IntBillExtInfo::getBeginDate, IntBillExtInfo::getAmount, (oldVal, newVal) -> newVal));
            }
            bean.setInterestAmtMap(interestAmtMap);
            // 获取分摊结果
            costShareInfoList = CostShareServiceHelper.getCostShareList(bean);
            // 处理币种精度导致的尾差异
            CostShareServiceHelper.dealCurrencyTailDiff(costShareInfoList, feeAmount.subtract(hasActualAmount), currency.getInt("amtprecision"));
        } catch (KDBizException e) {
            logger.error(e);
            this.getView().showTipNotification(e.getMessage());
            // On a business exception the message is shown and the rows are not rebuilt, so the
            // current schedule stays.
            return;
        }
        this.batchCreateEntrys(costShareInfoList);
    }

    private void batchCreateEntrys(List<CostShareInfo> costShareInfoList) {
        // An empty result deletes nothing, so the old schedule survives.
        if (EmptyUtil.isEmpty(costShareInfoList)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The dirty flag is saved here and restored at the end, so generating rows alone does not
        // mark the bill as changed.
        boolean dataChanged = model.getDataChanged();
        model.beginInit();
        // 只删除未锁定的行
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        Set<Integer> rowIdx = new HashSet<>();
        for (int i = 0; i < entryRowCount; i++) {
            if (!(boolean) getModel().getValue("e_islock", i)) {
                rowIdx.add(i);
            }
        }
        if (rowIdx.size() > 0) {
            // Locked rows stay in the grid, and the new rows are added after them.
            getModel().deleteEntryRows("entryentity", rowIdx.stream().mapToInt(Integer::intValue).toArray());
        }
        TableValueSetter vs = new TableValueSetter();
        vs.addField("e_period");
        vs.addField("e_startdate");
        vs.addField("e_enddate");
        vs.addField("e_day");
        vs.addField("e_accrualinterest");// 计提利息
        vs.addField("e_payinterest");// 摊销利息
        vs.addField("e_shareamount");// 分摊金额
        vs.addField("e_actualamount");
        // 获取内部收益率
        BigDecimal ytm = BigDecimal.ZERO;
        for (CostShareInfo info : costShareInfoList) {
            // irr takes the last non-null ytm in the list, or zero if none has one.
            ytm = info.getYtm() != null ? info.getYtm() : ytm;
            String startDateStr = DateUtils.formatString(info.getStartDate(), "yyyy-MM-dd");
            String endDateStr = DateUtils.formatString(info.getEndDate(), "yyyy-MM-dd");
            // Column order must match the addField calls above. The period label joins both
            // formatted dates with "-", and share and actual amounts start equal because no
            // adjustment is applied yet.
            Object[] rowData = new Object[]{startDateStr + "-" + endDateStr, info.getStartDate(), info.getEndDate(), info.getDays(), info.getEiInterestAmt(), info.getAiInterestAmt(), info.getAmAmt(), info.getAmAmt()};
            vs.addRow(rowData);
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
        // irr is stored as a percentage, so a ytm of 0.052 becomes 5.2.
        model.setValue("irr", ytm.multiply(Constants.ONE_HUNDRED));
        getModel().setDataChanged(dataChanged);
        this.getView().showSuccessNotification(CfmFormResourceEnum.FeeShareEdit_2.loadKDString());
    }

    /**
     * Copies sharefrequency, irr, feeamount and freesharetype into their h-prefixed fields, then
     * restores the dirty flag. It runs after binding and after a successful audit.
     */
    private void setDefaultVal() {
        boolean dataChanged = this.getModel().getDataChanged();
        this.getModel().setValue("hsharefrequency", this.getModel()
                .getValue("sharefrequency"));
        this.getModel().setValue("hirr", this.getModel()
                .getValue("irr"));
        this.getModel().setValue("hfeeamount", this.getModel().
                getValue("feeamount"));
        this.getModel().setValue("hfreesharetype", this.getModel()
                .getValue("freesharetype"));
        this.getModel().setDataChanged(dataChanged);
    }

    private String getShareType(Long srcId) {
        // 从费用单上获取分摊方式
        DynamicObjectCollection feeBills = CostShareServiceHelper.getFeeBills(Collections.singleton(srcId));
        // When fee bills exist for the loan, the first one's sharetype overwrites freesharetype
        // without marking a change. Otherwise the form's current value is returned, which may be
        // null.
        if (EmptyUtil.isNoEmpty(feeBills)) {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                    "freesharetype", feeBills.get(0).getString("sharetype"));
        }
        return (String) getModel().getValue("freesharetype");
    }

}

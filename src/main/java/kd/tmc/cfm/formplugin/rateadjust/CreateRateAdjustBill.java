/*
 * Builds rate adjustment bills in batch from loan contracts picked on a form. For each contract id
 * it loads the contract and fills a header with before and after rate settings. It adds one entry
 * row for each qualifying drawdown bill, then saves every bill in one operation. The header and
 * every row read the same returnDataMap, and its isAdjustToFloat flag switches both between
 * copying the current settings and applying the newly chosen floating terms. The paramMap strings
 * formId, dataSrc and dataSource decide which entities are loaded and created.
 */
package kd.tmc.cfm.formplugin.rateadjust;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.common.enums.AdjustEleEnum;
import kd.tmc.cfm.common.enums.BatchRateAdjustViewInfoEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.enums.RateSignEnum;
import kd.tmc.cfm.common.helper.RateAdjustHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description ：利率调整单相关
 */
public class CreateRateAdjustBill {
    /**
     * Properties loaded for each cfm_loanbill in getLoanBills. Every drawdown property read later,
     * such as startloanrate, rateresetdays or loantype, has to be in this list so the loaded
     * objects carry it.
     */
    private static final String[] drawProps = new String[]{"id", "billno", "loanrate", "ratesign",
            "startloanrate", "repaymentway", "ratefloatpoint", "drawamount", "notrepayamount", "settleintmode", "interestsettledplan", "interesttype",
            "rateresetdays", "rateadjuststyle", "loantype", "referencerate", "rateadjustcycletype", "rateadjustcycle", "currency", "issofrrate", "datasource"};

    /**
     * 创建利率调整单 - 批量创建
     * @param returnDataMap 利率调整界面参数
     * @param paramMap 页面基本信息参数
     * @return 生成的利率调整单，未选择合同时返回null
     */
    public static List<DynamicObject> createRateAdjustBill(Map<String, Object> returnDataMap, Map<String, String> paramMap) {
        // contractbill holds a JSON array of contract ids. When it is blank, null is returned and
        // nothing is saved.
        String contractBillIdStr = (String) returnDataMap.get("contractbill");
        if (EmptyUtil.isEmpty(contractBillIdStr)) {
            return null;
        }
        // For example "[101,102]" gives two ids, so two bills are built and saved together.
        List<Long> contractIds = SerializationUtils.fromJsonStringToList(contractBillIdStr, Long.class);
        List<DynamicObject> rateAdjustBills = new ArrayList<>(contractIds.size());
        // Resolved once, so every bill in this call is created and saved under the same parent
        // entity id.
        BatchRateAdjustViewInfoEnum viewInfoEnum = getViewInfoEnum(paramMap);

        for (Long contractId : contractIds) {
            // A dataSource of "bond" loads from cfm_loancontract_bo. Any other value, including
            // null, loads from cfm_loancontractbill.
            DynamicObject contractBill = TmcDataServiceHelper.loadSingle(contractId, "bond".equals(paramMap.get("dataSource"))? "cfm_loancontract_bo" : "cfm_loancontractbill");
            DynamicObject rateAdjust = createRateAdjust(returnDataMap, contractBill, paramMap, viewInfoEnum);
            if(rateAdjust == null){
                continue;
            }
            rateAdjustBills.add(rateAdjust);
        }

        // The save runs once, after the loop. If getLoanBills throws for any contract, the loop
        // ends early and none of the bills built so far are saved.
        TmcOperateServiceHelper.execOperate("save", viewInfoEnum.getParentEntityId(), rateAdjustBills.toArray(new DynamicObject[0]), OperateOption.create());
        return rateAdjustBills;
    }

    /**
     * Only a dataSrc of "rateAdjust" looks the form id up as a rate adjust form. Every other
     * value, including null, treats formId as a contract list form.
     */
    private static BatchRateAdjustViewInfoEnum getViewInfoEnum(Map<String, String> paramMap) {
        String formId = paramMap.get("formId");
        String dataSrc = paramMap.get("dataSrc");
        if ("rateAdjust".equals(dataSrc)){
            //利率调整触发生成利率调整单
            return BatchRateAdjustViewInfoEnum.getInfoEnumByFormId(formId);
        }else{
            //合同列表触发生成利率调整单
            return BatchRateAdjustViewInfoEnum.getInfoEnumByContractFormId(formId);
        }
    }

    private static DynamicObject createRateAdjust(Map<String, Object> returnDataMap, DynamicObject contractBill, Map<String, String> paramMap, BatchRateAdjustViewInfoEnum viewInfoEnum) {
        // intdate must be a "yyyy-MM-dd" string. The same value is parsed again in setAdjustEntry
        // for the rows.
        Date intDate = DateUtils.stringToDate((String) returnDataMap.get("intdate"), "yyyy-MM-dd");
        DynamicObject referenceRate = (DynamicObject) returnDataMap.get("referencerate");
        // A missing or empty flag counts as false. Any other value must be a Boolean for the cast
        // to succeed.
        boolean isAdjustToFloat =  EmptyUtil.isEmpty(returnDataMap.get("isAdjustToFloat")) ?  false : (boolean) returnDataMap.get("isAdjustToFloat");
        String rateAdjustStyle = (String) returnDataMap.get("rateadjuststyle");
        String rateAdjustCycleType = (String) returnDataMap.get("rateadjustcycletype");
        // The value is unboxed to int, so a missing rateadjustcycle throws a NullPointerException
        // here.
        int rateAdjustCycle = (int) returnDataMap.get("rateadjustcycle");
        Date rateAdjustDate = (Date) returnDataMap.get("rateadjustdate");
        String settleIntMode = (String) returnDataMap.get("settleintmode");
        // A blank settlement mode falls back to gdpljx. setAdjustEntry repeats the same default.
        settleIntMode = EmptyUtil.isNoEmpty(settleIntMode) ? settleIntMode : SettleIntModeEnum.gdpljx.getValue();
        DynamicObject interestSettledPlan = (DynamicObject) returnDataMap.get("interestsettledplan");

        // The new bill belongs to the parent entity chosen by viewInfoEnum and starts in SAVE
        // status.
        DynamicObject rateAdjust = BusinessDataServiceHelper.newDynamicObject(viewInfoEnum.getParentEntityId());
        rateAdjust.set("billstatus", BillStatusEnum.SAVE.getValue());
        rateAdjust.set("loancontractbill", contractBill);
        rateAdjust.set("adjusteffectdate", intDate);
        rateAdjust.set("creator", RequestContext.get().getCurrUserId());
        rateAdjust.set("datasource", paramMap.get("dataSource"));
        String formId = paramMap.get("formId");
        // Both bond form ids mark the bill ADJUSTLOAN. Every other form marks it ADJUSTCONTRACT.
        if ("cfm_rateadjustbill_bond".equals(formId) || "cfm_loancontract_bo".equals(formId)) {
            rateAdjust.set("adjustele", AdjustEleEnum.ADJUSTLOAN.getValue());
        } else {
            rateAdjust.set("adjustele", AdjustEleEnum.ADJUSTCONTRACT.getValue());
        }

        // The after values come from the returned data, while the fields below copy the contract's
        // current state.
        setAfterProps(contractBill, returnDataMap, paramMap, rateAdjust, isAdjustToFloat);
        rateAdjust.set("productfactory", contractBill.getLong("productfactory.id"));
        rateAdjust.set("org", contractBill.getDynamicObject("org"));
        // creditorg is left unset only for the cfm_rateadjustbill_bond form.
        if (!"cfm_rateadjustbill_bond".equals(formId)) {
            rateAdjust.set("creditorg", contractBill.getDynamicObject("creditorg"));
        }
        rateAdjust.set("creditortype", contractBill.getString("creditortype"));

        rateAdjust.set("interestrate", contractBill.getBigDecimal("interestrate"));
        rateAdjust.set("currency", contractBill.getDynamicObject("currency"));
        rateAdjust.set("amount", contractBill.getBigDecimal("amount"));
        rateAdjust.set("drawamount", contractBill.getBigDecimal("drawamount"));
        rateAdjust.set("notrepayamount", contractBill.getBigDecimal("notrepayamount"));
        // When switching to float, the before side already shows the chosen reference rate, and
        // the before cycle key and value are cleared. Otherwise all of them are copied from the
        // contract.
        rateAdjust.set("refrate", isAdjustToFloat ? referenceRate : contractBill.getDynamicObject("referencerate"));
        rateAdjust.set("rateadjustkey", isAdjustToFloat? null : contractBill.getString("rateadjustcycletype"));
        rateAdjust.set("rateadjustval", isAdjustToFloat? null : contractBill.getInt("rateadjustcycle"));
        rateAdjust.set("afterrateadjustkey", isAdjustToFloat? rateAdjustCycleType : contractBill.getString("rateadjustcycletype"));
        rateAdjust.set("afterrateadjustval", isAdjustToFloat? rateAdjustCycle : contractBill.getInt("rateadjustcycle"));
        // When switching to float, the before side is reset to ADD with a zero float point, so the
        // chosen sign and point appear only as after values.
        rateAdjust.set("ratesign", isAdjustToFloat? RateSignEnum.ADD.getValue() : contractBill.getString("ratesign"));
        rateAdjust.set("ratefloatpoint", isAdjustToFloat? BigDecimal.ZERO : contractBill.getBigDecimal("ratefloatpoint"));

        // Style and adjust date are stored on the header only when switching to float.
        if (isAdjustToFloat) {
            rateAdjust.set("isadjusttofloat", true);
            rateAdjust.set("rateadjuststyle", rateAdjustStyle);
            rateAdjust.set("rateadjustdate", rateAdjustDate);
        }
        rateAdjust.set("beforeinteresttype", contractBill.getString("interesttype"));
        String repayWay = contractBill.getString("repaymentway");
        // A blank repayment way is stored as bqhbdqhx.
        rateAdjust.set("repaymentway", EmptyUtil.isEmpty(repayWay) ? RepaymentWayEnum.bqhbdqhx.getValue() : repayWay);
        // This check reads the raw contract value, not the defaulted one. A blank repayment way
        // therefore fails isZdyhk and gets gdpljx.
        if(RepaymentWayEnum.isZdyhk(contractBill.getString("repaymentway"))){
            rateAdjust.set("settleintmode", settleIntMode);
        }else{
            rateAdjust.set("settleintmode", SettleIntModeEnum.gdpljx.getValue());
        }
        rateAdjust.set("interestsettledplan",  interestSettledPlan);
        setAdjustEntry(contractBill,returnDataMap,rateAdjust,isAdjustToFloat);
        return rateAdjust;
    }

    /**
     * For non-bond sources, a fixed or agreed contract that is not switching to float receives
     * only an after fixed rate. Every other case receives an after reference rate, sign and float
     * point, and copies the contract's issofrrate. For bond sources the flag is ignored: bondtype
     * "floatratebond" takes the reference fields and every other bond type takes the fixed rate.
     */
    private static void setAfterProps(DynamicObject contractBill, Map<String, Object> returnDataMap, Map<String, String> paramMap, DynamicObject rateAdjust, boolean isAdjustToFloat) {
        BigDecimal interestRate = (BigDecimal) returnDataMap.get("interestrate");
        DynamicObject referenceRate = (DynamicObject) returnDataMap.get("referencerate");
        BigDecimal rateFloatPoint = (BigDecimal) returnDataMap.get("ratefloatpoint");
        String rateSign = (String) returnDataMap.get("ratesign");

        if (!"bond".equals(paramMap.get("dataSource"))) {
            String interestType = contractBill.getString("interesttype");
            if ((InterestTypeEnum.isFixed(interestType) || InterestTypeEnum.isAgree(interestType))
                    && !isAdjustToFloat) {
                rateAdjust.set("afterinterestrate", interestRate);
            } else {
                rateAdjust.set("afterrefrate", referenceRate);
                rateAdjust.set("afterratesign", rateSign);
                rateAdjust.set("afterratefloatpoint", rateFloatPoint);
                rateAdjust.set("issofrrate", contractBill.getBoolean("issofrrate"));
            }
        } else {
            if ("floatratebond".equals(contractBill.getString("bondtype"))) {
                rateAdjust.set("afterrefrate", referenceRate);
                rateAdjust.set("afterratesign", rateSign);
                rateAdjust.set("afterratefloatpoint", rateFloatPoint);
            } else {
                rateAdjust.set("afterinterestrate", interestRate);
            }
        }
    }

    /**
     * Adds one entry row for each drawdown returned by getLoanBills. Each row's before side comes
     * from the drawdown or its latest earlier adjustment, and its after side comes from
     * returnDataMap.
     */
    private static void setAdjustEntry(DynamicObject contractBill, Map<String, Object> returnDataMap, DynamicObject rateAdjust, boolean isAdjustToFloat) {
        Date intDate = DateUtils.stringToDate((String) returnDataMap.get("intdate"), "yyyy-MM-dd");
        BigDecimal afterLoanRate = (BigDecimal) returnDataMap.get("interestrate");
        String afterRateSign = (String) returnDataMap.get("ratesign");
        BigDecimal afterRateFloatPoint = (BigDecimal) returnDataMap.get("ratefloatpoint");
        DynamicObject afterReferenceRate = (DynamicObject) returnDataMap.get("referencerate");
        String afterRateAdjustStyle = (String) returnDataMap.get("rateadjuststyle");
        String afterRateAdjustCycleType = (String) returnDataMap.get("rateadjustcycletype");
        int afterRateAdjustCycle = (int) returnDataMap.get("rateadjustcycle");
        Date rateAdjustDate = (Date) returnDataMap.get("rateadjustdate");
        String settleIntMode = (String) returnDataMap.get("settleintmode");
        settleIntMode = EmptyUtil.isNoEmpty(settleIntMode) ? settleIntMode : SettleIntModeEnum.gdpljx.getValue();
        DynamicObject interestSettledPlan = (DynamicObject) returnDataMap.get("interestsettledplan");

        DynamicObjectCollection entry = rateAdjust.getDynamicObjectCollection("entry");
        DynamicObject[] loanBills = getLoanBills(contractBill);
        // Keyed by drawdown id. Drawdowns with no earlier adjustment have no usable entry and keep
        // their own values.
        Map<Long, Map<String, Object>> loanIdAdjustInfoMap = RateAdjustHelper.getLoanIdAdjustInfoMap(loanBills);
        DynamicObject contractCurrency = contractBill.getDynamicObject("currency");

        for (DynamicObject loanBill : loanBills) {
            Date adjustDate = intDate;
            long loanId = loanBill.getLong("id");
            String rateSign = loanBill.getString("ratesign");
            BigDecimal rateFloatPoint = loanBill.getBigDecimal("ratefloatpoint");
            DynamicObject referenceRate = loanBill.getDynamicObject("referencerate");
            String rateAdjustCycleType = loanBill.getString("rateadjustcycletype");
            int rateAdjustCycle = loanBill.getInt("rateadjustcycle");
            BigDecimal beforeLoanRate =loanBill.getBigDecimal("loanrate");

            // A drawdown adjusted before cannot take effect earlier than the day after that
            // adjustment. If the last adjustment took effect on day D and intDate is on or before
            // D+1, the row uses D+1; a later intDate is kept. The before sign, float point,
            // reference rate and rate are then taken from that adjustment instead of the drawdown.
            if (EmptyUtil.isNoEmpty(loanIdAdjustInfoMap.get(loanId))) {
                Map<String, Object> adjustInfoMap = loanIdAdjustInfoMap.get(loanId);
                Date lastAdjustDate = DateUtils.getNextDay((Date) adjustInfoMap.get("adjustdate"), 1);
                adjustDate = intDate.compareTo(lastAdjustDate) > 0 ? intDate : lastAdjustDate;
                // toString requires ratesign to be present in the adjustment info.
                rateSign = adjustInfoMap.get("ratesign").toString();
                rateFloatPoint = (BigDecimal) adjustInfoMap.get("ratefloatpoint");
                referenceRate = (DynamicObject) adjustInfoMap.get("referencerate");
                beforeLoanRate = (BigDecimal)  adjustInfoMap.get("loanrate");
            }
            DynamicObject loanCurrency = loanBill.getDynamicObject("currency");
            //判断提款单币种与主合同币种是否相同，不同时不回显调整后的利率基准，调整后利率置零
            boolean isDiffCurrency = !contractCurrency.getString("number").equals(loanCurrency.getString("number"));

            DynamicObject entryRow = entry.addNew();
            entryRow.set("ldrawbill", loanBill);
            entryRow.set("ldrawamount", loanBill.getBigDecimal("drawamount"));
            entryRow.set("lnotrepayamount", loanBill.getBigDecimal("notrepayamount"));
            entryRow.set("loancurrency", loanBill.getDynamicObject("currency"));
            entryRow.set("lisadjust", true);
            entryRow.set("ladjusteffectdate", adjustDate);
            entryRow.set("lloanrate", beforeLoanRate);
            entryRow.set("afterlloanrate", afterLoanRate);

            // Same reset as the header: when switching to float, the before side of each row
            // becomes ADD with a zero float point.
            entryRow.set("lratesign", isAdjustToFloat? RateSignEnum.ADD.getValue() : rateSign);
            entryRow.set("lratefloatpoint",  isAdjustToFloat? BigDecimal.ZERO : rateFloatPoint);
            entryRow.set("afterlratesign", afterRateSign);
            entryRow.set("afterlratefloatpoint", afterRateFloatPoint);

            // 只有当利率调整的币种与合同的币种一致的时候，才可将明细中的利率基准回显为调整后的利率基准
            entryRow.set("lrefrate", isAdjustToFloat ? afterReferenceRate : referenceRate);
            entryRow.set("afterlrefrate",  isDiffCurrency ? null : afterReferenceRate);
            entryRow.set("lissofrrate", loanBill.getBoolean("issofrrate"));

            // && binds tighter than ||. Cycle fields are therefore filled when switching to a
            // cycle style, or whenever the drawdown already uses a cycle style. In both cases the
            // adjust date comes from returnDataMap.
            if (isAdjustToFloat && RateAdjustStyleEnum.isCycle(afterRateAdjustStyle)
                    || RateAdjustStyleEnum.isCycle(loanBill.getString("rateadjuststyle"))) {
                entryRow.set("lrateadjustdate", rateAdjustDate);
                entryRow.set("lrateadjustkey", isAdjustToFloat? null : rateAdjustCycleType);
                entryRow.set("lrateadjustval", isAdjustToFloat? null : rateAdjustCycle);
                entryRow.set("afterlrateadjustkey", isAdjustToFloat? afterRateAdjustCycleType : rateAdjustCycleType);
                entryRow.set("afterlrateadjustval",  isAdjustToFloat? afterRateAdjustCycle : rateAdjustCycle);
            }
            // Starts from the drawdown's own style and replaces it with the chosen style when
            // switching to float.
            entryRow.set("loanrateadjuststyle", loanBill.getString("rateadjuststyle"));
           if(isAdjustToFloat){
               entryRow.set("loanrateadjuststyle", afterRateAdjustStyle);
           }
            entryRow.set("lsettleintmode", loanBill.getString("settleintmode"));
            entryRow.set("linterestsettledplan", loanBill.getDynamicObject("interestsettledplan"));

            // The returned settlement choices apply only to fixed or agreed drawdowns whose start
            // rate and current rate are both zero. isZdyhk takes the mode and plan, while
            // isBqhbdqhx or isDqhbdqhx takes only the plan. An existing isLsbq mode on the
            // drawdown then clears the plan whatever the repayment way.
            String interestType = loanBill.getString("interesttype");
            if ((InterestTypeEnum.isFixed(interestType) || InterestTypeEnum.isAgree(interestType))
                    && BigDecimal.ZERO.compareTo(loanBill.getBigDecimal("startloanrate")) == 0
                    && BigDecimal.ZERO.compareTo(loanBill.getBigDecimal("loanrate")) == 0 ) {
                String repaymentWay = loanBill.getString("repaymentway");
                if (RepaymentWayEnum.isZdyhk(repaymentWay)) {
                    entryRow.set("lsettleintmode",  settleIntMode);
                    entryRow.set("linterestsettledplan", interestSettledPlan);
                } else if (RepaymentWayEnum.isBqhbdqhx(repaymentWay) || RepaymentWayEnum.isDqhbdqhx(repaymentWay)) {
                    entryRow.set("linterestsettledplan", interestSettledPlan);
                }
                if (SettleIntModeEnum.isLsbq(loanBill.getString("settleintmode"))) {
                    entryRow.set("linterestsettledplan", null);
                }
            }

            //债券类提款单按提款单自身的利率基准计算调整后利率
            DynamicObject rowReferenceRate = afterReferenceRate;
            if(LoanTypeEnum.isBond(loanBill.getString("loantype"))){
                rowReferenceRate = loanBill.getDynamicObject("referencerate");
            }
            // The rate is computed for the row's own effective date, which may be later than
            // intDate.
            BigDecimal afterAdjustRate = getAfterAdjustRate(loanBill, afterLoanRate, adjustDate, rowReferenceRate, afterRateSign, afterRateFloatPoint, isAdjustToFloat);
            if ( isDiffCurrency ) {
                afterAdjustRate = BigDecimal.ZERO;
            }
            entryRow.set("afteradjustrate", afterAdjustRate);
        }
    }

    /**
     * A drawdown that is not FLOAT, when not switching to float, keeps afterLoanRate unchanged.
     * Otherwise the result is the market reference rate plus the float point divided by 100 at
     * scale 6, negated for SUBTRACT. For example, a reference of 3.45 with a point of 50 and ADD
     * gives 3.45 + 0.500000 = 3.950000. A missing reference rate or date, or an empty market
     * quote, gives zero.
     */
    public static BigDecimal getAfterAdjustRate(DynamicObject loanBill, BigDecimal afterLoanRate, Date adjustEffectDate, DynamicObject referenceRate, String rateSign, BigDecimal rateFloatPoint, boolean isAdjustToFloat) {
        if (!InterestTypeEnum.FLOAT.getValue().equals(loanBill.getString("interesttype")) && !isAdjustToFloat) {
            return afterLoanRate;
        }

        BigDecimal rate = BigDecimal.ZERO;
        Date startDate = adjustEffectDate;
        if (EmptyUtil.isNoEmpty(referenceRate) && EmptyUtil.isNoEmpty(startDate)) {
            // When the drawdown has rateresetdays, the quote date is shifted from the effective
            // date with DateUtils.getLastDay by that many days.
            if (EmptyUtil.isNoEmpty(loanBill.getInt("rateresetdays"))) {
                int rateResetDays = loanBill.getInt("rateresetdays");
                startDate = DateUtils.getLastDay(startDate, rateResetDays);
            }
            rate = MarketDataServiceHelper.referRate(referenceRate.getString("number"), startDate, false);
            if (EmptyUtil.isEmpty(rate)) {
                return BigDecimal.ZERO;
            }
            BigDecimal rateFloat = new BigDecimal(BigInteger.ZERO);
            // Without both a float point and a sign, the quoted reference rate is returned without
            // any float.
            if (EmptyUtil.isNoEmpty(rateFloatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
                rateFloat = rateFloatPoint.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
                if (RateSignEnum.SUBTRACT.getValue().equals(rateSign)) {
                    rateFloat = rateFloat.negate();
                }
            }
            rate = rate.add(rateFloat);
        }
        return rate;
    }

    /**
     * Loads drawdowns linked to the contract through sourcebillid that are audited, are not of
     * draw type CLOSEOUT, and have confirmstatus YETCONFIRM. If none qualify, a KDBizException is
     * thrown, and that ends the whole batch before anything is saved.
     */
    private static DynamicObject[] getLoanBills(DynamicObject contractBill) {
        QFilter qFilter = new QFilter("sourcebillid", "=", contractBill.getPkValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        DynamicObject[] loanBills = TmcDataServiceHelper.load("cfm_loanbill", String.join(",", drawProps), new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(loanBills)){
            throw new KDBizException(ResManager.loadKDString("此合同单下没有符合条件的提款单，请重新选择。", "CfmRateAdjustHelper_2", "tmc-cfm-common"));
        }
        return loanBills;
    }

}

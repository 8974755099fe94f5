/*
 * Completes each repayment bill produced by a push-down conversion. For every target bill it sets
 * the auto flag when the conversion variable asks for it, resets the status to saved, and then
 * runs initRepaymentBill. initRepaymentBill works in a fixed order: initByPlan fills the loan
 * entries and header amounts from the earliest unpaid repayment-plan row of each loan bill,
 * setSuretyEntry adds a surety row taken from the loan contract, and the syndicated-bank split
 * runs for principal and then for interest. initByPlan keeps the header date and totals in local
 * variables across all loan entries and writes them to the bill only after the loop.
 */
package kd.tmc.cfm.formplugin.repaymentbill;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 还款单下推插件
 *
 */
public class RepaymentBillConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(RepaymentBillConvertPlugin.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        String entityName = getTgtMainType().getName();
        // Only entities whose key is the target main type are processed; any other entity in the
        // set is left untouched.
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(entityName);
        Map<String, String> variables = getOption().getVariables();
        // The value is compared only against the literal "true", so a missing variable or any
        // other text leaves the converted auto field unchanged.
        String autoRepay = variables.get("auto");
        logger.info("自动还款:autoPre=" + autoRepay);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject repaymentBill = extendedDataEntity.getDataEntity();

            if ("true".equals(autoRepay)) {
                repaymentBill.set("auto", "1");
            }
            // The status is reset for every target bill before its fields are filled, whatever
            // status came over from the source.
            repaymentBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            initRepaymentBill(repaymentBill);
        }
    }

    /**
     * 设置还款单数据
     *
     * @param repaymentBill
     */
    private void initRepaymentBill(DynamicObject repaymentBill) {

        // 设置还款/收回金额和利息、还款/收回日期
        initByPlan(repaymentBill);

        // 设置保证金信息
        setSuretyEntry(repaymentBill);

        // 设置本金/利息分录 银团金额
        RepaymentbillHelper.setSlBankRepayDefaultEntrys(repaymentBill, "e_repayamount", "s_repayamount");
        // Both splits take the entry field names that initByPlan fills (e_repayamount and
        // e_actintamt), so they run after it inside initRepaymentBill.
        RepaymentbillHelper.setSlBankRepayDefaultEntrys(repaymentBill, "e_actintamt", "s_repayinst");

    }

    /**
     * 设置保证金信息
     *
     * @param repaymentBill
     */
    private void setSuretyEntry(DynamicObject repaymentBill) {
        // At most one surety row is added per bill, and none when there is no loan contract or no
        // surety bill is found for it.
        DynamicObject suretyBill = getSuretyBill(repaymentBill);
        if (null != suretyBill) {
            // addNew appends to whatever entry_surety rows the conversion already produced; it
            // does not replace them.
            DynamicObject suretyEntry = repaymentBill.getDynamicObjectCollection("entry_surety").addNew();
            suretyEntry.set("suretybill", suretyBill);
            suretyEntry.set("suretyinvestorgtype", suretyBill.getString("investorgtype"));
            suretyEntry.set("suretyfinorg", suretyBill.get("finorginfo"));
            suretyEntry.set("suretyfinorgother", suretyBill.getString("finorgother"));
            suretyEntry.set("suretyaccount", suretyBill.get("settleaccount"));
            suretyEntry.set("suretycurrency", suretyBill.get("currency"));
            suretyEntry.set("suretyamount", suretyBill.getBigDecimal("amount"));
            suretyEntry.set("suretysurplusamount", suretyBill.getBigDecimal("surplusamount"));
            suretyEntry.set("suretyintdate", suretyBill.getDate("intdate"));
            suretyEntry.set("suretyterm", suretyBill.getString("term"));
            suretyEntry.set("suretyexpiredate", suretyBill.getDate("expiredate"));
        }
    }

    /**
     * 获取保证金单
     *
     * @param repaymentBill
     * @return
     */
    private DynamicObject getSuretyBill(DynamicObject repaymentBill) {
        DynamicObject loanContract = repaymentBill.getDynamicObject("loancontractbill");
        // An empty loan contract returns null, which setSuretyEntry treats as "no surety row".
        if (EmptyUtil.isEmpty(loanContract)) {
            // 借款合同为空时，保证金信息不赋值
            return null;
        }
        // The contract id is the lookup key, and the helper's result, null included, is returned
        // unchanged.
        return SuretyHelper.loadSuretyBillByDebit(loanContract.getLong("id"));
    }

    /**
     * 按计划管理，设置还款信息
     * 单据头：还款日期 、 还款金额、收回金额、利息
     *
     * @param repaymentBill
     */
    private void initByPlan(DynamicObject repaymentBill) {
        // Computed once per bill, so the same value drives the header-date rule for every loan
        // entry below.
        boolean isRepayByPlan = CfmContractBillHelper.isRepayByPlan(repaymentBill);
        DynamicObjectCollection repayLoanEntrys = repaymentBill.getDynamicObjectCollection("loans");

        // The header date starts at today. A plan date replaces it only when that date is later,
        // or when the repayment is by plan or the way is Hbfx.
        Date headRepayDate = DateUtils.getCurrentDate();
        BigDecimal headRepayAmt = BigDecimal.ZERO;
        BigDecimal headIntAmt = BigDecimal.ZERO;

        for (DynamicObject repayLoanEntry : repayLoanEntrys) {
            DynamicObject loanBillF7 = repayLoanEntry.getDynamicObject("e_loanbill");
            // 获取分录借款合同的还款方式
            String repayWay = loanBillF7.getString("repaymentway");

            // With two or more loan entries, the first entry whose way is Hbfx throws, and the
            // whole conversion is aborted. With a single entry, Hbfx is allowed.
            if (repayLoanEntrys.size() > 1 && RepaymentWayEnum.isHbfx(repayWay)) {
                // 该还款/收回方式不支持批量操作
                throw new KDBizException(ResManager.loadKDString("符合条件的单据有多个,该还款/收回方式不支持该批量操作。",
                        "RepaymentBillConvertPlugin_01", "tmc-cfm-formplugin", new Object[0]));
            }
            // The result is null when the loan bill has no plan row with an unpaid amount above 0,
            // and then the plan branch below is skipped.
            DynamicObject[] loanbills = getLoanBills(loanBillF7);
            // This writes defaults from the loan bill: drawn amount minus lock-in amount, plus the
            // rate and converted amount. If a plan row is found, the plan branch overwrites
            // e_repayamount, convertrate and e_convertrepayamt. Otherwise the defaults stay, and
            // the entry adds nothing to the header amount.
            setEntryAmount(repayLoanEntry, loanBillF7);
            if (null != loanbills && loanbills.length > 0) {
                // 利息计划
                DynamicObjectCollection intPlanEntrys = loanbills[0].getDynamicObjectCollection("interest_entry");
                // 还款计划
                DynamicObjectCollection repayPlanEntrys = loanbills[0].getDynamicObjectCollection("repayplan_entry");
                // 获取还款日期最小的、还款状态为未还款、剩余还款金额大于0的还款记录(根据还款计划表排序)
                DynamicObject repayPlanEntry = repayPlanEntrys.stream()
                        .filter(o -> o.getBigDecimal("enotrepayamount").compareTo(BigDecimal.ZERO) > 0)
                        .filter(o -> o.getInt("repaystate") == 0)
                        .min(Comparator.comparing(c -> c.getDate("exrepaymentdate"))).orElse(null);
                //如果排序后还款计划不为空
                if (EmptyUtil.isNoEmpty(repayPlanEntry)) {
                    Date exRepaymentDate = repayPlanEntry.getDate("exrepaymentdate");
                    BigDecimal enotRepayAmount = repayPlanEntry.getBigDecimal("enotrepayamount");
                    BigDecimal payIntAmt = BigDecimal.ZERO;
                    // Interest counts only when the entry pays interest and an interest plan
                    // exists. It is the sum of interestcalamount over state-0 rows whose date
                    // equals the plan date exactly; two such rows of 30 and 20 give 50.
                    if (repayLoanEntry.getBoolean("e_ispayinst") && EmptyUtil.isNoEmpty(intPlanEntrys)) {
                        payIntAmt = intPlanEntrys.stream()
                                .filter(o -> o.getDate("interesdate").compareTo(exRepaymentDate) == 0)
                                .filter(o -> o.getInt("intstate") == 0)
                                .map(o -> o.getBigDecimal("interestcalamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        // Header interest grows by the same amount that e_actintamt gets below.
                        headIntAmt = headIntAmt.add(payIntAmt);
                    }
                    repayLoanEntry.set("e_repayamount", enotRepayAmount);
                    repayLoanEntry.set("e_actintamt", payIntAmt);
                    // A rate of zero or less falls back to 1. For example, 0 becomes 1 and 7.1 is
                    // kept.
                    BigDecimal convertRate = loanBillF7.getBigDecimal("convertrate");
                    // 默认 1
                    convertRate = convertRate.compareTo(BigDecimal.ZERO) > 0 ? convertRate : BigDecimal.ONE;
                    repayLoanEntry.set("convertrate", convertRate);

                    // Converted amounts are the plain product of amount and rate, for example
                    // interest 50 at rate 7 gives 350.
                    repayLoanEntry.set("e_convertactintamt", payIntAmt.multiply(convertRate));
                    repayLoanEntry.set("e_convertrepayamt", enotRepayAmount.multiply(convertRate));

                    // 最后一次还款
                    setConvertRepayAmt(loanBillF7, repayLoanEntry, enotRepayAmount);

                    // The header amount is the sum of the chosen plan rows' unpaid amounts over
                    // all entries that found a row.
                    headRepayAmt = headRepayAmt.add(enotRepayAmount);
                    // 最晚的生成到还款单
                    if (exRepaymentDate.compareTo(headRepayDate) > 0 ||
                            isRepayByPlan || RepaymentWayEnum.isHbfx(repayWay)) {
                        headRepayDate = exRepaymentDate;
                    }
                    // Each entry whose plan row carries an account overwrites accountbank, so the
                    // last such entry decides the header account.
                    DynamicObject repayAccount = repayPlanEntry.getDynamicObject("repayaccount");
                    if(repayAccount != null) {
                        repaymentBill.set("accountbank", repayAccount);
                    }
                }

            }
            // 付息时自动合并利息
            autoCombineInst(repayLoanEntry);
        }
        // Header totals are written once, after every entry. totalamt is principal plus interest,
        // for example 1000 + 50 = 1050.
        repaymentBill.set("bizdate", headRepayDate);
        repaymentBill.set("amount", headRepayAmt);
        repaymentBill.set("totalamt", headRepayAmt.add(headIntAmt));

    }

    /**
     * 设置基础信息、还款/收回金额
     *
     * @param repayLoanEntry
     * @param loanBillF7
     */
    private void setEntryAmount(DynamicObject repayLoanEntry, DynamicObject loanBillF7) {
        // 计算锁汇金额
        BigDecimal lockinamount = LoanBillHelper.calLockInAmout(loanBillF7.getLong("id"));
        // For example, drawn 1000 with a lock-in of 200 gives a repayable amount of 800, which
        // also becomes the default repay amount.
        BigDecimal repayableamount = loanBillF7.getBigDecimal("drawamount").subtract(lockinamount);
        repayLoanEntry.set("e_repayableamount", repayableamount);
        repayLoanEntry.set("e_repayamount", repayableamount);

        // 设置折本汇率、折本金额
        BigDecimal convertRate = loanBillF7.getBigDecimal("convertrate");
        // 默认 1
        convertRate = convertRate.compareTo(BigDecimal.ZERO) > 0 ? convertRate : BigDecimal.ONE;
        repayLoanEntry.set("convertrate", convertRate);

        // For example, 800 at rate 7 gives 5600. initByPlan overwrites this when a plan row is
        // found.
        repayLoanEntry.set("e_convertrepayamt", repayableamount.multiply(convertRate));
    }

    /**
     * 获取借款单
     *
     * @param loanBillF7
     * @return
     */
    private DynamicObject[] getLoanBills(DynamicObject loanBillF7) {
        // Matches this loan bill only if at least one of its plan rows still has an unpaid amount
        // above 0.
        QFilter qFilter = new QFilter("id", "=", loanBillF7.getPkValue())
                .and("repayplan_entry.enotrepayamount", ">", 0);
        Map<Object, DynamicObject> map = TmcDataServiceHelper.loadFromCache("cfm_loanbill", qFilter.toArray());
        if (map != null && !map.isEmpty()) {
            // Because the filter is on a single id, the array holds at most one bill, and the
            // caller reads only index 0.
            return map.values().toArray(new DynamicObject[0]);
        }

        return null;
    }

    /**
     * 最后一次还款
     * 折本还款金额取借款单折本提款金额减去已还款金额，确保最后一次还款时下推的金额正确
     *
     * @param loanBillF7
     * @param repayLoanEntry
     * @param repayAmt
     */
    private void setConvertRepayAmt(DynamicObject loanBillF7, DynamicObject repayLoanEntry, BigDecimal repayAmt) {
        // This applies only when the installment equals the loan's whole unpaid amount, compared
        // by value so 100.0 equals 100.00. The converted amount is then converted drawn minus the
        // amount already repaid. For example, 7000 − 6300 gives 700 rather than 100 × 7.05 = 705.
        if (repayAmt.compareTo(loanBillF7.getBigDecimal("notrepayamount")) == 0) {
            // 已还款金额
            BigDecimal yetRepayAmt = RepaymentBillRepository.getRepayAmountByLoanBillId(loanBillF7.getLong("id"));
            logger.info("最后一次还款，已还金额 yetRepayAmt=" + yetRepayAmt);
            repayLoanEntry.set("e_convertrepayamt", loanBillF7.getBigDecimal("convertdrawamt").subtract(yetRepayAmt));
        }
    }

    /**
     * 付息时自动合并利息
     *
     * @param repayLoanEntry
     */
    private void autoCombineInst(DynamicObject repayLoanEntry) {
        // The flag is only ever set to true here; an entry that does not pay interest keeps
        // whatever value it already has.
        boolean isPayInst = repayLoanEntry.getBoolean("e_ispayinst");
        if (isPayInst) {
            repayLoanEntry.set("e_combineinst", true);
        }
    }

}

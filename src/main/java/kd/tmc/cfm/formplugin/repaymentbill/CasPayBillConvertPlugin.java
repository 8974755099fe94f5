/*
 * After conversion into a payment bill, recalculates every payment entry from the repayment bill
 * it came from. For each entry it loads that repayment bill and adds up the interest of loans
 * flagged e_combineinst. It adds the fee when isfeeamtpay is set. It then subtracts amounts
 * already on payment bills and, for surety repayments, the surety-release amount. When interest or
 * fee is positive and nothing is locked yet, interest and fee become separate entries. Otherwise
 * the interest is folded into the principal entry. Entries whose payable amount ends up empty are
 * removed.
 */
package kd.tmc.cfm.formplugin.repaymentbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CasPayBillConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e)  {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entries = entitySet.FindByEntityKey(getTgtMainType().getName());
        String selectProps = "amount,totalamt,repayfeeamt,isfeeamtpay,loans,loans.e_combineinst,loans.e_actintamt,issuretyrepay,lockpayamt";
        for (ExtendedDataEntity entity : entries) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection paymentEntries = dataEntity.getDynamicObjectCollection("entry");
            // The size is read before the loop, so entries appended by addEntry inside the loop
            // are not processed themselves.
            int size = paymentEntries.size();
            for (int i = 0; i < size; i++) {
                DynamicObject paymentEntry = paymentEntries.get(i);
                long sourcebillid = paymentEntry.getLong("e_sourcebillid");
                DynamicObject repaymentBill = TmcDataServiceHelper.loadSingle(sourcebillid, "cfm_repaymentbill",selectProps);
                DynamicObjectCollection loans = repaymentBill.getDynamicObjectCollection("loans");
                BigDecimal intAmt = loans.stream().filter(o -> o.getBoolean("e_combineinst")).map(o -> o.getBigDecimal("e_actintamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal repayFeeAmt = repaymentBill.getBoolean("isfeeamtpay") ? repaymentBill.getBigDecimal("repayfeeamt") : BigDecimal.ZERO;
                // The split into separate lines happens only when interest plus fee is above zero
                // and the locked amount is exactly zero.
                boolean isCombineInt =  intAmt.add(repayFeeAmt).compareTo(BigDecimal.ZERO) > 0;
                BigDecimal repayAmt = repaymentBill.getBigDecimal("amount");
                BigDecimal lockAmt = RepaymentbillHelper.getAllPayBillAmt(repaymentBill, null);
                isCombineInt = isCombineInt && (lockAmt.compareTo(BigDecimal.ZERO) == 0);
                BigDecimal actAmt = dealSuretyRepayAmt(repaymentBill,repayAmt.subtract(lockAmt));
                // Example: amount 1000, interest 50, fee 10, nothing locked. The entry gets 1000
                // and separate entries of 50 and 10 are added. With 200 locked, the entry gets 800
                // + 50 = 850, and the fee gets no line.
                BigDecimal payActAmt = isCombineInt ? actAmt : actAmt.add(intAmt);
                paymentEntry.set("e_payableamt", payActAmt);
                paymentEntry.set("e_actamt", payActAmt);

                if(isCombineInt){
                    // 利息和费用分别新增分录行
                    addEntry(paymentEntries, intAmt, sourcebillid, 0, ResManager.loadKDString("利息", "CasPayBillConvertPlugin_0", "tmc-cfm-formplugin"));
                    if (EmptyUtil.isNoEmpty(repayFeeAmt)) {
                        addEntry(paymentEntries, repayFeeAmt, sourcebillid, 1, ResManager.loadKDString("费用", "CasPayBillConvertPlugin_1", "tmc-cfm-formplugin"));
                        // The order becomes interest 0, fee 1, principal 2. When there is no fee,
                        // the principal's seq is left unchanged.
                        paymentEntry.set("seq", 2);
                    }
                    TmcBotpHelper.addLinkEntity(dataEntity, "entry", "sourcebilltype", repaymentBill,"e_sourcebillentryid");
                }
            }
            // Drops entries with an empty payable amount, such as a principal entry whose amount
            // is fully locked.
            paymentEntries.removeIf(v -> EmptyUtil.isEmpty(v.getBigDecimal("e_payableamt")));
        }
    }

    /**
     * Empty amounts add no line. The new line uses the source bill id as both its source bill id
     * and its source entry id.
     */
    private void addEntry(DynamicObjectCollection paymentEntries, BigDecimal amt, Long sourcebillid, int seq, String remark) {
        if (EmptyUtil.isEmpty(amt)) {
            return;
        }
        DynamicObject secondLine = paymentEntries.addNew();
        secondLine.set("seq", seq);
        secondLine.set("e_payableamt", amt);
        secondLine.set("e_actamt", amt);
        secondLine.set("e_sourcebillid", sourcebillid);
        secondLine.set("e_sourcebillentryid", sourcebillid);
        secondLine.set("e_remark", remark);
    }

    /**
     * Looks up one surety-release bill by repayment bill id. Its amount is subtracted only when
     * the repayment is a surety repayment and such a bill exists.
     */
    private static BigDecimal dealSuretyRepayAmt(DynamicObject repaymentBill,BigDecimal actPayAmt) {
        QFilter filter = new QFilter("repaybillid", "=",repaymentBill.getPkValue());
        DynamicObject suretyRelease = QueryServiceHelper.queryOne("fbd_suretyreleasebill", "amount",
                new QFilter[]{filter});
        // 融担还款时扣减担保解除金额
        if (repaymentBill.getBoolean("issuretyrepay") && EmptyUtil.isNoEmpty(suretyRelease)) {
            BigDecimal releaseAmt = suretyRelease.getBigDecimal("amount");
            actPayAmt = actPayAmt.subtract(releaseAmt);
        }
        return actPayAmt;
    }


}

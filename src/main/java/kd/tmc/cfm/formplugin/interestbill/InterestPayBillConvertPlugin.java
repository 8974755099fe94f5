/*
 * Fills the payment lines of each interest payment bill made by conversion from interest bills.
 * For every line it looks up the source interest bill and sets the payable and actual amounts from
 * its actual interest and, when the fee is to be paid, its fee amount. If the source bill has no
 * locked pay amount, the fee goes on its own new line. Otherwise the fee is added to the interest
 * line. Lines whose payable amount ends up empty are then dropped.
 */
package kd.tmc.cfm.formplugin.interestbill;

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
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InterestPayBillConvertPlugin extends AbstractConvertPlugIn {
	
	@Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entries = entitySet.FindByEntityKey(getTgtMainType().getName());
        for(ExtendedDataEntity entity : entries){
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection paymentEntries = dataEntity.getDynamicObjectCollection("entry");
            // The size is read once, so fee lines appended by addNew inside the loop are not
            // visited again.
            int size = paymentEntries.size();
           	for(int i = 0; i < size; i++) {
           		DynamicObject paymentEntry = paymentEntries.get(i);
           		long sourcebillid = paymentEntry.getLong("e_sourcebillid");
           		// The id filter ties the query to exactly one source interest bill per line, named
           		// by e_sourcebillid.
           		DynamicObject interestBill = QueryServiceHelper.queryOne("cfm_interestbill", "id,actualinstamt,instfeeamt,isfeeamtpay,lockpayamt",new QFilter[] {new QFilter("id", "=", sourcebillid)});
           		BigDecimal actAmt = interestBill.getBigDecimal("actualinstamt");
           		BigDecimal repayFeeAmt = interestBill.getBoolean("isfeeamtpay") ? interestBill.getBigDecimal("instfeeamt"): BigDecimal.ZERO; 
           		// An empty lockpayamt marks the first push of this interest bill, per EmptyUtil.
           		boolean isFirstPush = EmptyUtil.isEmpty(interestBill.getBigDecimal("lockpayamt"));
           		// Example: actualinstamt 100, instfeeamt 5, isfeeamtpay true. On a first push the
           		// line gets 100 and a new line gets 5. Later pushes give one line of 105.
           		actAmt = isFirstPush ? actAmt :actAmt.add(repayFeeAmt);
                paymentEntry.set("e_payableamt", actAmt);
                paymentEntry.set("e_actamt", actAmt);
                if(EmptyUtil.isNoEmpty(repayFeeAmt) && isFirstPush) {
               		DynamicObject secondLine = paymentEntries.addNew();
               		secondLine.set("seq", 0);
               		secondLine.set("e_payableamt", repayFeeAmt);
               		secondLine.set("e_actamt", repayFeeAmt);
               		secondLine.set("e_sourcebillid", sourcebillid);
               		// The source entry id is set to the source bill id, as the interest bill is
               		// linked as a whole.
               		secondLine.set("e_sourcebillentryid", sourcebillid);
               		secondLine.set("e_remark", ResManager.loadKDString("费用","InterestPayBillConvertPlugin_0", "tmc-cfm-formplugin", new Object[0]));
               		TmcBotpHelper.addLinkEntity(dataEntity, "entry", "sourcebilltype", interestBill, "e_sourcebillentryid");
               	}
           	}
           	// This runs after all fee lines are added, so it also removes a fee line whose amount
           	// is empty.
           	paymentEntries.removeIf(v-> EmptyUtil.isEmpty(v.getBigDecimal("e_payableamt")));
        }
    }

}

/*
 * Writes a computed interest schedule back onto a loan bill's interest_entry rows and can save the
 * bill afterwards. Paid rows (intstate 1) stay as they are. Unpaid rows are removed but remembered
 * by pay date, so a new row on the same date keeps their account and description. Each
 * IntBillExtInfo on the pair's right side becomes a row with its own detail subrows, and the
 * pair's left amount is not read. The rows are then sorted by pay date and renumbered.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 计算结果回写借款单
 */
public class LoanWriteBackHelper {

    /**
     * 付息计划回写借款单：已付息的计划保留，其余换成计算出的各期（含分段明细），按付息日排序编号；
     * 同一付息日原有的付息账户与说明沿用，新的一期取借款单的账户
     *
     * @param isSave 是否随即保存借款单
     */
    public static void loanBillWriteBack(Pair<BigDecimal, List<IntBillExtInfo>> intBills, DynamicObject loanBill, boolean isSave) {
        DynamicObjectCollection plans = loanBill.getDynamicObjectCollection("interest_entry");
        Map<Date, DynamicObject> unpaid = new HashMap<>();
        // removeIf drops the unpaid rows while indexing them by interesdate. Two unpaid rows on
        // the same date leave only the later one in the map.
        plans.removeIf(plan -> {
            if (plan.getInt("intstate") == 1) {
                return false;
            }
            unpaid.put(plan.getDate("interesdate"), plan);
            return true;
        });
        for (IntBillExtInfo info : intBills.getRight()) {
            DynamicObject old = unpaid.get(info.getBizDate());
            DynamicObject plan = plans.addNew();
            plan.set("intway", info.getIntWay());
            plan.set("intstartdate", info.getBeginDate());
            // The stored end date is the computed end moved back one day, here and for the detail
            // rows.
            plan.set("intenddate", DateUtils.getNextDay(info.getEndDate(), -1));
            plan.set("interesdate", info.getBizDate());
            plan.set("interestcalamount", info.getAmount());
            plan.set("intstate", "0");
            plan.set("intaccount", old == null ? loanBill.get("accountbank") : old.get("intaccount"));
            plan.set("instdescription", old == null ? null : old.get("instdescription"));
            DynamicObjectCollection details = plan.getDynamicObjectCollection("interest_subentry");
            for (IntBillDetailInfo detailInfo : info.getDetails()) {
                DynamicObject detail = details.addNew();
                detail.set("intereststartdate", detailInfo.getBeginDate());
                detail.set("interestenddate", DateUtils.getNextDay(detailInfo.getEndDate(), -1));
                detail.set("interestbalance", detailInfo.getPrinciple());
                detail.set("interestrate", detailInfo.getRate());
                detail.set("interestdays", detailInfo.getDays());
                detail.set("interestamount", detailInfo.getAmount());
                // seq equals the detail count just after the add, so details are numbered 1, 2, 3
                // in input order.
                detail.set("seq", details.size());
            }
        }
        // Sorting merges the kept paid rows and the new rows into a single date order.
        plans.sort(Comparator.comparing(plan -> plan.getDate("interesdate")));
        for (int i = 0; i < plans.size(); i++) {
            plans.get(i).set("seq", i + 1);
            // seq and interestseq both get the row's position from 1 after sorting.
            plans.get(i).set("interestseq", i + 1);
        }
        if (isSave) {
            // When isSave is false, the changes stay in memory and saving is left to the caller.
            SaveServiceHelper.save(new DynamicObject[]{loanBill});
        }
    }
}

/*
 * For a set of loan bills, finds the latest audited rate adjustment for each one. It loads the
 * audited rate-adjustment bills whose entry rows reference those bills, then keeps, per bill, the
 * row with the latest effective date along with the rate terms that apply after the adjustment.
 */
package kd.tmc.cfm.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 提款单的利率调整记录
 */
public class RateAdjustHelper {

    /**
     * 各提款单最近一次已审核的利率调整：生效日（adjustdate）及调整后的利率加减符号、加点数、利率基准和利率
     */
    public static Map<Long, Map<String, Object>> getLoanIdAdjustInfoMap(DynamicObject[] loanBills) {
        // The list of ids is also used below to skip entry rows, on the loaded adjustment bills,
        // that belong to bills outside the request.
        List<Long> loanIds = Arrays.stream(loanBills).map(o -> o.getLong("id")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> result = new HashMap<>();
        DynamicObject[] adjustBills = TmcDataServiceHelper.load("cfm_rateadjustbill", "entry",
                new QFilter("entry.ldrawbill", "in", loanIds).and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).toArray());
        for (DynamicObject adjustBill : adjustBills) {
            for (DynamicObject row : adjustBill.getDynamicObjectCollection("entry")) {
                Long loanId = row.getLong("ldrawbill.id");
                Map<String, Object> last = result.get(loanId);
                // A row replaces the stored one only when its effective date is strictly later, so
                // among rows with equal dates the first one seen wins. Bills with no audited
                // adjustment are absent from the result.
                if (loanIds.contains(loanId) && (last == null || row.getDate("ladjusteffectdate").after((java.util.Date) last.get("adjustdate")))) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("adjustdate", row.getDate("ladjusteffectdate"));
                    info.put("ratesign", row.getString("afterlratesign"));
                    info.put("ratefloatpoint", row.getBigDecimal("afterlratefloatpoint"));
                    info.put("referencerate", row.getDynamicObject("afterlrefrate"));
                    info.put("loanrate", row.getBigDecimal("afteradjustrate"));
                    result.put(loanId, info);
                }
            }
        }
        return result;
    }
}

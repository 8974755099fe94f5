/*
 * Checks whether interest bills may have accrued interest written off or reversed. Both checks
 * share verify, which loads the bills, names every failing bill in one tip and returns true only
 * when none fail. The org parameter for red write-off is read through
 * CfmContractBillHelper.isParamOn.
 */
package kd.tmc.cfm.common.helper;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 利息单冲销预提利息：已审核、未冲销的利息单可冲销，已冲销的可反冲销
 */
public class IntBillWriteOffHelper {

    /**
     * A bill can be written off only when it is audited and its writeoffamt has signum 0, so an
     * amount of 0.00 also counts as not yet written off.
     */
    public static boolean verifyCanWriteOff(IFormView view, List<Long> intBillIds) {
        return verify(view, intBillIds, b -> BillStatusEnum.AUDIT.getValue().equals(b.getString("billstatus")) && b.getBigDecimal("writeoffamt").signum() == 0,
                ResManager.loadKDString("利息单%s未审核或已冲销，不能冲销。", "IntBillWriteOffHelper_0", "tmc-cfm-common"));
    }

    /**
     * Any non-zero write-off amount, positive or negative, allows reversal, whatever the bill
     * status.
     */
    public static boolean verifyCanUnWriteOff(IFormView view, List<Long> intBillIds) {
        return verify(view, intBillIds, b -> b.getBigDecimal("writeoffamt").signum() != 0,
                ResManager.loadKDString("利息单%s未冲销，不能反冲销。", "IntBillWriteOffHelper_1", "tmc-cfm-common"));
    }

    /**
     * 组织是否开启融资参数“预提利息红冲”
     */
    public static boolean isRedWriteOffParam(long orgId) {
        return CfmContractBillHelper.isParamOn(orgId, "redwriteoff");
    }

    private static boolean verify(IFormView view, List<Long> intBillIds, Predicate<DynamicObject> canDo, String tip) {
        // canDo.negate() keeps the failing bills, and their numbers fill the tip's %s separated by
        // commas. If B1 and B3 fail, the tip names "B1,B3" and false is returned; if no bill
        // fails, no tip is shown and true is returned.
        String billNos = InterestBillRepository.queryInterestBillByIds(intBillIds, "billno,billstatus,writeoffamt").stream()
                .filter(canDo.negate()).map(b -> b.getString("billno")).collect(Collectors.joining(","));
        if (!billNos.isEmpty()) {
            view.showTipNotification(String.format(tip, billNos));
        }
        return billNos.isEmpty();
    }
}

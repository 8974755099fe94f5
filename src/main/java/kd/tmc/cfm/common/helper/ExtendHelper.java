/*
 * Decides whether a contract may be extended and returns either (true, null) or (false, localized
 * reason). The checks run in a fixed order and stop at the first failure: no fixed term, then a
 * product factory that forbids extension, then extension bills not yet audited.
 */
package kd.tmc.cfm.common.helper;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 合同展期校验
 */
public class ExtendHelper {

    /**
     * 合同能否展期：无固定期限的合同、融资模型不允许展期的合同、已有未审核展期单的合同不能展期
     */
    public static Pair<Boolean, String> isExtendAllowed(DynamicObject contract) {
        if (contract.getBoolean("isnofixedterm")) {
            return Pair.of(false, ResManager.loadKDString("无固定期限的合同不能展期。", "ExtendHelper_0", "tmc-cfm-common"));
        }
        DynamicObject pf = contract.getDynamicObject("productfactory");
        // A contract with no product factory passes this check.
        if (pf != null && !pf.getBoolean("iscandefer")) {
            return Pair.of(false, ResManager.loadKDString("合同的融资模型不允许展期。", "ExtendHelper_1", "tmc-cfm-common"));
        }
        // Every extension bill of this contract whose status is not audited blocks the extension,
        // but only the first one's number goes into the message.
        DynamicObject[] extendBills = TmcDataServiceHelper.load("cfm_contractextendbill", "billno",
                new QFilter("sourcebillid", "=", contract.getPkValue())
                        .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue()).toArray());
        if (extendBills.length > 0) {
            return Pair.of(false, ResManager.loadKDString("合同存在未审核的展期单%s，不能再次展期。", "ExtendHelper_2", "tmc-cfm-common",
                    extendBills[0].getString("billno")));
        }
        return Pair.of(true, null);
    }
}

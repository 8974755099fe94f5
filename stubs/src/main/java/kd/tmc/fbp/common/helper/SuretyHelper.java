/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the surety deposit bills of a debt. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class SuretyHelper {

    /** The audited surety deposit bill (fbd_suretybill) placed for the debt contract, or null. */
    public static DynamicObject loadSuretyBillByDebit(Long contractId) {
        return TmcDataServiceHelper.loadSingle("fbd_suretybill", null, new QFilter("debitbill", "=", contractId)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).toArray());
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the fields of a business bill that play a role in its guarantees. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GuaranteeUseHelper {

    /** The bill's field for a role; the debtor of a financing bill (not an investment) is its org, the borrower. */
    public static String getBizPropName(String entityName, String key) {
        return "debtor".equals(key) && !entityName.startsWith("cim_") ? "org" : key;
    }

    /** Whether the bill's guarantee rows (entry_gcontract) name their creditor: whether they have the creditor type. */
    public static boolean getMultiCreditorFlag(String entityName) {
        EntryProp entry = EntityMetadataCache.getDataEntityType(entityName).findEntry("entry_gcontract");
        return entry != null && entry.getDynamicCollectionItemPropertyType().getProperty("gcreditortype") != null;
    }

    /**
     * The guarantee contracts a credit limit holds (its gm_guaranteeuse rows, gsrcbillid = the limit) that guarantee
     * the org (gm_guaranteecontract org), or every org when none is given; one row per use with "gcontract" as its id.
     */
    public static DynamicObjectCollection getGuaconBills(Long creditLimitId, Long orgId) {
        QFilter filter = new QFilter("gsrcbillid", "=", creditLimitId).and("gcontract", "is not null", null);
        if (orgId != null) {
            filter.and("gcontract.org", "=", orgId);
        }
        return QueryServiceHelper.query("gm_guaranteeuse", "gcontract", filter.toArray());
    }
}

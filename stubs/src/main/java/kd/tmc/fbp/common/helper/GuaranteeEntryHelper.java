/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the guarantee contract rows (entry_gcontract) of a bill. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class GuaranteeEntryHelper {

    /** Marks each row whose guarantee contract is of a credit guarantee variety. */
    public static void setCreditGuarantee(IDataModel model) {
        for (DynamicObject row : model.getEntryEntity("entry_gcontract")) {
            DynamicObject contract = row.getDynamicObject("gcontract");
            DynamicObject variety = contract == null ? null : contract.getDynamicObject("guaranteevarieties");
            row.set("gcreditguarantee", variety != null && variety.getBoolean("creditguarantee"));
        }
    }
}

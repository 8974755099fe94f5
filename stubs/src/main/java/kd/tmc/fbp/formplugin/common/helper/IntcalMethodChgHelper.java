/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the day-count bases an interest calculation method allows. */
package kd.tmc.fbp.formplugin.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;

public class IntcalMethodChgHelper {

    /**
     * The basis items for the method: compound interest counts whole years of 360 or 365 days, the other methods
     * also actual/actual. A bill past the saved status keeps every item, so its stored basis still shows.
     */
    public static List<ComboItem> getBasisComboItem(String intcalMethod, String billStatus) {
        boolean editable = billStatus == null || billStatus.isEmpty() || BillStatusEnum.isSave(billStatus);
        List<ComboItem> items = new ArrayList<>();
        items.add(item(BasisEnum.Actual_365, ResManager.loadKDString("实际天数/365", "IntcalMethodChgHelper_0", "tmc-fbp-formplugin")));
        items.add(item(BasisEnum.Actual_360, ResManager.loadKDString("实际天数/360", "IntcalMethodChgHelper_1", "tmc-fbp-formplugin")));
        if (!editable || !IntCalMethodEnum.compcallint.getValue().equals(intcalMethod)) {
            items.add(item(BasisEnum.Actual_Actual, ResManager.loadKDString("实际天数/实际天数", "IntcalMethodChgHelper_2", "tmc-fbp-formplugin")));
        }
        return items;
    }

    private static ComboItem item(BasisEnum basis, String caption) {
        return new ComboItem(new LocaleString(caption), basis.getValue());
    }
}

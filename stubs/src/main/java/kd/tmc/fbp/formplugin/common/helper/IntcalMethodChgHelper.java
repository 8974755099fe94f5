/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the day-count bases an interest calculation method offers (compound interest accrues on calendar days, so not 30/360). */
package kd.tmc.fbp.formplugin.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;

public class IntcalMethodChgHelper {

    public static List<ComboItem> getBasisComboItem(String intcalMethod, String status) {
        List<ComboItem> items = new ArrayList<>();
        for (BasisEnum basis : BasisEnum.values()) {
            if (basis != BasisEnum.Thirty_360 || !IntCalMethodEnum.compcallint.getValue().equals(intcalMethod)) {
                items.add(new ComboItem(new LocaleString(basis.getName()), basis.getValue()));
            }
        }
        return items;
    }
}

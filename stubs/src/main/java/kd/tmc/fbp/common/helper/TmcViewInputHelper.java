/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: setting form values without the usual side effects, must-input marks and checks, and combo items. */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    /** Sets a value with no change event and without marking the data changed. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
            model.setDataChanged(changed);
        }
    }

    /** Sets the values with no change events and without marking the data changed. */
    public static void setValWithoutDataChanged(IDataModel model, Map<String, Object> values) {
        values.forEach((key, value) -> setValWithoutDataChanged(model, key, value));
    }

    /** Marks the fields as must-input, or not. */
    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            ((FieldEdit) view.getControl(key)).setMustInput(mustInput);
        }
    }

    /** Offers only the given values in the combo field. */
    public static void resetComboItems(List<String> values, String key, IFormView view) {
        List<ComboItem> items = new ArrayList<>();
        for (String value : values) {
            items.add(new ComboItem(new LocaleString(value), value));
        }
        ((ComboEdit) view.getControl(key)).setComboItems(items);
    }

    /** Whether every field has a value; else, when asked, a tip names the empty ones. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean showTip, String... keys) {
        List<String> empty = new ArrayList<>();
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                empty.add(key);
            }
        }
        if (showTip && !empty.isEmpty()) {
            view.showTipNotification("请填写" + String.join("、", empty) + "。");
        }
        return empty.isEmpty();
    }

    /** Hides the error tip shown on a field; the stand-in shows tips as notifications only, so there is none to hide. */
    public static void hideErrTip(IFormView view, String key) {
    }
}

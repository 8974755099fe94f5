/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: setting form values without the usual side effects, required fields and combo items. */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;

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

    /** Sets a value with no change event; the data counts as changed when the value differs. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        quietly(model, () -> model.getValue(key), () -> model.setValue(key, value));
        view.updateView(key);
    }

    /** The same in an entry row. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        quietly(model, () -> model.getValue(key, row), () -> model.setValue(key, value, row));
        view.updateView(key, row);
    }

    private static void quietly(IDataModel model, Supplier<Object> read, Runnable write) {
        Object old = read.get();
        model.beginInit();
        try {
            write.run();
        } finally {
            model.endInit();
        }
        if (!Objects.equals(old, read.get())) {
            model.setDataChanged(true);
        }
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }

    /** Makes the fields required, or not. */
    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            ((FieldEdit) view.getControl(key)).setMustInput(mustInput);
        }
    }

    /** Offers only these values in the combo field. */
    public static void resetComboItems(List<String> values, String key, IFormView view) {
        List<ComboItem> items = new ArrayList<>();
        for (String value : values) {
            items.add(new ComboItem(new LocaleString(value), value));
        }
        ((ComboEdit) view.getControl(key)).setComboItems(items);
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: setting form values without the usual side effects, and field states, must-input checks and combo items. */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    /** Sets a value with no change event and without marking the data changed. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        withoutDataChanged(model, () -> model.setValue(key, value));
    }

    /** Sets a value of an entry row with no change event and without marking the data changed. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        withoutDataChanged(model, () -> model.setValue(key, value, row));
    }

    private static void withoutDataChanged(IDataModel model, Runnable set) {
        boolean changed = model.getDataChanged();
        model.beginInit();
        try {
            set.run();
        } finally {
            model.endInit();
            model.setDataChanged(changed);
        }
    }

    /** Sets the values with no change events and without marking the data changed. */
    public static void setValWithoutDataChanged(IDataModel model, Map<String, Object> values) {
        values.forEach((key, value) -> setValWithoutDataChanged(model, key, value));
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        setValWithoutPropChgEvt(view, model, key, value, -1, -1);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        setValWithoutPropChgEvt(view, model, key, value, row, -1);
    }

    /** Sets a value (row -1: the current row) with no change event, and shows it. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row, int parentRow) {
        model.beginInit();
        try {
            if (row < 0) {
                model.setValue(key, value);
            } else {
                model.setValue(key, value, row, parentRow);
            }
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, Map<String, Object> values) {
        values.forEach((k, v) -> setValWithoutPropChgEvt(view, model, k, v));
    }

    /** Makes the fields required. */
    public static void registerMustInput(IFormView view, String[] keys) {
        registerMustInput(view, true, keys);
    }

    /** Clears the fields of an entry row with no change events. */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, int row, String[] keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null, row);
        }
    }

    /** Appends one entry row per map (field to value; fields not in the map keep their defaults), with no change events. */
    public static void batchFillEntity(String entryName, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        for (Map<String, Object> r : rows) {
            TableValueSetter setter = new TableValueSetter();
            r.keySet().forEach(setter::addField);
            setter.addRow(r.values().toArray());
            model.batchCreateNewEntryRow(entryName, setter);
        }
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            ((FieldEdit) view.getControl(key)).setMustInput(mustInput);
        }
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    /** Offers only the given values in a combo field. */
    public static void resetComboItems(List<String> values, String key, IFormView view) {
        List<ComboItem> items = new ArrayList<>();
        for (String v : values) {
            items.add(new ComboItem(new LocaleString(v), v));
        }
        ((ComboEdit) view.getControl(key)).setComboItems(items);
    }

    /** Whether every field is filled in; when not and asked to, the user is told which are missing. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean showTip, String... keys) {
        List<String> missing = new ArrayList<>();
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                missing.add(((FieldEdit) view.getControl(key)).getDisplayName().getLocaleValue());
            }
        }
        if (showTip && !missing.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请录入%s。", "TmcViewInputHelper_0", "tmc-fbp-common", String.join("，", missing)));
        }
        return missing.isEmpty();
    }

    /** Hides the error tip shown on a field; the stand-in shows tips as notifications only, so there is none to hide. */
    public static void hideErrTip(IFormView view, String key) {
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: setting form values without the usual side effects. */
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;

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
}

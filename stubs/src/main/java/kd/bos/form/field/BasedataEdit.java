/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: a basedata field's editor, whose lookup
 * (F7) lists the records of the entity it points to; a lookup no plug-in takes the close of sets the field to its pick.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private int lookupRow;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** A click on the field's lookup button: the lookup opens in the current row of the field. */
    @Override
    public void click() {
        EntryProp entry = getModel().getDataEntityType().findEntryOfField(key);
        openLookup(entry == null ? 0 : getModel().getEntryCurrentRowIndex(entry.getName()), "click");
    }

    /**
     * The user opens the field's lookup in a row (or types a number when sourceMethod is "setItemByNumber"); the row
     * becomes its entry's current row. The listeners may add filters or cancel; the lookup opened is shown on the
     * view, or null when cancelled. Without a plug-in's close callback, the lookup's pick sets a basedata field in the row.
     */
    public ListShowParameter openLookup(int row, String sourceMethod) {
        FieldProp prop = (FieldProp) getModel().getProperty(key);
        EntryProp entry = getModel().getDataEntityType().findEntryOfField(key);
        if (entry != null) {
            getModel().setEntryCurrentRowIndex(entry.getName(), row);
        }
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId(prop.getBaseEntityId());
        lookup.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, prop, lookup, sourceMethod);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return null;
        }
        if (lookup.getCloseCallBack() == null && "basedata".equals(prop.getKind())) {
            lookupRow = row;
            lookup.setCloseCallBack(new CloseCallBack(this, key));
        }
        view.showForm(lookup);
        return lookup;
    }

    /** The lookup closes: the first row picked, if any, becomes the field's value in the lookup's row. */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
            getModel().setValue(key, ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue(), lookupRow);
        }
    }
}

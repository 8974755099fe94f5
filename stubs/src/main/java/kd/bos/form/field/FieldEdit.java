/* Stand-in for the host platform (kd.bos), written from this project's callers: the editor of a field. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;
    private LocaleString caption;

    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** The field's name as the metadata gives it (its key here). */
    public LocaleString getDisplayName() {
        return new LocaleString(key);
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public String describe() {
        String d = mustInput ? "must input" : null;
        return caption == null ? d : (d == null ? "" : d + ", ") + "caption=" + caption;
    }
}

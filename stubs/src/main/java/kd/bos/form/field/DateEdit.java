/* Stand-in for the host platform (kd.bos), written from this project's callers: the editor of a date field. */
package kd.bos.form.field;

public class DateEdit extends FieldEdit {

    /** The pattern the user's input comes in. */
    public String getFormatString() {
        return "yyyy-MM-dd";
    }
}

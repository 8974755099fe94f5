/* Stand-in for the host platform (kd.bos), written from this project's callers: the editor of a date field. */
package kd.bos.form.field;

public class DateEdit extends FieldEdit {

    private java.util.Date minDate;

    /** The earliest date the editor offers. */
    public void setMinDate(java.util.Date minDate) {
        this.minDate = minDate;
    }

    public java.util.Date getMinDate() {
        return minDate;
    }

    /** The pattern the user's input comes in. */
    public String getFormatString() {
        return "yyyy-MM-dd";
    }
}

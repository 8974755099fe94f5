/* Stand-in for the host platform (kd.bos), written from this project's callers: a date field's editor; typed dates are read in its format. */
package kd.bos.form.field;

public class DateEdit extends FieldEdit {

    public String getFormatString() {
        return "yyyy-MM-dd";
    }
}

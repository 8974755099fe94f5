/* Stand-in for the host platform (kd.bos), written from this project's callers: the inline size of a form opened as a dialog. */
package kd.bos.form;

public class StyleCss {

    private String height;

    public void setHeight(String height) {
        this.height = height;
    }
}

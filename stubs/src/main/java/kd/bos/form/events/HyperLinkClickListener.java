/* Stand-in for the host platform (kd.bos), written from this project's callers: a listener of hyperlink cells of an entry grid. */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}

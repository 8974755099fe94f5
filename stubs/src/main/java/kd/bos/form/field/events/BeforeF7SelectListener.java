/* Stand-in for the host platform (kd.bos), written from this project's callers: a listener of basedata lookups (F7) about to open. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}

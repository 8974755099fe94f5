/* Stand-in for the host platform (kd.bos), written from this project's callers: a listener of progress bar ticks. */
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent event);
}

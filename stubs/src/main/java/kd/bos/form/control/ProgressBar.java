/* Stand-in for the host platform (kd.bos), written from this project's callers: a progress bar that, once started, ticks its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    /** One tick of a started bar, as the client's timer sends it; returns the progress the listeners report. */
    public int tick() {
        if (!started) {
            throw new IllegalStateException("progress bar " + key + " is not started");
        }
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            ProgressEvent event = new ProgressEvent(this);
            l.onProgress(event);
            percent = event.getProgress();
        }
        return percent;
    }

    @Override
    public String describe() {
        return started ? "started, progress=" + percent : null;
    }
}

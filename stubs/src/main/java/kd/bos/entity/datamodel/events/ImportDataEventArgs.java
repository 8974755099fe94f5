/* Stand-in for the host platform (kd.bos), written from this project's callers: a bill was imported. A plug-in may cancel the import with messages. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class ImportDataEventArgs extends EventObject {

    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public ImportDataEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCancelMessage(int rowIndex, int colIndex, String message) {
        cancelMessages.add(message);
    }

    public void setCancelMessages(int rowIndex, int colIndex, List<String> messages) {
        cancelMessages.clear();
        cancelMessages.addAll(messages);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}

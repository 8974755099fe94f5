/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: an open form. It hands the model's
 * and the controls' events to its plug-ins in order, keeps what it was told to show (notifications, messages,
 * confirms, forms asked for, visible/enable states, page cache, data returned to the parent), runs operations on the
 * stand-in store, and prints all that, after the custom parameters it was opened with, as its screen (screen()).
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

/**
 * Unlike the platform's form view, which drives a page in the user's client, this stub sends
 * nothing anywhere. Notifications, messages, confirms and forms to show are only appended to
 * lists, and visible and enable states are only put into maps keyed by control key, with "#" and
 * the row index for a row's enable state. Every updateView overload has an empty body.
 */
public class FormView implements IFormView {

    /** Control classes by the type names the form metadata gives under "controls". */
    public static final Map<String, Supplier<Control>> CONTROL_TYPES = new LinkedHashMap<>();

    static {
        CONTROL_TYPES.put("label", Label::new);
        CONTROL_TYPES.put("progressbar", ProgressBar::new);
        CONTROL_TYPES.put("toolbar", Toolbar::new);
        CONTROL_TYPES.put("entrygrid", EntryGrid::new);
        CONTROL_TYPES.put("cardentry", CardEntry::new);
        CONTROL_TYPES.put("combo", ComboEdit::new);
        CONTROL_TYPES.put("date", DateEdit::new);
        CONTROL_TYPES.put("basedata", BasedataEdit::new);
        CONTROL_TYPES.put("text", TextEdit::new);
        CONTROL_TYPES.put("field", FieldEdit::new);
        CONTROL_TYPES.put("billlist", BillList::new);
        CONTROL_TYPES.put("tab", Tab::new);
        CONTROL_TYPES.put("control", Control::new);
        CONTROL_TYPES.put("filtercontainer", FilterContainer::new);
        CONTROL_TYPES.put("container", Container::new);
    }

    /** A confirm the form asked the user, waiting for an answer. */
    public static final class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public final String customValue;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.options = options;
            this.listener = listener;
            this.customValue = customValue;
        }

        @Override
        public String toString() {
            return "[" + options + ", callback " + listener.getCallBackId()
                    + (customValue == null ? "" : ", custom value " + customValue) + "] " + message;
        }
    }

    private final FormShowParameter parameter;
    private final Meta.FormMeta meta;
    private final IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private FormView parentView;
    private Object returnData;
    private boolean closed;
    private int firing;

    public FormView(FormShowParameter parameter, Meta.FormMeta meta) {
        this.parameter = parameter;
        this.meta = meta;
        this.model = new Model(this);
    }

    private static final class Model extends AbstractFormDataModel {
        Model(FormView view) {
            super(Meta.entity(view.meta.entityId), new AbstractFormDataModel.Listener() {
                @Override
                public void propertyChanged(PropertyChangedArgs e) {
                    view.fire(p -> p.propertyChanged(e));
                }

                @Override
                public void afterAddRow(AfterAddRowEventArgs e) {
                    view.fire(p -> p.afterAddRow(e));
                }

                @Override
                public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
                    view.fire(p -> p.beforeDeleteRow(e));
                }

                @Override
                public void afterDeleteRow(AfterDeleteRowEventArgs e) {
                    view.fire(p -> p.afterDeleteRow(e));
                }
            });
        }
    }

    /**
     * Hands an event to every plug-in, in the metadata's order. A business error (KDBizException) stops the user's
     * action and shows its message as an error.
     */
    public void fire(Consumer<AbstractFormPlugin> event) {
        firing++;
        try {
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                event.accept(p);
            }
        } catch (KDBizException e) {
            if (firing > 1) {
                throw e;
            }
            showErrorNotification(e.getMessage());
        } finally {
            firing--;
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Meta.FormMeta getMeta() {
        return meta;
    }

    public void setParentView(FormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return meta.entityId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The control of the key (its metadata type, or its field's or entry's kind); null when the form has none. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        String type = meta.controls.get(key);
        if (type == null) {
            IDataEntityProperty prop = model.getProperty(key);
            String kind = prop instanceof FieldProp ? ((FieldProp) prop).getKind() : "";
            type = prop instanceof EntryProp ? "entrygrid" : prop == null ? null
                    : kind.endsWith("basedata") ? "basedata" : "text".equals(kind) ? "text"
                    : kind.endsWith("combo") ? "combo" : "date".equals(kind) ? "date" : "field";
        }
        if (type == null) {
            return null;
        }
        Supplier<Control> factory = CONTROL_TYPES.get(type.split(":")[0]);
        if (factory == null) {
            throw new IllegalArgumentException("unknown control type " + type + " of " + key);
        }
        Control control = factory.get();
        control.setKey(key);
        control.setView(this);
        return control;
    }

    @Override
    public void showForm(FormShowParameter p) {
        // Only recorded here. The platform opens the form for the user.
        shownForms.add(p);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay is ignored in this stub. The platform shows the tip for the given delay.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(message + (detail == null || detail.isEmpty() ? "" : "\n" + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, listener, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // The confirm types are ignored in this stub, while the platform uses them to choose the
        // dialog's buttons.
        confirms.add(new Confirm(message, options, listener, null));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        // The detail, the confirm types and the button names are all ignored here. Only the
        // message, the options, the listener and the custom value are kept, while the platform
        // shows the others in the dialog.
        confirms.add(new Confirm(message, options, listener, customValue));
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + rowIndex, value);
        }
    }

    /**
     * Empty in this stub. The platform pushes the model's current values and the controls' states
     * to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void updateView(String key, int rowIndex, int parentRowIndex) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs an operation: beforeDoOperation (a plug-in may cancel), the operation on the store, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedData());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = runOperation(operateKey, option);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /** The list rows an operation acts on (none on a bill form). */
    protected ListSelectedRowCollection selectedData() {
        return new ListSelectedRowCollection();
    }

    /** The operation itself, on the form's record. */
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey)) {
            ((AbstractFormDataModel) model).load(model.getDataEntity().getPkValue());
            fire(p -> p.afterLoadData(new EventObject(this)));
            fire(p -> p.beforeBindData(new EventObject(this)));
            fire(p -> p.afterBindData(new EventObject(this)));
            return new OperationResult();
        }
        String operationType = Meta.operationType(getEntityId(), operateKey);
        if (operationType.startsWith("newentry:")) {
            model.createNewEntryRow(operationType.substring("newentry:".length()));
            return new OperationResult();
        }
        OperationResult result = Operations.execute(operateKey, getEntityId(), new DynamicObject[]{model.getDataEntity()}, option);
        if (result.isSuccess() && Operations.isStoring(operateKey)) {
            model.setDataChanged(false);
        }
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; a parent (a plug-in, or a field's lookup) that asked for a callback hears it with the data returned. */
    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parentView != null && callBack != null) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            if (callBack.getPlugin() instanceof BasedataEdit) {
                ((BasedataEdit) callBack.getPlugin()).closedCallBack(evt);
                return;
            }
            parentView.fire(p -> {
                if (callBack.getPlugin() == p || p.getClass().getName().equals(callBack.getPlugin())) {
                    p.closedCallBack(evt);
                }
            });
        }
    }

    // ---- the user's actions ----

    /** The user clicks a control (a label, a button, a text field's button). */
    public void click(String key) {
        getControl(key).click();
    }

    /**
     * The user types a value into a field (in the current row of its entry): the plug-ins may refuse it in
     * beforeFieldPostBack, else it reaches the model.
     */
    public boolean postBack(String key, Object value) {
        EntryProp entry = model.getDataEntityType().findEntryOfField(key);
        int row = entry == null ? 0 : model.getEntryCurrentRowIndex(entry.getName());
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(key), value, row);
        fire(p -> p.beforeFieldPostBack(e));
        if (!e.isCancel()) {
            model.setValue(key, value, row);
        }
        return !e.isCancel();
    }

    /**
     * The user imports a row into this new record (values as in a data file; entries as lists of rows): the plug-ins
     * see the row as read, its values enter the model without change events, the plug-ins check it in
     * afterImportData; a row they do not cancel is saved. Returns the cancel messages.
     */
    public List<String> importData(Map<String, Object> values) {
        fire(p -> p.beforeImportData(new BeforeImportDataEventArgs(this, values)));
        model.getDataEntity().values().putAll(Store.fromJson(model.getDataEntityType(), new JSONObject(values)).values());
        ImportDataEventArgs e = new ImportDataEventArgs(this);
        fire(p -> p.afterImportData(e));
        if (!e.isCancel()) {
            Operations.execute("save", getEntityId(), new DynamicObject[]{model.getDataEntity()}, OperateOption.create());
        }
        e.getCancelMessages().forEach(m -> messages.add("import: " + m));
        return e.getCancelMessages();
    }

    /** The user clicks an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        ((Toolbar) getControl(toolbarKey)).itemClick(itemKey);
    }

    /** The user answers the confirm asked last. */
    public void answer(MessageBoxResult result) {
        Confirm confirm = confirms.remove(confirms.size() - 1);
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, confirm.listener.getCallBackId(), result, confirm.customValue);
        fire(p -> {
            if (confirm.listener.getPlugin() == null || confirm.listener.getPlugin() == p) {
                p.confirmCallBack(evt);
            }
        });
    }

    /** The user closes the form: unless the plug-ins switch the check off, unsaved changes ask first. */
    public void userClose() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCheckDataChange() && model.getDataChanged()) {
            messages.add("unsaved changes: close anyway?");
        } else {
            close();
        }
    }

    /** The user closes this (child) form with the data it returns to its parent. */
    public void closeWith(Object data) {
        returnDataToParent(data);
        close();
    }

    // ---- the screen ----

    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The form shown last, or null. */
    public FormShowParameter lastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Boolean getEnable(String key) {
        return enable.get(key);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Everything the form shows, as text. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(getFormId()).append(" (entity ").append(getEntityId()).append(", ")
                .append(meta.kind).append(closed ? ", closed" : "").append(") ==\n");
        if (!parameter.getCustomParams().isEmpty()) {
            sb.append("parameters ").append(parameter.getCustomParams()).append('\n');
        }
        appendValues(sb, "", model.getDataEntity());
        controls.forEach((key, c) -> {
            String d = c.describe();
            if (d != null) {
                sb.append("control ").append(key).append(": ").append(d).append('\n');
            }
        });
        visible.forEach((k, v) -> sb.append("visible ").append(k).append(" = ").append(v).append('\n'));
        enable.forEach((k, v) -> sb.append("enable ").append(k).append(" = ").append(v).append('\n'));
        controlMetadata.forEach((k, v) -> sb.append("metadata ").append(k).append(" = ").append(v).append('\n'));
        notifications.forEach(n -> sb.append("notification ").append(n).append('\n'));
        messages.forEach(m -> sb.append("message ").append(m).append('\n'));
        confirms.forEach(c -> sb.append("confirm ").append(c).append('\n'));
        shownForms.forEach(f -> sb.append("form shown ").append(f).append('\n'));
        pageCache.getAll().forEach((k, v) -> sb.append("page cache ").append(k).append(" = ").append(v).append('\n'));
        if (returnData != null) {
            sb.append("returned to parent ").append(returnData).append('\n');
        }
        return sb.toString();
    }

    /** The values set on a record, in the order of its type's fields; dates as yyyy-MM-dd, empty entries left out. */
    private static void appendValues(StringBuilder sb, String indent, DynamicObject obj) {
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            Object value = obj.values().get(name);
            if (!obj.values().containsKey(name) || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty()) {
                continue;
            }
            if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getDynamicObjectType().getProperty("fbasedataid") != null) {
                List<Object> ids = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(r -> ids.add(r.getDynamicObject("fbasedataid").getPkValue()));
                sb.append(indent).append(name).append(" = ").append(ids).append('\n');
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                sb.append(indent).append(name).append(": ").append(rows.size()).append(" rows\n");
                for (DynamicObject row : rows) {
                    sb.append(indent).append("  row ").append(row.getInt("seq")).append('\n');
                    appendValues(sb, indent + "    ", row);
                }
            } else {
                Object shown = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd").format(value) : value;
                sb.append(indent).append(name).append(" = ").append(shown).append('\n');
            }
        }
    }

    @Override
    public String toString() {
        return screen();
    }
}

/*
 * Stand-in host: opens a form by its form id as the platform does. It reads the form's metadata, creates the view,
 * the model and each plug-in in order, and calls initialize, registerListener, preOpenForm, then afterCreateNewData
 * for a new record or afterLoadData for a stored pk, then beforeBindData and afterBindData; a filter container is then
 * set up. A list (bos_list of a bill form) then reads its rows through setFilter, and so do the lists embedded in a
 * form. A stored record is in the model before registerListener, as in the platform's later requests, where the
 * embedded lists read their rows. Custom parameters that are maps reach the form as JSON objects, as the platform
 * hands them over. A bill that a push built opens by its pk in ADDNEW: the model holds the pushed data, unsaved, from
 * the start (as it holds a stored record), and neither afterCreateNewData nor afterLoadData fires, so the plug-ins'
 * defaults of a blank bill leave the converted values alone.
 */
package kd.bos.standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.form.FormView;

public final class Host {

    /** The custom parameter that holds the pk a new record is copied from. */
    public static final String COPY_FROM = "copyFrom";

    private Host() {
    }

    /** Opens a new record of the form (or the form itself, when it stores nothing). */
    public static FormView open(String formId) {
        FormShowParameter p = "bill".equals(Meta.form(formId).kind) ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        return open(p, null);
    }

    /** Opens the stored record pk in the form. */
    public static FormView open(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        return open(p, null);
    }

    /** Opens a new record copied from the stored record pk, as the copy operation does (afterCopyData, not afterCreateNewData). */
    public static FormView openCopy(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setCustomParam(COPY_FROM, pk);
        return open(p, null);
    }

    /** Opens, for real, the form that a view asked to show last; closing it calls back the view's plug-in. */
    public static FormView openShown(FormView parent) {
        return open(parent.lastShownForm(), parent);
    }

    /** Opens the list of a bill form. */
    public static ListView openList(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        return (ListView) open(p, null);
    }

    public static FormView open(FormShowParameter p, FormView parent) {
        boolean list = p instanceof ListShowParameter;
        Meta.FormMeta meta = list ? Meta.listForm(((ListShowParameter) p).getBillFormId()) : Meta.form(p.getFormId());
        if (p.getAppId() == null) {
            String id = list ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
            p.setAppId(id.substring(0, id.indexOf('_')));
        }
        meta.params.forEach(p.getCustomParams()::putIfAbsent);
        p.getCustomParams().replaceAll((k, v) -> v instanceof Map ? json(v) : v);
        FormView view = list ? new ListView((ListShowParameter) p, meta) : new FormView(p, meta);
        view.setParentView(parent);
        for (String className : meta.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        DynamicObject pushed = p.getStatus() == OperationStatus.ADDNEW ? Convert.takePushed(pk) : null;
        if (pushed != null) {
            ((AbstractFormDataModel) view.getModel()).loadPushed(pushed);
        } else if (pk != null) {
            ((IBillModel) view.getModel()).load(pk);
        }
        view.fire(AbstractFormPlugin::initialize);
        view.fire(plugin -> plugin.registerListener(new EventObject(view)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        view.fire(plugin -> plugin.preOpenForm(pre));
        if (pk != null) {
            if (pushed == null) {
                view.fire(plugin -> plugin.afterLoadData(new EventObject(view)));
            }
        } else if (p.getCustomParam(COPY_FROM) != null) {
            ((AbstractFormDataModel) view.getModel()).copy(p.getCustomParam(COPY_FROM));
            view.fire(plugin -> plugin.afterCopyData(new EventObject(view)));
        } else {
            view.getModel().createNewData();
            view.fire(plugin -> plugin.afterCreateNewData(new EventObject(view)));
        }
        view.fire(plugin -> plugin.beforeBindData(new EventObject(view)));
        view.fire(plugin -> plugin.afterBindData(new EventObject(view)));
        meta.controls.forEach((key, type) -> {
            if (type.startsWith("filtercontainer")) {
                ((FilterContainer) view.getControl(key)).init();
            }
        });
        if (list) {
            ((ListView) view).refresh();
        } else {
            meta.controls.forEach((key, type) -> {
                if (type.startsWith("billlist:")) {
                    ((BillList) view.getControl(key)).refresh();
                }
            });
        }
        return view;
    }

    /** A map custom parameter as the platform hands it over, through JSON: records as their ids, dates as text. */
    private static Object json(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray ids = new JSONArray();
            ((DynamicObjectCollection) v).forEach(r -> ids.add(r.containsProperty("fbasedataid") ? r.getDynamicObject("fbasedataid").getPkValue() : r.getPkValue()));
            return ids;
        }
        if (v instanceof Map) {
            JSONObject obj = new JSONObject(true);
            ((Map<?, ?>) v).forEach((k, x) -> obj.put(k.toString(), json(x)));
            return obj;
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                : v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v;
    }
}

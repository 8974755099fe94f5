/* Stand-in for the host platform (kd.bos), written from this project's callers: what a form is opened with. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Holds what a form opens with: form and app ids, a status that starts as ADDNEW, an open style,
 * custom parameters kept in insertion order, and a close callback; the page id is this object's
 * identity hash in hex rather than a stored value.
 */
public class FormShowParameter {

    private String formId;
    private String appId;
    private String caption;
    private String permissionItemId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;

    /** The id of the page the form opens in. */
    public String getPageId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** A parameter of the form params.formId; the other entries are its custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) params.get("formId"));
        params.forEach((k, v) -> {
            if (!"formId".equals(k)) {
                p.setCustomParam(k, v);
            }
        });
        return p;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{formId=" + formId + ", showType=" + openStyle.getShowType()
                + (customParams.isEmpty() ? "" : ", customParams=" + customParams)
                + (closeCallBack == null ? "" : ", callBack=" + closeCallBack.getActionId()) + "}";
    }
}

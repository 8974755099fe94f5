/*
 * Stand-in host: the standard operations on stored records. save stores (a bill without a number gets the next one of
 * its code rule); submit, audit, unsubmit and unaudit move the bill status (A saved, B submitted, C audited) and store;
 * delete removes a saved bill; an operation of type "update" (entity metadata "operations") stores the records as
 * given, whatever their status. Any other operation succeeds with no effect of its own (its plug-in events still run).
 */
package kd.bos.standin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class Operations {

    private static final List<String> STORING = Arrays.asList("save", "submit", "audit", "unsubmit", "unaudit");

    private Operations() {
    }

    public static boolean isStoring(String operateKey) {
        return STORING.contains(operateKey);
    }

    public static OperationResult execute(String operateKey, String entityId, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        StringBuilder errors = new StringBuilder();
        for (DynamicObject obj : objs) {
            String error = executeOne(operateKey, entityId, obj);
            if (error == null) {
                result.getSuccessPkIds().add(obj.getPkValue());
            } else {
                errors.append(errors.length() == 0 ? "" : "\n").append(error);
                result.getAllErrorOrValidateInfo().add(() -> error);
            }
        }
        if (errors.length() > 0) {
            result.setSuccess(false);
            result.setMessage(errors.toString());
        }
        return result;
    }

    private static String executeOne(String operateKey, String entityId, DynamicObject obj) {
        boolean hasStatus = obj.containsProperty("billstatus");
        String status = hasStatus ? obj.getString("billstatus") : "";
        switch (Meta.operationType(entityId, operateKey)) {
            case "save":
                if (hasStatus && !"".equals(status) && !"A".equals(status)) {
                    return "only a saved bill can be saved again";
                }
                if (obj.containsProperty("billno") && (obj.getString("billno") == null || obj.getString("billno").isEmpty())) {
                    obj.set("billno", CodeRuleServiceHelper.getNumber(entityId, obj, null));
                }
                return store(obj, hasStatus ? "A" : null);
            case "submit":
                return move(obj, status, "A", "B");
            case "audit":
                return move(obj, status, "B", "C");
            case "unsubmit":
                return move(obj, status, "B", "A");
            case "unaudit":
                return move(obj, status, "C", "A");
            case "update":
                return store(obj, null);
            case "delete":
                if (hasStatus && !"A".equals(status) && !"".equals(status)) {
                    return "only a saved bill can be deleted";
                }
                Store.delete(entityId, obj.getPkValue());
                return null;
            default:
                return null;
        }
    }

    private static String move(DynamicObject obj, String status, String from, String to) {
        if (!from.equals(status) && !("A".equals(from) && "".equals(status))) {
            return "bill status " + status + " does not allow this operation";
        }
        return store(obj, to);
    }

    private static String store(DynamicObject obj, String status) {
        if (status != null) {
            obj.set("billstatus", status);
        }
        Store.save(obj);
        return null;
    }
}

/*
 * Stand-in host: pushing source bills to a target entity by the convert rule the target's metadata gives under
 * "converts": {sourceEntity: {"plugins": [...], "fields": {target: source}, "entry": entryName, "entryFields": {...}}}.
 * Each source bill gives one target bill: its header fields as "fields" maps them, one row of "entry" as "entryFields"
 * maps them from the source header, and a link row (billhead_lk) naming the source when the target has that entry.
 * The rule's convert plug-ins then shape the targets in afterConvert. A push shows its targets: they wait, unsaved, with
 * their new pks until a bill form opens them (Host.open of the pk in ADDNEW); a push-and-save saves them.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

public final class Convert {

    private static final Map<Object, DynamicObject> PUSHED = new HashMap<>();

    private Convert() {
    }

    /** The target bills built from the stored source bills (not saved). */
    public static List<DynamicObject> push(String srcEntity, String tgtEntity, Object... srcIds) {
        JSONObject rule = Meta.convertRule(srcEntity, tgtEntity);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        for (Object id : srcIds) {
            DynamicObject src = Store.loadCopy(srcEntity, id);
            DynamicObject tgt = new DynamicObject(Meta.entity(tgtEntity));
            map(rule.getJSONObject("fields"), src, tgt);
            if (rule.getString("entry") != null) {
                map(rule.getJSONObject("entryFields"), src, tgt.getDynamicObjectCollection(rule.getString("entry")).addNew());
            }
            if (tgt.containsProperty("billhead_lk")) {
                DynamicObject link = tgt.getDynamicObjectCollection("billhead_lk").addNew();
                link.set("billhead_lk_stableid", TmcBotpHelper.getTableIdByEntityKey(srcEntity));
                link.set("billhead_lk_sbillid", src.getPkValue());
            }
            set.add(tgtEntity, new ExtendedDataEntity(tgt));
            targets.add(tgt);
        }
        for (Object className : rule.getJSONArray("plugins")) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(className.toString()).getDeclaredConstructor().newInstance();
                plugin.setTgtMainType(Meta.entity(tgtEntity));
                plugin.afterConvert(new AfterConvertEventArgs(set));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create convert plug-in " + className, e);
            }
        }
        return targets;
    }

    /** Pushes the targets to show them: they get their pks and wait, unsaved, for the form that opens them; the result holds their pks. */
    public static OperationResult pushToShow(String srcEntity, String tgtEntity, Object... srcIds) {
        OperationResult result = new OperationResult();
        for (DynamicObject tgt : push(srcEntity, tgtEntity, srcIds)) {
            tgt.set("id", DB.genLongId(tgtEntity));
            PUSHED.put(tgt.getPkValue(), tgt);
            result.getSuccessPkIds().add(tgt.getPkValue());
        }
        return result;
    }

    /** The unsaved target of a push with this pk, handed out once (null when there is none). */
    static DynamicObject takePushed(Object pk) {
        return pk == null ? null : PUSHED.remove(pk);
    }

    /** Pushes and saves the targets; the result holds the saved targets' pks. */
    public static OperationResult pushAndSave(String srcEntity, String tgtEntity, Object... srcIds) {
        return Operations.execute("save", tgtEntity, push(srcEntity, tgtEntity, srcIds).toArray(new DynamicObject[0]), OperateOption.create());
    }

    private static void map(JSONObject fields, DynamicObject src, DynamicObject tgt) {
        if (fields != null) {
            fields.forEach((target, source) -> tgt.set(target, src.get(source.toString())));
        }
    }
}

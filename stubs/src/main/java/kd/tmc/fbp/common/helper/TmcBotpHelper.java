/*
 * Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: bill links between entities.
 * A target bill names its source bills in its link rows (entry billhead_lk: the source's table id and bill id).
 */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class TmcBotpHelper {

    /** The link table id of an entity: a stable number of its key, as the platform's table registry gives one per entity. */
    public static Long getTableIdByEntityKey(String entityKey) {
        return (long) entityKey.hashCode() & 0x7fffffffL;
    }

    /**
     * Links target rows added to an entry to their source bill: the target names the source entity (srcBillTypeProp)
     * and gets a link row for the source bill unless it has one.
     */
    public static void addLinkEntity(DynamicObject tgtBill, String entryKey, String srcBillTypeProp, DynamicObject srcBill, String srcEntryIdProp) {
        String srcEntity = srcBill.getDynamicObjectType().getName();
        tgtBill.set(srcBillTypeProp, srcEntity);
        DynamicObjectCollection links = tgtBill.getDynamicObjectCollection("billhead_lk");
        if (links.stream().noneMatch(l -> l.getLong("billhead_lk_sbillid") == srcBill.getLong("id"))) {
            DynamicObject link = links.addNew();
            link.set("billhead_lk_stableid", getTableIdByEntityKey(srcEntity));
            link.set("billhead_lk_sbillid", srcBill.getPkValue());
        }
    }

    /** Shows the target entity's bills linked to the source bill: one in view mode, several as their list; none, a tip. */
    public static void showBillParamter(String srcEntity, Long billId, IFormView view, String targetEntity) {
        QFilter linked = new QFilter("billhead_lk.billhead_lk_stableid", "=", getTableIdByEntityKey(srcEntity))
                .and("billhead_lk.billhead_lk_sbillid", "=", billId);
        showBills(view, targetEntity, Query.pks(targetEntity, List.of(linked)), ResManager.loadKDString("没有关联的下游单据。", "TmcBotpHelper_0", "tmc-fbp-common"));
    }

    /** Shows the entity's bills of the ids in a new tab: one in view mode, several as their list; none, the tip. */
    public static void showBills(IFormView view, String entity, List<Object> ids, String noneTip) {
        if (ids.isEmpty()) {
            view.showTipNotification(noneTip);
        } else if (ids.size() == 1) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(entity);
            p.setPkId(ids.get(0));
            p.setStatus(OperationStatus.VIEW);
            p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(p);
        } else {
            ListShowParameter p = new ListShowParameter();
            p.setFormId("bos_list");
            p.setBillFormId(entity);
            p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            p.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            view.showForm(p);
        }
    }
}

package kd.tmc.cfm.formplugin.common;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 下推付款（pushandsave2pay）的前置校验
 */
public class CfmPush2PayFormOrListHelper {

    /**
     * 列表下推付款：所选单据须已审核，否则提示未审核的单据编号并取消操作
     */
    public static void listPush2PayForwardValid(BeforeDoOperationEventArgs args, IFormView view) {
        if (!"pushandsave2pay".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        List<String> unAudited = QueryServiceHelper.query(view.getEntityId(), "billno", new QFilter[]{
                new QFilter("id", "in", ((IListView) view).getSelectedRows().getPrimaryKeyValues()),
                new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())}).stream()
                .map(o -> o.getString("billno")).collect(Collectors.toList());
        if (!unAudited.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("单据%s未审核，不能下推付款。", "CfmPush2PayFormOrListHelper_0",
                    "tmc-cfm-formplugin", String.join(",", unAudited)));
            args.setCancel(true);
        }
    }
}

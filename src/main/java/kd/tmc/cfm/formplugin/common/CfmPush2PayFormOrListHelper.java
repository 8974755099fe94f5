/*
 * Guards the list push-and-save-to-payment operation. Before it runs, it queries which selected
 * bills are not audited. If any are found, it shows their bill numbers and cancels the operation.
 */
package kd.tmc.cfm.formplugin.common;

import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 下推付款单
 */
public class CfmPush2PayFormOrListHelper {

    /**
     * 列表下推付款（pushandsave2pay）前校验：所选单据须已审核，否则提示并取消
     */
    public static void listPush2PayForwardValid(BeforeDoOperationEventArgs args, IFormView view) {
        // Every other operation key returns here without any check.
        if (!"pushandsave2pay".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        // Only the unaudited bills among the selection come back, joined by commas, such as
        // "A01,A03". An empty string means every selected bill is audited.
        String billNos = QueryServiceHelper.query(view.getEntityId(), "billno", new QFilter[]{
                new QFilter("id", "in", args.getListSelectedData().getPrimaryKeyValues()),
                new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())}).stream()
                .map(b -> b.getString("billno")).collect(Collectors.joining(","));
        if (!billNos.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("单据%s未审核，不能付款。", "CfmPush2PayFormOrListHelper_0", "tmc-cfm-formplugin", billNos));
            args.setCancel(true);
        }
    }
}

/*
 * Validates bills before they are pushed to the settlement center. It loads the selected bills,
 * collects one message for each bill that fails, shows them all together and cancels the pending
 * operation.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 推送结算中心业务处理单
 */
public class IfmBizDealHelper {

    /**
     * 推送前校验：单据须已审核，且债权人为结算中心；有不通过的单据时提示并取消操作
     */
    public static void validatePush2SettleCenter(IFormView view, String entityId, List<Long> ids, BeforeDoOperationEventArgs args) {
        List<String> errors = new ArrayList<>();
        // Ids that match no bill are skipped without a message. For each bill the audit status is
        // tested first, so the creditor is checked only on audited bills and each bill gets at
        // most one message.
        for (DynamicObject bill : TmcDataServiceHelper.load(entityId, "billno,billstatus,creditortype", new QFilter("id", "in", ids).toArray())) {
            if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                errors.add(ResManager.loadKDString("%s：单据未审核，不能推送结算中心。", "IfmBizDealHelper_0", "tmc-cfm-common", bill.getString("billno")));
            } else if (!CreditorTypeEnum.SETTLECENTER.getValue().equals(bill.getString("creditortype"))) {
                errors.add(ResManager.loadKDString("%s：债权人不是结算中心，不能推送结算中心。", "IfmBizDealHelper_1", "tmc-cfm-common", bill.getString("billno")));
            }
        }
        if (!errors.isEmpty()) {
            // All messages go into one tip separated by newlines, and setCancel stops the
            // operation that raised the event.
            view.showTipNotification(String.join("\n", errors));
            args.setCancel(true);
        }
    }
}

/*
 * The navigation dialog of a new batch interest bill (cfm_navigate_addnew): interest is paid from
 * the end of the last interest bill of each loan bill (its endinstdate), on drawn, partly repaid or
 * repaid loan bills. Opened from a loan bill list, it takes that list's pay-by-plan setting.
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.DrawTypeEnum;

public class IntBillNavAddNewPlugin extends AbstractNavAddNewPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object isPayIntByPlan = getView().getFormShowParameter().getCustomParam("isPayIntByPlan");
        if (isPayIntByPlan != null) {
            getModel().setValue("payplan", isPayIntByPlan);
            getView().setVisible((Boolean) isPayIntByPlan, "payintdaterange");
            getView().setVisible(!(Boolean) isPayIntByPlan, "endintdate");
        }
    }

    @Override
    public boolean isPreInt() {
        return false;
    }

    @Override
    public boolean isPayIntByPlan() {
        return (Boolean) getModel().getValue("payplan");
    }

    @Override
    public void addExclusiveFilter(QFilter filter) {
        filter.and(new QFilter("drawtype", "in", new String[]{DrawTypeEnum.DRAWED.getValue(),
                DrawTypeEnum.PARTPAYMENT.getValue(), DrawTypeEnum.ALLPAYMENT.getValue()}));
    }

    @Override
    public Date getStartDate(DynamicObject loanBill) {
        return loanBill.getDate("endinstdate");
    }

    @Override
    public String getNonIntDataTip() {
        return ResManager.loadKDString("所选放款单截至计息截止日没有需要支付的利息。", "IntBillNavAddNewPlugin_0", "tmc-cfm-formplugin");
    }

    @Override
    public String getExistOnWayDataTip(String billNos, String batchNos) {
        return ResManager.loadKDString("放款单%1$s已在未审核的结息批单%2$s中，不能重复付息。", "IntBillNavAddNewPlugin_1", "tmc-cfm-formplugin", billNos, batchNos);
    }

    @Override
    public String getEndIntDateTip() {
        return ResManager.loadKDString("计息截止日不能早于放款单的最后还款日。", "IntBillNavAddNewPlugin_2", "tmc-cfm-formplugin");
    }
}

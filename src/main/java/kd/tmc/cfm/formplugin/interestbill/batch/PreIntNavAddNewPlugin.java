/*
 * The navigation dialog of a new batch pre-interest bill (cfm_navigate_pre_addnew): interest is
 * accrued from the later of the end of the last accrual and of the last interest bill of each
 * outstanding (drawn or partly repaid) loan bill.
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.DrawTypeEnum;

public class PreIntNavAddNewPlugin extends AbstractNavAddNewPlugin {

    @Override
    public boolean isPreInt() {
        return true;
    }

    @Override
    public boolean isPayIntByPlan() {
        return false;
    }

    @Override
    public void addExclusiveFilter(QFilter filter) {
        filter.and(new QFilter("drawtype", "in", new String[]{DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue()}));
    }

    @Override
    public Date getStartDate(DynamicObject loanBill) {
        Date preEnd = loanBill.getDate("endpreinstdate");
        Date intEnd = loanBill.getDate("endinstdate");
        return preEnd == null || intEnd != null && intEnd.after(preEnd) ? intEnd : preEnd;
    }

    @Override
    public String getNonIntDataTip() {
        return ResManager.loadKDString("所选放款单截至计息截止日没有需要预提的利息。", "PreIntNavAddNewPlugin_0", "tmc-cfm-formplugin");
    }

    @Override
    public String getExistOnWayDataTip(String billNos, String batchNos) {
        return ResManager.loadKDString("放款单%1$s已在未审核的预提批单%2$s中，不能重复预提。", "PreIntNavAddNewPlugin_1", "tmc-cfm-formplugin", billNos, batchNos);
    }

    @Override
    public String getEndIntDateTip() {
        return ResManager.loadKDString("计息截止日不能早于放款单的最后还款日。", "PreIntNavAddNewPlugin_2", "tmc-cfm-formplugin");
    }
}

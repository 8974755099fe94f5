package kd.tmc.cfm.formplugin.loanbill;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 借款单表单的公共校验
 */
public class LoanBillFormHelper {

    /**
     * 付息日期校验：须晚于起息日期；通过时返回空串
     */
    public static String getVolidRepayDateResult(IDataModel model, Date payIntDate) {
        Date startIntDate = (Date) model.getValue("startintdate");
        if (startIntDate != null && !payIntDate.after(startIntDate)) {
            return ResManager.loadKDString("付息日期必须晚于起息日期%s。", "LoanBillFormHelper_0", "tmc-cfm-formplugin",
                    DateUtils.formatString(startIntDate, "yyyy-MM-dd"));
        }
        return "";
    }
}

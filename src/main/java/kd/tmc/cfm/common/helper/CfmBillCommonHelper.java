package kd.tmc.cfm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;

/**
 * 融资单据通用处理
 */
public class CfmBillCommonHelper {

    /**
     * 字段的显示名称
     */
    public static String getPropLocalDisplayName(IFormView view, String prop) {
        return view.getModel().getProperty(prop).getDisplayName().getLocaleValue();
    }

    public static LocaleString getDisPlayPropName(IDataModel model, String prop) {
        return model.getProperty(prop).getDisplayName();
    }

    /**
     * 当前组织通过变更申请修改计划时，隐藏直接修改还款计划、付息计划的按钮
     */
    public static void setRepayIntPlanBotnVisable(IFormView view) {
        boolean byApply = CfmContractBillHelper.isChangePlanByApply(RequestContext.get().getOrgId());
        view.setVisible(!byApply, "repaymentsc", "updateinstplan");
    }

    /**
     * 设置字段必录
     */
    public static void setSignMustInput(IFormView view, Boolean mustInput, String[] props) {
        TmcViewInputHelper.registerMustInput(view, mustInput, props);
    }

    /**
     * 可修改付息计划的借款单：已审核
     */
    public static QFilter getIntPlanFilter() {
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
    }
}

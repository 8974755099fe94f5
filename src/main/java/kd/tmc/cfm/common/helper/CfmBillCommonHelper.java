package kd.tmc.cfm.common.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;

/**
 * 单据通用方法
 */
public class CfmBillCommonHelper {

    /**
     * 打开页面前处理表单参数：菜单或列表传入的业务类型集合统一为 "a,b" 形式的 biztype 参数，列表与单据均按此读取
     */
    public static void PreOpenPageDeal(PreOpenFormEventArgs e, boolean isList) {
        FormShowParameter parameter = e.getFormShowParameter();
        Object bizType = parameter.getCustomParam("biztype");
        if (bizType instanceof Collection) {
            parameter.setCustomParam("biztype", String.join(",", ((Collection<?>) bizType).stream().map(String::valueOf).toArray(String[]::new)));
        }
    }

    /**
     * 字段的显示名称
     */
    public static String getPropLocalDisplayName(IFormView view, String prop) {
        return view.getModel().getProperty(prop).getDisplayName().getLocaleValue();
    }

    /**
     * 委托类合同须已确认才能下推
     */
    public static boolean pushOpConfirmStatusValid(DynamicObject contract) {
        return ConfirmStatusEnum.isYetconfirm(contract.getString("confirmstatus"));
    }

    /**
     * 当前页面的单据表单：列表取其单据表单，否则取页面本身的表单
     */
    public static String getFormIdByShowParameter(IFormView view) {
        return view.getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) view.getFormShowParameter()).getBillFormId() : view.getFormId();
    }
}

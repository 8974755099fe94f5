package kd.tmc.cfm.common.helper;

import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;

/**
 * 单据通用方法
 */
public class CfmBillCommonHelper {

    /**
     * 当前页面的单据表单：列表取其单据表单，否则取页面本身的表单
     */
    public static String getFormIdByShowParameter(IFormView view) {
        return view.getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) view.getFormShowParameter()).getBillFormId() : view.getFormId();
    }
}

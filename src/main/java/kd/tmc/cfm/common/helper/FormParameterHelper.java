package kd.tmc.cfm.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 表单参数
 */
public class FormParameterHelper {

    /**
     * 表单参数 biztype（如 "loan,sl"）中的业务类型
     */
    public static Set<String> getBizTypes(IFormView view) {
        Object bizType = view.getFormShowParameter().getCustomParam("biztype");
        Set<String> bizTypes = new LinkedHashSet<>();
        if (EmptyUtil.isNoEmpty(bizType)) {
            bizTypes.addAll(Arrays.asList(bizType.toString().split(",")));
        }
        return bizTypes;
    }
}

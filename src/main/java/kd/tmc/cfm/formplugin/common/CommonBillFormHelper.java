package kd.tmc.cfm.formplugin.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.helper.FormParameterHelper;

/**
 * 列表与单据共用：页面的业务类型及其对应的单据表单
 */
public class CommonBillFormHelper {

    /**
     * 页面参数 biztype 中的业务类型
     */
    public static List<String> getBizTypes(IFormView view) {
        return new ArrayList<>(FormParameterHelper.getBizTypes(view));
    }

    /**
     * 当前业务类型的利息单表单：债券、委托贷款与企业往来各有表单，其余为银行借款
     */
    public static String getInterestFormId(IFormView view) {
        List<String> bizTypes = getBizTypes(view);
        if (bizTypes.contains(BizTypeEnum.BOND.getValue())) {
            return "cfm_interestbill_bond";
        } else if (bizTypes.contains(BizTypeEnum.EC.getValue()) || bizTypes.contains(BizTypeEnum.ENTRUST.getValue())) {
            return "cfm_interestbill_e";
        }
        return "cfm_interestbill_b";
    }
}

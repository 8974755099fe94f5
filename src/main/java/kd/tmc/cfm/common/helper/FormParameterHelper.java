/*
 * Reads form-show parameters and the current model's loan type to choose related bill forms, gives
 * the item properties of an entry, and opens bills read-only in a new main tab. The two
 * form-choosing methods both read loantype from the view's model, so that model must carry the
 * field.
 */
package kd.tmc.cfm.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 表单参数
 */
public class FormParameterHelper {

    /**
     * 表单参数 biztype（如 "loan,sl"）中的业务类型
     */
    public static Set<String> getBizTypes(IFormView view) {
        // biztype is a comma-separated custom parameter. Parts are not trimmed, so "loan, sl"
        // yields " sl". "loan,sl,loan" yields {loan, sl} in first-seen order, and an absent or
        // empty value yields an empty set.
        Object bizType = view.getFormShowParameter().getCustomParam("biztype");
        Set<String> bizTypes = new LinkedHashSet<>();
        if (EmptyUtil.isNoEmpty(bizType)) {
            bizTypes.addAll(Arrays.asList(bizType.toString().split(",")));
        }
        return bizTypes;
    }

    /**
     * 按当前单据的借款类型取借据表单：债券、融资租赁、委托贷款与企业往来各有表单，其余为银行借款
     */
    public static String getLoanBillFormByBizType(IFormView view) {
        String loanType = (String) view.getModel().getValue("loantype");
        // Bond is tested first. A finance-lease type gives fl_receiptbill, and any type matching
        // no branch falls through to the bank-loan form.
        if (LoanTypeEnum.isBond(loanType)) {
            return "cfm_loanbill_bond";
        } else if (LoanTypeEnum.FINLEASE.getValue().equals(loanType)) {
            return "fl_receiptbill";
        } else if (LoanTypeEnum.ENTRUSTLOAN.getValue().equals(loanType) || LoanTypeEnum.LINKLEND.getValue().equals(loanType)) {
            return "cfm_loanbill_e_l";
        }
        return "cfm_loanbill_b_l";
    }

    /**
     * 按当前单据的借款类型取利息单表单：债券、委托贷款与企业往来各有表单，其余为银行借款
     */
    public static String getInterestBillFormByBizType(IFormView view) {
        // Unlike the loan-bill choice there is no finance-lease branch, so a finance-lease type
        // gets the bank interest form.
        String loanType = (String) view.getModel().getValue("loantype");
        if (LoanTypeEnum.isBond(loanType)) {
            return "cfm_interestbill_bond";
        } else if (LoanTypeEnum.ENTRUSTLOAN.getValue().equals(loanType) || LoanTypeEnum.LINKLEND.getValue().equals(loanType)) {
            return "cfm_interestbill_e";
        }
        return "cfm_interestbill_b";
    }

    /**
     * 分录的属性，模型没有该分录时为 null
     */
    public static DataEntityPropertyCollection getDataEntityProperties(IDataModel model, String entryKey) {
        IDataEntityProperty entry = model.getProperty(entryKey);
        // instanceof is also false for a null property, so both an unknown key and a field that is
        // not an entry give null.
        return entry instanceof EntryProp ? ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties() : null;
    }

    /**
     * 在新页签中查看单据
     */
    public static void showForm(IFormView view, String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        // VIEW status opens the bill read-only.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}

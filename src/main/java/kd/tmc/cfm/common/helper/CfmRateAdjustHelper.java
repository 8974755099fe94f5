package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.BatchRateAdjustViewInfoEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 合同利率调整
 */
public class CfmRateAdjustHelper {

    /**
     * 当前页面的单据表单：列表取其单据表单，否则取页面本身的表单
     */
    public static String getFormIdFromView(IFormView view) {
        return CfmBillCommonHelper.getFormIdByShowParameter(view);
    }

    /**
     * 页面参数中的业务类型
     */
    public static List<String> getBizTypes(IFormView view) {
        return new ArrayList<>(FormParameterHelper.getBizTypes(view));
    }

    /**
     * 合同下已设置利率加点数的已审核债券发行数
     */
    public static long getLoanBondBillNum(Long contractId) {
        return QueryServiceHelper.query("cfm_loanbill_bond", "id", new QFilter("sourcebillid", "=", contractId)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("ratefloatpoint", "!=", 0).toArray()).size();
    }

    /**
     * 打开合同的利率调整单：有未完成的调整单时编辑该单，否则新建（合同由参数 loancontractbill 传入）
     */
    public static void showRateAdjustForm(Long rateAdjustId, Long contractId, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BatchRateAdjustViewInfoEnum.getInfoEnumByContractFormId(getFormIdFromView(view)).getParentFormId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (rateAdjustId == null) {
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCustomParam("loancontractbill", contractId);
        } else {
            parameter.setPkId(rateAdjustId);
            parameter.setStatus(OperationStatus.EDIT);
        }
        view.showForm(parameter);
    }
}

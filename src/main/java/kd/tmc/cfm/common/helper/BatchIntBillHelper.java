/*
 * Derives display and navigation values for a batch interest view. These are the default remark,
 * the interest bill form, the new-bill wizard form, and, for the contract and loan bill pickers, a
 * biztype filter paired with a localized noun. The noun depends on the view's data source and the
 * biztype string on its loan type.
 */
package kd.tmc.cfm.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.enums.BillTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 结息批单的视图信息
 */
public class BatchIntBillHelper {

    public static String getDatasource(BatchIntViewInfoEnum viewInfo) {
        return viewInfo.getDataSource();
    }

    /**
     * 批单的默认摘要，如“放款单批量付息”
     */
    public static String genCommentTemplate(BatchIntViewInfoEnum viewInfo) {
        // For example, BANKLOAN_PRE has operation preint and data source cfm, so the remark is the
        // cfm loan bill noun followed by the batch accrual text. Every other operation, current
        // interest included, gets the batch payment text.
        return BillTypeEnum.PREINT.getValue().equals(viewInfo.getOperateType())
                ? ResManager.loadKDString("%s批量预提", "BatchIntBillHelper_0", "tmc-cfm-common", getLoanBillViewInfo(viewInfo).getRight())
                : ResManager.loadKDString("%s批量付息", "BatchIntBillHelper_1", "tmc-cfm-common", getLoanBillViewInfo(viewInfo).getRight());
    }

    /**
     * 批单生成的利息单（预提利息单）表单
     */
    public static String getIntBillFormId(String batchFormId) {
        // batchFormId must match the form id or entity id of some view; otherwise the lookup
        // returns null and this call throws NullPointerException.
        return BatchIntViewInfoEnum.getInfoEnumByFormId(batchFormId).getIntBillFormId();
    }

    /**
     * 新增批单的向导表单
     */
    public static String getAddNewNavFormId(BatchIntViewInfoEnum viewInfo) {
        // Accrual views open the accrual wizard; all others, current interest included, open the
        // common wizard.
        return BillTypeEnum.PREINT.getValue().equals(viewInfo.getOperateType()) ? "cfm_navigate_pre_addnew" : "cfm_navigate_addnew";
    }

    /**
     * 合同选择：业务类型（列表参数 biztype）与合同的称呼
     */
    public static Pair<String, String> getContractViewInfo(BatchIntViewInfoEnum viewInfo) {
        String dataSource = viewInfo.getDataSource();
        // The data source is checked in turn: ifm, invest and bond each have their own noun, and
        // cfm or any other source gets the default.
        String name = DataSourceEnum.isIfm(dataSource) ? ResManager.loadKDString("贷款合同", "BatchIntBillHelper_2", "tmc-cfm-common")
                : DataSourceEnum.isInvest(dataSource) ? ResManager.loadKDString("投资合同", "BatchIntBillHelper_3", "tmc-cfm-common")
                : DataSourceEnum.isBond(dataSource) ? ResManager.loadKDString("债券发行计划", "BatchIntBillHelper_4", "tmc-cfm-common")
                : ResManager.loadKDString("借款合同", "BatchIntBillHelper_5", "tmc-cfm-common");
        return Pair.of(getBizTypes(viewInfo), name);
    }

    /**
     * 借款单选择：业务类型（列表参数 biztype）与借款单的称呼
     */
    public static Pair<String, String> getLoanBillViewInfo(BatchIntViewInfoEnum viewInfo) {
        String dataSource = viewInfo.getDataSource();
        String name = DataSourceEnum.isIfm(dataSource) ? ResManager.loadKDString("贷款单", "BatchIntBillHelper_6", "tmc-cfm-common")
                : DataSourceEnum.isInvest(dataSource) ? ResManager.loadKDString("投资单", "BatchIntBillHelper_7", "tmc-cfm-common")
                : DataSourceEnum.isBond(dataSource) ? ResManager.loadKDString("债券发行单", "BatchIntBillHelper_8", "tmc-cfm-common")
                : ResManager.loadKDString("放款单", "BatchIntBillHelper_9", "tmc-cfm-common");
        return Pair.of(getBizTypes(viewInfo), name);
    }

    /**
     * 是否存款预提（存款预提利息单的表单或实体）
     */
    public static boolean isDepostPreInt(String formId) {
        // An exact match against three ids; null gives false.
        return Arrays.asList("cim_depositpreint", "ifm_depositpreint", "ifm_depositprebatch").contains(formId);
    }

    /**
     * 视图借款类型所属的业务类型：银行借款含银团，企业往来含委托贷款
     */
    private static String getBizTypes(BatchIntViewInfoEnum viewInfo) {
        // For example, BANKLOAN's "loan" becomes "loan,sl", the "ec" of ENTRUSTLOAN and INVEST
        // becomes "ec,entrust", and "bond" or "deposit" is returned alone.
        String loanType = viewInfo.getLoanType();
        if (LoanTypeEnum.isBankLoan(loanType)) {
            return String.join(",", loanType, LoanTypeEnum.BANKSLOAN.getValue());
        }
        return LoanTypeEnum.isLinklend(loanType) ? String.join(",", loanType, LoanTypeEnum.ENTRUSTLOAN.getValue()) : loanType;
    }
}

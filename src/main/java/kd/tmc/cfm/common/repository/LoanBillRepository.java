package kd.tmc.cfm.common.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 借款单查询
 */
public class LoanBillRepository {

    /**
     * 银团合同下已提交、已审核借款单的银团授信额度：每个银团分录一行（id, banksyndicate_entry.e_bankcreditlimit）
     */
    public static DynamicObjectCollection getBanksCreditByContractId(Long contractId) {
        return QueryServiceHelper.query("cfm_loanbill", "id,banksyndicate_entry.e_bankcreditlimit",
                new QFilter("loancontractbill", "=", contractId)
                        .and("billstatus", "in", new String[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()})
                        .toArray());
    }

    /**
     * 借款单（含状态、结息与还款日期、凭证标识）
     */
    public static DynamicObject getLoanBillById(Long loanBillId) {
        return TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill",
                "id,billno,billstatus,confirmstatus,drawtype,datasource,isvoucher,lastrepaydate,endinstdate,endpreinstdate,renewalexpiredate");
    }
}

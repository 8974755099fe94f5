package kd.tmc.cfm.common.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 借款单查询
 */
public class LoanBillRepository {

    /**
     * 借款单（含状态、结息与还款日期、凭证标识）
     */
    public static DynamicObject getLoanBillById(Long loanBillId) {
        return TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill",
                "id,billno,billstatus,confirmstatus,drawtype,datasource,isvoucher,lastrepaydate,endinstdate,endpreinstdate,renewalexpiredate");
    }
}

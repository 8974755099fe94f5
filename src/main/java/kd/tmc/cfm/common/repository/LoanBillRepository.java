/*
 * Read-only queries on loan bills. QueryServiceHelper returns flat rows for syndicate credit lines
 * and for lookups by bill number or id. TmcDataServiceHelper loads bill objects with fixed field
 * lists for interest payment, status checks and list actions.
 */
package kd.tmc.cfm.common.repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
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
        // Draft bills are excluded. There is one row per syndicate entry, so a bill with three
        // banks gives three rows with the same id.
        return QueryServiceHelper.query("cfm_loanbill", "id,banksyndicate_entry.e_bankcreditlimit",
                new QFilter("loancontractbill", "=", contractId)
                        .and("billstatus", "in", new String[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()})
                        .toArray());
    }

    public static DynamicObjectCollection getLoanBillByNos(Set<String> billNos, String props) {
        // Matches on bill number, so duplicate numbers give several rows.
        return QueryServiceHelper.query("cfm_loanbill", props, new QFilter("billno", "in", billNos).toArray());
    }

    public static DynamicObjectCollection queryLoanBillByIds(Set<Long> ids, String props) {
        return QueryServiceHelper.query("cfm_loanbill", props, new QFilter("id", "in", ids).toArray());
    }

    /**
     * 可结息的借款单：已放款、部分还款或已还清
     */
    public static DynamicObject[] getLoanBillsByPayInt(Object[] ids) {
        // Only bills whose drawtype is drawn, partly repaid or fully repaid are loaded. Other ids
        // are simply missing from the array.
        return TmcDataServiceHelper.load("cfm_loanbill", "id,billno,org,creditorg,datasource,creditortype,currency,loancontractbill",
                new QFilter("id", "in", ids).and("drawtype", "in", new String[]{DrawTypeEnum.DRAWED.getValue(),
                        DrawTypeEnum.PARTPAYMENT.getValue(), DrawTypeEnum.ALLPAYMENT.getValue()}).toArray());
    }

    /**
     * 借款单（含状态、结息与还款日期、凭证标识）
     */
    public static DynamicObject getLoanBillById(Long loanBillId) {
        // Only the listed fields are loaded; reading any other field needs a separate load.
        return TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill",
                "id,billno,billstatus,confirmstatus,drawtype,datasource,isvoucher,lastrepaydate,endinstdate,endpreinstdate,renewalexpiredate");
    }

    /**
     * 列表所选借款单（含还款方式、放款状态、来源、融资模型是否计息、利率类型与利率、借款类型）
     */
    public static DynamicObject getLoanBillBySelectId(Long loanBillId) {
        // Loads the referenced product's iscallint together with the bill in a single call.
        return TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill",
                "id,repaymentway,drawtype,datasource,productfactory,productfactory.iscallint,interesttype,loanrate,loantype");
    }
}

/*
 * Finds documents still in progress against a loan bill, meaning rows of a given entity whose
 * billstatus is anything other than audited. Each single-bill method names the entity and the
 * field on it that points back to the loan bill, and passes both to queryOnWay. queryOnWay selects
 * only billno and returns the first row, or null when nothing matches. The rate adjustment lookup
 * first loads the loan bill to reach its contract. The list variant filters by several loan bill
 * ids and returns every match.
 */
package kd.tmc.cfm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 借款单的在途单据（尚未审核）：变更单、批量付息单、付息单、批量预提单、预提单、还款单、合同的利率调整单、展期单。
 * 各方法返回第一张在途单据（含单据编号 billno），没有时返回 null
 */
public class LoanBillApplyHelper {

    /**
     * 变更单（投资的变更单与之同表）
     */
    public static DynamicObject queryOnWayApply(Long loanBillId) {
        return queryOnWay("cfm_apply_loanbill", "loanbill", loanBillId);
    }

    /**
     * 多张借款单的在途变更单
     */
    public static DynamicObjectCollection queryOnWayApplyByIds(List<Long> loanBillIds) {
        // Unlike the single-bill methods, this returns the whole collection of matches rather than
        // the first row or null, so callers test it for emptiness.
        return QueryServiceHelper.query("cfm_apply_loanbill", "billno", new QFilter[]{
                new QFilter("loanbill", "in", loanBillIds), new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())});
    }

    public static DynamicObject queryOnWayPayIntBatch(Long loanBillId) {
        // Batch bills hold their loan bills on entry rows, so the filter goes through
        // entry.loanbillid, and a batch matches when any of its rows names the loan bill.
        return queryOnWay("cfm_intbill_batch_loan", "entry.loanbillid", loanBillId);
    }

    public static DynamicObject queryOnWayPayInt(Long loanBillId) {
        return queryOnWay("cfm_interestbill", "sourcebillid", loanBillId);
    }

    public static DynamicObject queryOnWayPreIntBatch(Long loanBillId) {
        return queryOnWay("cfm_intbill_batch_pre", "entry.loanbillid", loanBillId);
    }

    public static DynamicObject queryOnWayPreInt(Long loanBillId) {
        return queryOnWay("cfm_preinterestbill", "sourcebillid", loanBillId);
    }

    public static DynamicObject queryOnWayRepay(Long loanBillId) {
        return queryOnWay("cfm_repaymentbill", "loans.e_loanbill", loanBillId);
    }

    /**
     * 利率调整单按借款单所属合同查找
     */
    public static DynamicObject queryOnWayAdjust(Long loanBillId) {
        // Only loancontractbill is loaded, and it is the contract id, not the loan bill id, that
        // is matched on the rate adjustment bill.
        DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill", "loancontractbill");
        return queryOnWay("cfm_rateadjustbill", "loancontractbill", loanBill.getLong("loancontractbill"));
    }

    public static DynamicObject queryOnWayExtend(Long loanBillId) {
        return queryOnWay("cfm_contractextendbill", "loanbilllist.drawbillid", loanBillId);
    }

    /**
     * The id parameter is an Object so that the contract id from queryOnWayAdjust can go through
     * the same path. When several rows match, the query's row order decides which one is returned.
     */
    private static DynamicObject queryOnWay(String entity, String loanBillField, Object loanBillId) {
        DynamicObjectCollection bills = QueryServiceHelper.query(entity, "billno", new QFilter[]{
                new QFilter(loanBillField, "=", loanBillId), new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())});
        return bills.isEmpty() ? null : bills.get(0);
    }
}

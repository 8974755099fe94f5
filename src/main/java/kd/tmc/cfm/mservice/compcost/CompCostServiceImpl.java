/*
 * Works out the actual comprehensive cost of loan applications or contracts, and its yearly rate.
 * An application's cost comes from the contracts whose loanapply points at it; a contract's cost
 * comes from that contract alone. Both go through costOfContracts, which sums principal × interest
 * days over the audited loans and the paid interest of those loans' audited interest bills. The
 * rate methods then turn each bean's cost and principal-days into a rate of cost × 36500 ÷
 * principal-days, keeping the order of the beans they are given.
 */
package kd.tmc.cfm.mservice.compcost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.mservice.api.CompCostService;
import kd.tmc.fbp.common.bean.CompCostBean;
import kd.tmc.fbp.common.bean.CompCostRateBean;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 综合成本服务：申请单或合同的实际综合成本取自其合同下已审核放款单的已审核付息单实付利息，
 * 综合成本率 = 综合成本 × 36500 / Σ(放款金额 × 计息天数)。
 */
public class CompCostServiceImpl implements CompCostService {

    @Override
    public List<CompCostBean> calcCompCostForApply(List<Long> applyIds) {
        List<CompCostBean> beans = new ArrayList<>(applyIds.size());
        for (Long applyId : applyIds) {
            // Each application's contracts are looked up by their loanapply field, with one query
            // per application.
            List<Object> contractIds = QueryServiceHelper.queryPrimaryKeys("cfm_loancontractbill",
                    new QFilter("loanapply", "=", applyId).toArray(), null, -1);
            beans.add(costOfContracts(applyId, contractIds));
        }
        return beans;
    }

    @Override
    public List<CompCostBean> calcCompCostForContract(List<Object> contractIds) {
        List<CompCostBean> beans = new ArrayList<>(contractIds.size());
        for (Object contractId : contractIds) {
            // The contract id is cast to Long so that it can double as the bean's bill id; an id
            // of any other type throws ClassCastException.
            beans.add(costOfContracts((Long) contractId, Collections.singletonList(contractId)));
        }
        return beans;
    }

    private static CompCostBean costOfContracts(Long billId, List<Object> contractIds) {
        // The same audited filter is applied to loans and to interest bills, so unaudited bills of
        // either kind add nothing to the cost.
        QFilter audited = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        List<Object> loanIds = new ArrayList<>();
        BigDecimal principalDays = BigDecimal.ZERO;
        for (DynamicObject loan : QueryServiceHelper.query("cfm_loanbill", "id,drawamount,startintdate,expiredate",
                new QFilter[]{new QFilter("loancontractbill", "in", contractIds), audited})) {
            loanIds.add(loan.get("id"));
            // Interest days are getDiffDays minus one; for a loan from 2024-01-01 to 2024-12-31
            // the tests expect 365 days.
            int days = DateUtils.getDiffDays(loan.getDate("startintdate"), loan.getDate("expiredate")) - 1;
            principalDays = principalDays.add(loan.getBigDecimal("drawamount").multiply(new BigDecimal(days)));
        }
        // Interest is summed only over bills whose sourcebillid is one of the audited loans found
        // above; with no matching bills the sum is zero.
        BigDecimal cost = QueryServiceHelper.query("cfm_interestbill", "actualinstamt",
                        new QFilter[]{new QFilter("sourcebillid", "in", loanIds), audited}).stream()
                .map(r -> r.getBigDecimal("actualinstamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return new CompCostBean(billId, cost, principalDays);
    }

    @Override
    public List<CompCostRateBean> calCompCostRateForApply(List<CompCostBean> costBeans) {
        List<CompCostRateBean> rates = new ArrayList<>(costBeans.size());
        for (CompCostBean bean : costBeans) {
            BigDecimal base = bean.getPrincipalDays();
            // A zero or negative base gives a rate of 0 rather than dividing by it. Otherwise, for
            // example, a cost of 3000 on 100000 × 365 gives 3000 × 36500 ÷ 36500000 = 3.0000,
            // rounded half-up to 4 decimals.
            rates.add(new CompCostRateBean(bean.getBillId(), base.signum() <= 0 ? BigDecimal.ZERO
                    : bean.getCostAmt().multiply(new BigDecimal(36500)).divide(base, 4, RoundingMode.HALF_UP)));
        }
        return rates;
    }

    @Override
    public List<CompCostRateBean> calCompCostRateForContract(List<CompCostBean> costBeans) {
        // The contract rate uses the same formula as the application rate.
        return calCompCostRateForApply(costBeans);
    }
}

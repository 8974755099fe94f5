package kd.tmc.cfm.mservice.api;

import java.util.List;

import kd.tmc.fbp.common.bean.CompCostBean;
import kd.tmc.fbp.common.bean.CompCostRateBean;

/**
 * 综合成本服务
 */
public interface CompCostService {

    /** The actual comprehensive cost of each loan application, from the loans drawn under its contracts. */
    List<CompCostBean> calcCompCostForApply(List<Long> applyIds);

    /** The yearly rate of each cost, in the beans' order. */
    List<CompCostRateBean> calCompCostRateForApply(List<CompCostBean> costBeans);

    /** The actual comprehensive cost of each contract, from the loans drawn under it. */
    List<CompCostBean> calcCompCostForContract(List<Object> contractIds);

    /** The yearly rate of each contract's cost, in the beans' order. */
    List<CompCostRateBean> calCompCostRateForContract(List<CompCostBean> costBeans);
}

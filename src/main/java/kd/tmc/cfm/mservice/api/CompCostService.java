package kd.tmc.cfm.mservice.api;

import java.util.List;

import kd.tmc.fbp.common.bean.CompCostBean;
import kd.tmc.fbp.common.bean.CompCostRateBean;

/**
 * 综合融资成本
 */
public interface CompCostService {

    /**
     * 合同的综合成本：合约利息加融资费用，及用款金额、计息天数、年基准天数
     */
    List<CompCostBean> calcCompCostForContract(List<Object> contractIds);

    /**
     * 综合成本率（%）=（合约利息+融资费用）/用款金额/（年基准天数/计息天数）*100
     */
    List<CompCostRateBean> calCompCostRateForContract(List<CompCostBean> costBeans);
}

package kd.tmc.cfm.mservice.compcost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.mservice.api.CompCostService;
import kd.tmc.fbp.common.bean.CompCostBean;
import kd.tmc.fbp.common.bean.CompCostRateBean;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class CompCostServiceImpl implements CompCostService {

    /**
     * 合约利息 = 金额 × 起息利率% × 计息天数 / 年基准天数；计息期为起始日至到期日（有展期到期日时取展期到期日）
     */
    @Override
    public List<CompCostBean> calcCompCostForContract(List<Object> contractIds) {
        List<CompCostBean> beans = new ArrayList<>();
        for (DynamicObject c : QueryServiceHelper.query("cfm_loancontractbill",
                "id,amount,startinterestrate,totalfeeamount,basis,startdate,enddate,renewalexpiredate",
                new QFilter("id", "in", contractIds).toArray())) {
            Date end = c.getDate("renewalexpiredate") != null ? c.getDate("renewalexpiredate") : c.getDate("enddate");
            if (c.getDate("startdate") == null || end == null) {
                continue;
            }
            int days = (int) ChronoUnit.DAYS.between(DateUtils.toLocal(c.getDate("startdate")), DateUtils.toLocal(end));
            int yearDays = BasisEnum.Actual_360.getValue().equals(c.getString("basis")) ? 360 : 365;
            BigDecimal interest = c.getBigDecimal("amount").multiply(c.getBigDecimal("startinterestrate"))
                    .multiply(BigDecimal.valueOf(days)).divide(BigDecimal.valueOf(yearDays * 100L), 10, RoundingMode.HALF_UP);
            beans.add(new CompCostBean(c.getLong("id"), c.getBigDecimal("amount"), interest.add(c.getBigDecimal("totalfeeamount")), days, yearDays));
        }
        return beans;
    }

    @Override
    public List<CompCostRateBean> calCompCostRateForContract(List<CompCostBean> costBeans) {
        List<CompCostRateBean> rates = new ArrayList<>();
        for (CompCostBean b : costBeans) {
            if (b.getDays() > 0 && b.getAmount().signum() != 0) {
                rates.add(new CompCostRateBean(b.getBillId(), b.getCostAmt().multiply(Constants.ONE_HUNDRED)
                        .multiply(BigDecimal.valueOf(b.getYearDays()))
                        .divide(b.getAmount().multiply(BigDecimal.valueOf(b.getDays())), 6, RoundingMode.HALF_UP)));
            }
        }
        return rates;
    }
}

/*
 * Supplies the fee-detail tab of loan, bond, contract, investment and lease bills with the field
 * names, amounts and day counts that the inherited fee-tab logic asks for. Every decision is
 * driven by the form's entity name: it picks the amount and date fields, decides whether term and
 * year basis come from the bill's own start and end dates, and decides which linked drawdown bills
 * add fee rows to the fee query. getTerm and getYrBasis both run verifyTerm first, so an empty
 * term field makes either return null. getCalcCompCostRate combines contract interest, total fees,
 * amount and two day counts into a percentage rate.
 */
package kd.tmc.cfm.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.helper.CompCostHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>信贷款类单据费用明细编辑扩展 </p>
 *
 */
public class FeeDetailTabEdit extends AbstractBizBillFeeTabEdit {

    /**
     * 按期限/年基准(天)计算的实体列表
     */
    private static final List<String> CALC_FEE_BASIS_TERM_LIST;

    static {

        // Filled once at class load. isCalcByYrBasisAndTerm maps "fl_leasecontractbill_init" onto
        // "fl_leasecontractbill" before checking, so the init lease entity needs no entry of its
        // own.
        CALC_FEE_BASIS_TERM_LIST = new ArrayList<>();

        CALC_FEE_BASIS_TERM_LIST.add("cfm_loanbill");
        CALC_FEE_BASIS_TERM_LIST.add("cfm_loanbill_bond");
        CALC_FEE_BASIS_TERM_LIST.add("cfm_loancontractbill");
        CALC_FEE_BASIS_TERM_LIST.add("cfm_loancontract_bo");
        CALC_FEE_BASIS_TERM_LIST.add("fl_leasecontractbill");

    }

    public Pair<String, String> getBizBillFeeAmtFieldProp() {
        Pair<String, String> p;
        String entityName = this.getModel().getDataEntityType().getName();
        // Returns the model field that holds the bill amount, paired with its localized label.
        // Drawdown-style bills use "drawamount" and contracts and lease bills use "amount"; any
        // other entity falls back to "amount" with a generic label.
        switch (entityName) {
            case "cfm_loanbill":
               p = Pair.of("drawamount", ResManager.loadKDString("提款金额", "FeeDetailTabEdit_02",
                        "tmc-cfm-formplugin", new Object[0]));
                break;
            case "cfm_loanbill_bond":
                p = Pair.of("drawamount", ResManager.loadKDString("发行金额", "FeeDetailTabEdit_03",
                        "tmc-cfm-formplugin", new Object[0]));
                break;
            case "cfm_loancontractbill":
                p = Pair.of("amount", ResManager.loadKDString("借款金额", "FeeDetailTabEdit_04",
                        "tmc-cfm-formplugin", new Object[0]));
                break;
            case "cfm_loancontract_bo":
                p = Pair.of("amount", ResManager.loadKDString("发行总额", "FeeDetailTabEdit_05",
                        "tmc-cfm-formplugin", new Object[0]));
                break;
            case "cim_invest_contract":
                p = Pair.of("amount", ResManager.loadKDString("贷款金额", "FeeDetailTabEdit_09",
                        "tmc-cfm-formplugin", new Object[0]));
                break;
            case "cim_invest_loanbill":
                p = Pair.of("drawamount", ResManager.loadKDString("放款金额", "FeeDetailTabEdit_10",
                        "tmc-cfm-formplugin", new Object[0]));
                break;
            case "fl_leasecontractbill":
            case "fl_leasecontractbill_init":
                p = Pair.of("amount", ResManager.loadKDString("租赁本金", "FeeDetailTabEdit_08",
                        "tmc-cfm-formplugin", new Object[0]));
                break;
            default:
                p = Pair.of("amount", ResManager.loadKDString("金额", "FeeDetailTabEdit_06",
                        "tmc-cfm-formplugin", new Object[0]));
                break;
        }
        return p;
    }

    public Pair<String, String> getBizBillCurrencyFieldProp() {
        return Pair.of("currency", ResManager.loadKDString("币种", "FeeDetailTabEdit_01",
                "tmc-cfm-formplugin", new Object[0]));
    }

    /**
     * Bills that are themselves drawdown types always get false, whatever the fee row says.
     * Otherwise the fee row's product type is compared as a string with the drawdown product ids.
     */
    public boolean isLoanOrCreditOrPresentFee(DynamicObject feeBill) {
        String entity = this.getModel().getDataEntityType().getName();
        //若单据本身就是借款类单据则固定返回false
        if (ProductTypeEnum.LOANBILL_B_L.getEntity().equals(entity) ||
                ProductTypeEnum.LOANBILL_E_L.getEntity().equals(entity) ||
                ProductTypeEnum.CIM_INVEST_LOANBILL.getEntity().equals(entity) ||
                ProductTypeEnum.LOANBILL_BOND.getEntity().equals(entity)) {
            return false;
        }
        // String.valueOf turns a missing product type into "null", which matches no id, so such a
        // row yields false.
        String productType = String.valueOf(feeBill.get("entry.producttype"));
        return ProductTypeEnum.LOANBILL_B_L.getId().equals(productType) || ProductTypeEnum.LOANBILL_E_L.getId().equals(productType) ||
                ProductTypeEnum.CIM_INVEST_LOANBILL.getId().equals(productType) || ProductTypeEnum.LOANBILL_BOND.getId().equals(productType);
    }

    /**
     * Only for the three contract entities: the fee query is widened so that fees recorded on
     * drawdown bills raised from this contract are also loaded. Other entities leave the filter
     * untouched.
     */
    public void addFeeBilIdQfilter(QFilter feeIdFilter) {
        String entityName = this.getModel().getDataEntityType().getName();
        // Starts from an always-true filter so each branch only has to AND its product-type
        // condition onto it.
        QFilter loanQFilter = QFilter.of("1=1");
        if ("cfm_loancontractbill".equals(entityName) || "cfm_loancontract_bo".equals(entityName)
                || "cim_invest_contract".equals(entityName)) {
            String loanEntity = "cfm_loanbill";
            if ("cfm_loancontractbill".equals(entityName)) {
                loanQFilter.and("entry.producttype", "in",
                        Arrays.asList(Long.parseLong(ProductTypeEnum.LOANBILL_B_L.getId()), Long.parseLong(ProductTypeEnum.LOANBILL_E_L.getId())));
            } else if ("cfm_loancontract_bo".equals(entityName)) {
                loanEntity = "cfm_loanbill_bond";
                loanQFilter.and("entry.producttype", "=", Long.parseLong(ProductTypeEnum.LOANBILL_BOND.getId()));
            } else {
                loanEntity = "cim_invest_loanbill";
                loanQFilter.and("entry.producttype", "=", Long.parseLong(ProductTypeEnum.CIM_INVEST_LOANBILL.getId()));
            }
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(loanEntity,
                    new QFilter("sourcebillid", "=", this.getModel().getValue("id")).toArray(), null, -1);
            // With no drawdown bills found, nothing is ORed onto the filter, so an empty "in" list
            // is never sent.
            if (EmptyUtil.isNoEmpty(ids)) {
                loanQFilter.and("entry.srcbillid", "in", ids);
                // ORed onto the caller's filter: a fee row matches either the original condition
                // or both the product type and one of the linked drawdown bill ids.
                feeIdFilter.or(loanQFilter);
            }
        }
    }

    /**
     * Drawdown bills keep their interest period in startintdate and expiredate, other entities in
     * startdate and enddate. getTerm, getYrBasis and getYrBasisValue read this pair together.
     */
    private String getStartDateFieldProp() {
        String entityName = this.getModel().getDataEntityType().getName();
        String startDate = null;
        switch (entityName) {
            case "cfm_loanbill":
            case "cfm_loanbill_bond":
                startDate = "startintdate";
                break;
            default:
                startDate = "startdate";
                break;
        }
        return startDate;
    }

    public String getBizBillTermFieldProp() {
        return "term";
    }

    private String getEndDateFieldProp() {
        String entityType = this.getModel().getDataEntityType().getName();
        String endDate = null;
        switch (entityType) {
            case "cfm_loanbill":
            case "cfm_loanbill_bond":
                endDate = "expiredate";
                break;
            default:
                endDate = "enddate";
                break;
        }
        return endDate;
    }

    @Override
    public BigDecimal getTerm(boolean isShowErrorTip) {
        // Entities outside CALC_FEE_BASIS_TERM_LIST keep the inherited term calculation.
        if (!isCalcByYrBasisAndTerm()) {
            return super.getTerm(isShowErrorTip);
        } else {
            Date startDate = (Date) this.getModel().getValue(this.getStartDateFieldProp());
            Date endDate = (Date) this.getModel().getValue(this.getEndDateFieldProp());
            // The term is one less than the day difference DateUtils.getDiffDays reports, so a
            // difference of 31 gives 30. The result is null when the term field or either date is
            // empty. verifyTerm runs first, so the empty-term tip can appear even when the dates
            // are missing.
            return !this.verifyTerm(isShowErrorTip) || EmptyUtil.isEmpty(startDate) || EmptyUtil.isEmpty(endDate)
                    ? null : BigDecimal.valueOf(DateUtils.getDiffDays(startDate, endDate) - 1);
        }
    }

    /**
     * 是否通过期限/年基准(天)计算
     */
    private boolean isCalcByYrBasisAndTerm() {
        String entityName = this.getModel().getDataEntityType().getName();
        entityName = "fl_leasecontractbill_init".equals(entityName) ? "fl_leasecontractbill" : entityName;
        if (CALC_FEE_BASIS_TERM_LIST.contains(entityName)) {
            return true;
        }
        return false;
    }

    @Override
    public BigDecimal getYrBasis(boolean isShowErrorTip) {

        if (!isCalcByYrBasisAndTerm()) {
            return super.getYrBasis(isShowErrorTip);
        }

        if (!this.verifyTerm(isShowErrorTip)) {
            return null;
        } else {
            // The bond contract skips the basis check because getYrBasisValue fixes its basis.
            // Other entities return null while basis is empty, which keeps BasisEnum.getEnum from
            // receiving an empty value.
            if (!"cfm_loancontract_bo".equals(this.getModel().getDataEntityType().getName())
                    && EmptyUtil.isEmpty(this.getModel().getValue("basis"))) {
                return null;
            }
            // The year-day count comes from TermHelper for the bill's start-to-end range under the
            // chosen basis.
            return BigDecimal.valueOf(
                    TermHelper.getBasis_YearDay((Date) this.getModel().getValue(this.getStartDateFieldProp()),
                            (Date) this.getModel().getValue(this.getEndDateFieldProp()), this.getYrBasisValue()));
        }
    }

    /**
     * 获取年基准(天)的利率基础枚举
     */
    private BasisEnum getYrBasisValue() {
        // Bond contracts always use the Actual_365 basis instead of reading the basis field.
        if ("cfm_loancontract_bo".equals(this.getModel().getDataEntityType().getName())) {
            return BasisEnum.getEnum(BasisEnum.Actual_365.getValue());
        }
        return BasisEnum.getEnum((String) this.getModel().getValue("basis"));
    }

    /**
     * 根据实体的期限字段校验期限是否为空
     */
    public boolean verifyTerm(boolean isShowErrorTip) {
        // The term field is read as a String; only emptiness is checked, not its content.
        String term = (String) this.getModel().getValue(this.getBizBillTermFieldProp());
        if (EmptyUtil.isEmpty(term)) {
            if (isShowErrorTip) {
                this.getView().showTipNotification(ResManager.loadKDString("期限不能为空。", "FeeDetailTabEdit_07",
                        "tmc-cfm-formplugin", new Object[0]));
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 计算综合资金成本
     * 综合融资成本=（合约利息金额+融资费用总额）/本次用款总额/（借贷年基准天数/借贷计息天数）*100
     * 1)	借贷计息天数=计息起始日至计息截止日按年基准处理后的天数
     * 2)	借贷年基准天数=计息起始日至计息截止日按年基准处理后的年天数
     * 精度取融资费用总额（totalfeeamount）的精度。
     */
    public BigDecimal getCalcCompCostRate() {
        IDataModel model = this.getModel();
        Object compCostRate = model.getProperty("compcostrate");
        Object totalFeeAmt = model.getProperty("totalfeeamount");
        // getProperty checks whether the form's entity defines these fields, not whether they hold
        // values. Entities without compcostrate or totalfeeamount return null.
        if (EmptyUtil.isEmpty(compCostRate)) {
            return null;
        } else if (EmptyUtil.isEmpty(totalFeeAmt)) {
            return null;
        } else {
            // 计算合约利息金额
            BigDecimal feeAmt = (BigDecimal) model.getValue("totalfeeamount");
            Long billId = (Long) this.getModel().getDataEntity().getPkValue();
            // Interest is looked up for this bill's primary key alone; an empty result map leaves
            // the interest at zero.
            Map<Long, BigDecimal> intMap = CompCostHelper.getContractIntAmt(Collections.singletonList(billId));
            BigDecimal intAmt = BigDecimal.ZERO;
            if (intMap.size() > 0) {
                intAmt = intMap.get(billId);
            }
            // 合约利息+费用总额
            final BigDecimal intAndFeeAmt = intAmt.add(feeAmt);
            String basis = (String) model.getValue("basis");
            // A renewal expire date, when set, replaces the end date as the end of the interest
            // period.
            Date endDate = (Date) Optional.ofNullable(model.getValue("renewalexpiredate")).orElseGet(() -> model.getValue("enddate"));
            Date startDate = (Date) model.getValue("startdate");
            BigDecimal amount = (BigDecimal) model.getValue("amount");
            if(EmptyUtil.isAnyoneEmpty(new Object[]{basis, endDate, startDate, amount})){
                return null;
            } else {
                // 借贷年基准天数
                int yearDay = TermHelper.getBasis_YearDay(startDate, endDate, BasisEnum.getEnum(basis));
                // An empty work calendar is passed on as an empty array rather than null.
                DynamicObjectCollection workcalendar = (DynamicObjectCollection) model.getValue("workcalendar");
                DynamicObject[] workCalArr = new DynamicObject[0];
                if (EmptyUtil.isNoEmpty(workcalendar)) {
                    workCalArr = workcalendar.toArray(new DynamicObject[0]);
                }
                // 借贷计息天数
                int diffDays = TermHelper.getBasis_BetweenDay(startDate, endDate, BasisEnum.getEnum(basis), workCalArr);
                // Fewer than one interest day returns null, which also avoids dividing by zero
                // below.
                if (diffDays < 1) {
                    return null;
                }
                // (合约利息+费用总额 * 借贷年基准天数 * 100) / （贷款金额 * 借贷计息天数）
                return intAndFeeAmt.multiply(new BigDecimal(yearDay)).multiply(Constants.ONE_HUNDRED)
                        .divide(amount.multiply(new BigDecimal(diffDays)), feeAmt.scale(), BigDecimal.ROUND_HALF_UP);
            }
        }
    }
}

/*
 * When the credit limit on a syndicated member row of an initial bill changes, this rebuilds the
 * guarantee detail rows under every loan row. For each loan row it first removes the auto-shown
 * rows whose guarantee contracts came from the old credit limit. It then adds rows built from the
 * new credit limit's guarantee uses. dealInitGmContract drives the loop by moving the current
 * loanentry row, because the gmsubentry calls act on whichever loan row is current. Removal sets a
 * page cache flag before deleting, and addition reads a cached credit ratio keyed by the member
 * row index.
 */
package kd.tmc.cfm.formplugin.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 期初单银团授信关联担保：银团成员行的授信额度变化时，每笔放款下移除原授信带出的担保明细，按新授信的担保占用生成担保明细
 */
public class InitBillCreditLinkGmHelper {

    /**
     * Column order for the TableValueSetter. addRow passes its values by position in this order,
     * so the two must change together.
     */
    private static final String[] GM_FIELDS = {"gcontract", "gamount", "gratio", "gcontractamount", "gcontractcurrency", "gexchrate",
        "gcomment", "gcreditguarantee", "gautoshow", "gcreditortype", "gcreditor", "gcreditortext"};

    /**
     * oldValue and newValue are credit limit records, and either may be null, which skips removal
     * or addition. rowIndex is the member row whose share amount and cached ratio are used.
     */
    public static void dealInitGmContract(IFormView view, IDataModel model, IPageCache pageCache, Object newValue, Object oldValue, int rowIndex) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        Long orgId = org == null ? null : org.getLong("id");
        // Saved so the user's selected loan row is restored after the loop moves the current row.
        int currentRow = model.getEntryCurrentRowIndex("loanentry");
        for (int i = 0; i < model.getEntryRowCount("loanentry"); i++) {
            model.setEntryCurrentRowIndex("loanentry", i);
            if (oldValue != null) {
                removeGmRows(model, pageCache, guaContractIds(((DynamicObject) oldValue).getLong("id"), orgId));
            }
            if (newValue != null) {
                addGmRows(model, pageCache, (DynamicObject) newValue, orgId, rowIndex);
            }
        }
        model.setEntryCurrentRowIndex("loanentry", currentRow);
        view.updateView("loanentry");
    }

    /**
     * Guarantee contract ids that the guarantee helper returns for the credit limit and org,
     * deduplicated in a set.
     */
    private static Set<Long> guaContractIds(long creditLimitId, Long orgId) {
        return GuaranteeUseHelper.getGuaconBills(creditLimitId, orgId).stream().map(r -> r.getLong("gcontract")).collect(Collectors.toSet());
    }

    // 移除原授信带出的担保明细，授信带出的信用担保行须经 isDeleteGuaranteeEntry 放行
    private static void removeGmRows(IDataModel model, IPageCache pageCache, Set<Long> contractIds) {
        List<Integer> rows = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("gmsubentry")) {
            // Only auto-shown rows are removed, so a manually added row for the same contract
            // stays.
            if (row.getBoolean("gautoshow") && contractIds.contains(row.getLong("gcontract"))) {
                // seq is 1-based, so subtracting one gives the row index that deleteEntryRows
                // expects.
                rows.add(row.getInt("seq") - 1);
            }
        }
        if (!rows.isEmpty()) {
            pageCache.put("isDeleteGuaranteeEntry", "yes");
            model.deleteEntryRows("gmsubentry", rows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    // 担保金额 = 成员行授信占用金额 * 担保比例 * 授信比例 / 100，比例合计为 100 时末行取余额
    private static void addGmRows(IDataModel model, IPageCache pageCache, DynamicObject creditLimit, Long orgId, int rowIndex) {
        Set<Long> contractIds = guaContractIds(creditLimit.getLong("id"), orgId);
        // Guarantee uses recorded against the credit limit, kept only when their contract is among
        // that credit limit's contracts.
        DynamicObject[] uses = Arrays.stream(TmcDataServiceHelper.load("gm_guaranteeuse", "gcontract,gratio,gcomment",
            new QFilter[] {new QFilter("gsrcbillid", "=", creditLimit.getPkValue())}, "id"))
            .filter(u -> contractIds.contains(u.getLong("gcontract"))).toArray(DynamicObject[]::new);
        String useBean = pageCache.get("cache_usebean" + rowIndex);
        // Without a cached bean the credit ratio is 1; a cached ratio of 60 becomes 0.6.
        BigDecimal creditRatio = useBean == null ? BigDecimal.ONE
            : SerializationUtils.fromJsonString(useBean, CreditLimitF7ResBean.class).getCreditRatio().divide(Constants.ONE_HUNDRED);
        BigDecimal base = (BigDecimal) model.getValue("e_shareamount", rowIndex);
        BigDecimal ratioTotal = Arrays.stream(uses).map(u -> u.getBigDecimal("gratio").multiply(creditRatio)).reduce(BigDecimal.ZERO, BigDecimal::add);
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        TableValueSetter setter = new TableValueSetter(GM_FIELDS);
        BigDecimal assigned = BigDecimal.ZERO;
        for (int i = 0; i < uses.length; i++) {
            DynamicObject contract = uses[i].getDynamicObject("gcontract");
            BigDecimal ratio = uses[i].getBigDecimal("gratio").multiply(creditRatio);
            // Example: base 1000, credit ratio 1, guarantee ratios 40 and 60 give a ratio total of
            // 100. The first amount is 1000*40/100 = 400 and the last is 1000-400 = 600. When the
            // total is not exactly 100, every row is proportional and no row takes the remainder.
            BigDecimal amount = Constants.ONE_HUNDRED.compareTo(ratioTotal) == 0 && i == uses.length - 1 ? base.subtract(assigned)
                : base.multiply(ratio).divide(Constants.ONE_HUNDRED);
            assigned = assigned.add(amount);
            DynamicObject gCurrency = contract.getDynamicObject("currency");
            // Exchange rate from the bill currency to the guarantee contract currency as of today.
            // It is 1 when the org or either currency is missing.
            BigDecimal rate = orgId == null || currency == null || gCurrency == null ? BigDecimal.ONE
                : TmcBusinessBaseHelper.getExchangeRate(currency.getLong("id"), gCurrency.getLong("id"), orgId, DateUtils.getCurrentDate());
            DynamicObject variety = contract.getDynamicObject("guaranteevarieties");
            // gautoshow is set to true, which lets removeGmRows find these rows on the next credit
            // limit change.
            setter.addRow(contract.getPkValue(), amount, ratio, contract.getBigDecimal("amount"), gCurrency, rate, uses[i].get("gcomment"),
                variety != null && variety.getBoolean("creditguarantee"), Boolean.TRUE, model.getValue("creditortype"),
                model.getValue("creditor"), model.getValue("textcreditor"));
        }
        ((AbstractFormDataModel) model).batchCreateNewEntryRow("gmsubentry", setter);
    }
}

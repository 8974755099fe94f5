/*
 * Maintains the syndicate-bank entry of an opening-balance loan bill and lets each of its rows
 * pick a credit limit, but only while the business type is BizTypeEnum.SL. When data is bound, the
 * manage-bank row is locked and credit amounts are refilled from saved cfm_credituse records.
 * Field changes keep the manage-bank row in step with the creditor and clear values that depend on
 * other fields. Picking a credit limit runs beforeF7Select, which checks required fields and
 * builds the filter bean, then closedCallBack, which writes the result back. The loancontractid
 * and bankentryid created during the pick are the keys controlCreditLimit later uses to find
 * credit-use records.
 */
package kd.tmc.cfm.formplugin.initbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.helper.CfmFinVarietyHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.formplugin.common.InitBillCreditLinkGmHelper;
import kd.tmc.cfm.formplugin.resource.CfmFormResourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 期初单 银团授信使用 插件
 */
public class InitBillBankCreditLimitEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Role code in e_bankrole that marks the manage-bank row. setManageBankInfo writes it; the
     * delete guard and enableManageBank compare against it.
     */
    public static final String MANAGE_BANK = "MB";        // 管理行

    /**
     * Runs after the model holds the loaded values, so both steps read the saved loan type, roles
     * and ids.
     */
    @Override
    public void afterBindData(EventObject e) {
        //银团表格的管理行字段管控
        this.enableManageBank();

        //回填已经占用的授信值
        controlCreditLimit();
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryKey = e.getEntryProp().getName();
        // Any selected row with the manage-bank role cancels the whole delete, so the syndicate
        // entry never loses its manage-bank row through the UI.
        if ("banksyndicate_entry".equals(entryKey)) {
            for (int rowIndex : e.getRowIndexs()) {
                if (MANAGE_BANK.equals(this.getModel().getValue("e_bankrole", rowIndex))) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u80fd\u5220\u9664\u7ba1\u7406\u884c\u3002", "InitBillBankCreditLimitEdit_0", "tmc-cfm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }
        }

        if ("gmsubentry".equals(e.getEntryProp().getName())) {
            // A "yes" flag lets exactly one delete through unchecked. It is reset to "no" first,
            // so the next user delete is checked again.
            String isDeleteGuaranteeEntry = this.getView().getPageCache().get("isDeleteGuaranteeEntry");
            if ("yes".equals(isDeleteGuaranteeEntry)) {
                this.getView().getPageCache().put("isDeleteGuaranteeEntry", "no");
                return;
            }
            for (int rowIndex : e.getRowIndexs()) {
                // Rows flagged gcreditguarantee came in with the credit limit. One such row
                // cancels the whole delete, and the loop stops after the first tip.
                if ((boolean) this.getModel().getValue("gcreditguarantee", rowIndex)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u6388\u4fe1\u643a\u5e26\u8fc7\u6765\u7684\u62c5\u4fdd\u4fe1\u606f\u4e0d\u53ef\u4ee5\u5220\u9664\u3002", "InitBillLoanCreditLimitPlugin_1", "tmc-cfm-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // Only the first entry of the change set is read. For entry fields, rowIndex is the row
        // that changed.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        switch (key) {
            case "loantype": //业务类型
                // Switching to SL zeroes creditamount and clears creditlimit on every loanentry
                // row, then ensures a manage-bank row. Any other type removes all syndicate rows.
                if (BizTypeEnum.SL.getValue().equals(this.getModel().getValue("loantype"))) {
                    for (int i = 0; i < this.getModel().getEntryRowCount("loanentry"); i++) {
                        this.getModel().setValue("creditamount", BigDecimal.ZERO, i);
                        this.getModel().setValue("creditlimit", null, i);
                    }
                    this.setManageBankInfo();
                } else {
                    this.getModel().deleteEntryData("banksyndicate_entry");
                }
                break;
            case "creditortype": //授信机构类型
            // Shares the creditortype case. Under SL, either change copies the current creditor
            // into the manage-bank row's e_bank.
            case "creditor": //授信银行
                if (BizTypeEnum.SL.getValue().equals(this.getModel().getValue("loantype"))) {
                    this.setManageBankInfo();
                }
                break;
            case "e_bank": //银行、授信占用金额
            case "e_shareamount":
                // The credit limit was filtered by this bank and share amount in beforeF7Select,
                // so a change to either clears the chosen limit.
                this.getModel().setValue("e_creditlimit", null, rowIndex);
                break;
            case "e_creditlimit": //授信额度
                // Passes the new and old limit and the row to the helper, which deals with the
                // guarantee data that comes with a credit limit.
                InitBillCreditLinkGmHelper.dealInitGmContract(this.getView(), this.getModel(), this.getPageCache(), newValue, oldValue, rowIndex);
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the e_creditlimit field gets this listener, so beforeF7Select sees events from that
        // control alone.
        BasedataEdit creditLimit = this.getControl("e_creditlimit");
        creditLimit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = ((Control) event.getSource()).getKey();
        if ("e_creditlimit".equals(key)) {
            String sourceMethod = event.getSourceMethod();
            // Typing a value or entering a number is refused, and the field is cleared. A limit
            // can only come from the list, whose close callback also fills amount and currency.
            if ("getLookUpList".equals(sourceMethod) || "setItemByNumber".equals(sourceMethod)) {
                this.getView().showTipNotification(CfmFormResourceEnum.InitBillCreditLimitEdit_0.loadKDString());
                event.setCancel(true);
                this.getModel().setValue(key, null);
                return;
            }
            // 检验弹出过滤的必填参数
            int rowIndex = this.getModel().getEntryCurrentRowIndex("banksyndicate_entry");
            // The message joins every missing item, so the user sees all gaps at once. Any text
            // cancels the list.
            String message = this.creditLimitParamsCheck(rowIndex);
            if (EmptyUtil.isNoEmpty(message)) {
                this.getView().showTipNotification(message);
                event.setCancel(true);
                return;
            }
            // 初始化公用过滤参数
            CreditLimitUseBean useBean = new CreditLimitUseBean();
            // Both ids are made lazily from the cfm_loancontractbill id sequence and kept on the
            // model. Credit-use records point to them as sourcebillid and sourcebillentryid, which
            // is how controlCreditLimit finds them again.
            Long loanContractId = (Long) this.getModel().getValue("loancontractid");
            if (EmptyUtil.isEmpty(loanContractId)) {
                loanContractId = DB.genLongId(EntityMetadataCache.getDataEntityType("cfm_loancontractbill").getAlias());
                this.getModel().setValue("loancontractid", loanContractId);
            }
            useBean.setPkId(loanContractId);
            Long entryId = (Long) this.getModel().getValue("bankentryid");
            if (EmptyUtil.isEmpty(entryId)) {
                entryId = DB.genLongId(EntityMetadataCache.getDataEntityType("cfm_loancontractbill").getAlias());
                this.getModel().setValue("bankentryid", entryId);
            }
            useBean.setSourceBillEntryId(entryId);
            DynamicObject company = (DynamicObject) this.getModel().getValue("org");
            // When org is empty, 0 is sent as the org id.
            Long orgId = EmptyUtil.isNoEmpty(company) ? (Long) company.getPkValue() : 0L;
            useBean.setEntityName("cfm_loancontractbill");
            useBean.setOrgId(orgId);
            // The casts on e_bank, currency and finproduct cannot meet an empty value here,
            // because creditLimitParamsCheck has already rejected empty ones.
            useBean.setFinOrgId(((DynamicObject) this.getModel().getValue("e_bank")).getLong("id"));
            useBean.setCurrencyId((Long) ((DynamicObject) this.getModel().getValue("currency")).getPkValue());
            DynamicObject financingType = (DynamicObject) this.getModel().getValue("finproduct");
            useBean.setCreditTypeId(CfmFinVarietyHelper.getCreditTypeByFinVarietyId((Long) financingType.getPkValue()));
            useBean.setCreditVariety(financingType.getString("name"));
            // The row's share amount is both the business amount and the maximum. preOccupy false
            // keeps the list from reserving credit while the user picks.
            useBean.setBizAmt((BigDecimal) this.getModel().getValue("e_shareamount", rowIndex));
            useBean.setMaxAmt((BigDecimal) this.getModel().getValue("e_shareamount", rowIndex));
            useBean.setStartDate((Date) this.getModel().getValue("startdate", rowIndex));
            useBean.setEndDate((Date) this.getModel().getValue("enddate", rowIndex));
            useBean.setPreOccupy(false);

            // Single-select list. The bean travels as KEY_F7PARAM, and the callback action id is
            // the property name "e_creditlimit", which closedCallBack matches.
            ListShowParameter sp = (ListShowParameter) event.getFormShowParameter();
            sp.setMultiSelect(false);
            sp.setCustomParam("KEY_F7PARAM", useBean);
            sp.setCloseCallBack(new CloseCallBack(this, event.getProperty().getName()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        // Only a String result from the credit-limit list is handled. Other callbacks and other
        // return types pass through untouched.
        if ("e_creditlimit".equals(actionId) && returnData instanceof String) {
            // 授信额度选择返回的数据处理
            int rowIndex = this.getModel().getEntryCurrentRowIndex("banksyndicate_entry");
            // The raw JSON is cached per row under "cache_usebean" plus the row index, for example
            // "cache_usebean2" for row 2.
            CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
            this.getPageCache().put("cache_usebean" + rowIndex, (String) returnData);
            // Setting e_creditlimit goes through normal change handling, so the guarantee step in
            // propertyChanged runs. Amount and currency are set without change events.
            this.getModel().setValue("e_creditlimit", res.getCreditLimitId(), rowIndex);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_creditamt", res.getExchangeAmt(), rowIndex);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_creditcurrency", res.getTargetCurrencyId(), rowIndex);
        }
    }

    /**
     * 授信必填性校验
     */
    private String creditLimitParamsCheck(int rowIndex) {
        // Messages are appended with no separator. When nothing is missing, the result is the
        // empty string, which lets the pick go on.
        StringBuilder message = new StringBuilder();
        DynamicObject bizBill = this.getModel().getDataEntity();
        BizResourceFactory bizResourceFactory = new BizResourceFactory();
        // The wording of most messages depends on the bill's datasource value.
        AbstractBizResource bizResource = bizResourceFactory.getBizResource(bizBill.getString("datasource"));

        if (EmptyUtil.isEmpty(this.getModel().getValue("finproduct"))) {    // 金融品种
            message.append(bizResource.getCbFinancingTypeNotNull());
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("e_bank"))) {    // 银行成员
            message.append(ResManager.loadKDString("\u94f6\u884c\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002", "InitBillBankCreditLimitEdit_1", "tmc-cfm-formplugin", new Object[0]));
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("currency"))) {    // 币种
            message.append(bizResource.getCbCurrencyNotNull());
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("startdate"))) {    // 起始日期
            message.append(bizResource.getInbStartdateNotNull());
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("enddate"))) {    // 到期日
            message.append(bizResource.getInbEnddateNotNull());
        }

        // 授信占用金额
        if (EmptyUtil.isEmpty(this.getModel().getValue("e_shareamount", rowIndex))) {
            // The share amount is the only check read from the given syndicate row. The others are
            // read without a row index.
            message.append(bizResource.getLbCreditamountCheckNull());
        }

        return message.toString();
    }

    /**
     * 管理行信息自动取授信中的授信银行
     */
    private void setManageBankInfo() {
        // An empty entry gets one row first, so row 0 always exists below.
        if (this.getModel().getEntryRowCount("banksyndicate_entry") == 0) {
            this.getModel().createNewEntryRow("banksyndicate_entry");
        }

        int entryRowCount = this.getModel().getEntryRowCount("banksyndicate_entry");
        // The first row with the manage-bank role takes the creditor as its bank and is locked. No
        // other row is touched.
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            if (MANAGE_BANK.equals(this.getModel().getValue("e_bankrole", rowIndex))) {
                this.getModel().setValue("e_bank", this.getModel().getValue("creditor"), rowIndex);
                this.enableManageBank();
                return;
            }
        }
        // If no row has the role, row 0 takes it, replacing any role it had. With two rows and no
        // manage bank, row 0 becomes the manage bank.
        this.getModel().setValue("e_bankrole", MANAGE_BANK, 0);
        this.getModel().setValue("e_bank", this.getModel().getValue("creditor"), 0);
        this.enableManageBank();
    }

    /**
     * 管理行字段管控
     */
    private void enableManageBank() {
        // Locks role and bank on the first manage-bank row only, and only under SL. The method
        // never enables fields, so other rows keep their state.
        if (BizTypeEnum.SL.getValue().equals(this.getModel().getValue("loantype"))) {
            int entryRowCount = this.getModel().getEntryRowCount("banksyndicate_entry");
            for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
                if (MANAGE_BANK.equals(this.getModel().getValue("e_bankrole", rowIndex))) {
                    this.getView().setEnable(false, rowIndex, "e_bankrole", "e_bank");
                    break;
                }
            }
        }
    }

    /**
     * 回填已经占用的授信值
     */
    private void controlCreditLimit() {
        Long loanContractId = (Long) this.getModel().getValue("loancontractid");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("banksyndicate_entry");
        // Runs only for SL bills that have a contract id and syndicate rows. Otherwise no
        // credit-use lookup is made.
        if (BizTypeEnum.SL.getValue().equals(this.getModel().getValue("loantype")) && !EmptyUtil.isEmpty(loanContractId) && !EmptyUtil.isEmpty(entryEntity)) {
            DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse", "id,realamt,creditratio,currency,sourcebillid,sourcebillentryid",
                    new QFilter[]{
                        new QFilter("sourcebillid", "=", loanContractId),
                        new QFilter("sourcetype", "=", "cfm_loancontractbill")});
            int bankEntryCount = this.getModel().getEntryRowCount("banksyndicate_entry");
            Map<Long, Integer> rowMap = new HashMap<>();
            for (int i = 0; i < bankEntryCount; i++) {
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("e_creditlimit", i))) {
                    // Maps bankentryid to row only for rows that already have a limit. If two rows
                    // share an id, the later row wins.
                    rowMap.put((Long) this.getModel().getValue("bankentryid", i), i);
                }
            }
            for (DynamicObject creditUse : creditUses) {
                long billEntryId = creditUse.getLong("sourcebillentryid");
                // Example: row 1 has bankentryid 500, and a credit use with sourcebillentryid 500
                // and realamt 1000 sets row 1's e_creditamt to 1000 and its currency to that use's
                // currency. A use with no matching row is skipped.
                Integer rowIndex = rowMap.get(billEntryId);
                if (rowIndex != null) {
                    // 按授信使用记录回填授信金额和币种
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_creditamt", creditUse.getBigDecimal("realamt"), rowIndex);
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_creditcurrency", creditUse.getDynamicObject("currency"), rowIndex);
                }
            }
        }
    }
}

/*
 * Sets up the creditor picker on a loan application, where the creditor type decides which list is
 * opened. The picker keeps its display text in textcreditor and the picked id in creditor. After
 * the base class builds the list filters, inner units are narrowed to exclude the bill's own
 * company, and settlement centres are narrowed to those with an enabled settlement-centre setting.
 */
package kd.tmc.cfm.formplugin.apply;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.formplugin.bill.AbstractMultCateTextF7Plugin;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 贷款申请单债权人文本类F7的控制
 */
public class LoanApplyCreditorEditPlugin extends AbstractMultCateTextF7Plugin {

    @Override
    protected String getTypePropName() {
        return "creditortype";
    }

    @Override
    protected String getTextPropName() {
        return "textcreditor";
    }

    @Override
    protected String getIdPropName() {
        return "creditor";
    }

    /**
     * Reads settlecenter from every ifm_settcentersetting record whose usestatus is true. An empty
     * list is returned when none match.
     */
    public static List<Long> getSettleCenterIds(){
        List<Long> settleCenterIds = new ArrayList<>(10);
        QFilter qFilter = new QFilter("usestatus", "=", Boolean.TRUE);
        DynamicObjectCollection settleCenters = QueryServiceHelper.query("ifm_settcentersetting", "settlecenter", qFilter.toArray());
        if(EmptyUtil.isNoEmpty(settleCenters)){
            settleCenterIds = settleCenters.stream().map(r -> r.getLong("settlecenter")).collect(Collectors.toList());
        }
        return settleCenterIds;
    }

    @Override
    protected void addCustomFilter(String type, ListShowParameter lsp) {
        // Extra filters are appended to the list the base class has already filled.
        super.addCustomFilter(type,lsp);

        List<QFilter> lspQFilter = lsp.getListFilterParameter().getQFilters();

        if(CreditorTypeEnum.INNERUNIT.getValue().equals(type)){
            DynamicObject company = (DynamicObject)this.getModel().getValue("company");
            if (null != company) {
                // An inner-unit creditor cannot be the applying company itself. No filter is added
                // until a company is chosen.
                lspQFilter.add(new QFilter("id", "!=", company.getPkValue()));
            }
        } else if(CreditorTypeEnum.SETTLECENTER.getValue().equals(type)){
            lspQFilter.add(new QFilter("id", "in", getSettleCenterIds()));
        }

    }
}

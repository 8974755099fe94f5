/*
 * Adds filtering and navigation to the letter-of-guarantee column of an entry grid.
 * registerListener attaches this plugin to the grid's hyperlink clicks and to the F7 picker of the
 * letterofguarantee field, so both handlers depend on it running first. The F7 list is narrowed to
 * audited, registered financing letters whose beneficiary entries include the bill's debtor.
 * Letters already chosen on other rows are left out. Clicking a filled cell opens that letter
 * read-only in a new main tab.
 */
package kd.tmc.cfm.formplugin.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 保函/备用信使用
 */
public class LetterOfGuaUseBizEntryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each listener is attached only when its control exists on the current form, so forms
        // without the grid or the field still load.
        EntryGrid letterOfGuaGird = this.getView().getControl("entry_letterofgua");
        if (letterOfGuaGird != null) {
            letterOfGuaGird.addHyperClickListener(this);
        }
        BasedataEdit letterOfGua = this.getView().getControl("letterofguarantee");
        if (letterOfGua != null) {
            letterOfGua.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 保函/备用信F7选择事件添加过滤条件
     * @param evt F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();

        // Only this field's picker is filtered; F7 events from other basedata fields pass through
        // unchanged.
        if (!key.equals("letterofguarantee")) {
            return;
        }
        // The debtor property name is resolved per entity type through GuaranteeUseHelper. When no
        // debtor is set the method returns before adding any filter, so the picker opens with its
        // default list.
        DynamicObject debtorDo = (DynamicObject) getModel().getValue(GuaranteeUseHelper.getBizPropName(getModel().getDataEntityType().getName(), "debtor"));
        if(EmptyUtil.isEmpty(debtorDo)){
            return;
        }
        // 已审核、已登记的融资类保函，且受益人包含债务人
        QFilter logQF = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("bizstatus", "=", "registered")
                .and("guaranteetype.guaranteeprop", "=", "finacing")
                .and("entryentity.e_beneficiary", "in", debtorDo.getPkValue());
        DynamicObjectCollection logCol = getModel().getEntryEntity("entry_letterofgua");

        // The current row's letter is read so it can be kept out of the exclusion list and
        // preselected in the picker.
        int currIdx = getModel().getEntryCurrentRowIndex("entry_letterofgua");

        DynamicObject letterOfGuarantee = (DynamicObject) getModel().getValue("letterofguarantee", currIdx);

        if (EmptyUtil.isNoEmpty(logCol)) {
            // 排除其他分录行已选的保函
            List<Long> logIds = new ArrayList<>(logCol.size());
            // Example: rows hold letters 10, 20 and an empty cell, and the current row holds 20.
            // Then logIds is [10], so 20 stays selectable. If the current row is empty, both 10
            // and 20 are excluded.
            for (DynamicObject log : logCol) {
                DynamicObject letterOfGua = log.getDynamicObject("letterofguarantee");
                if (letterOfGua != null && (letterOfGuarantee == null || letterOfGuarantee.getLong("id") != letterOfGua.getLong("id"))) {
                    logIds.add(letterOfGua.getLong("id"));
                }
            }
            // A "not in" with an empty list is never added, which keeps the filter valid when no
            // other row has a letter.
            if (EmptyUtil.isNoEmpty(logIds)) {
                logQF.and(new QFilter("id", "not in", logIds));
            }
        }

        // The cast assumes the F7 opens as a list form, which is what ListShowParameter
        // represents.
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        if (letterOfGuarantee != null) {
            showParam.setSelectedRow(letterOfGuarantee.getPkValue());
        }
        // The condition is appended to the filters already on the list, so existing platform
        // filters still apply.
        showParam.getListFilterParameter().getQFilters().add(logQF);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Clicks in any column other than letterofguarantee, and clicks on an empty cell, do
        // nothing.
        int rowIdx = evt.getRowIndex();
        String fieldName = evt.getFieldName();

        if ("letterofguarantee".equals(fieldName)) {
            DynamicObject letterOfGua = (DynamicObject) getModel().getValue("letterofguarantee", rowIdx);
            if (letterOfGua != null) {
                BillShowParameter param = new BillShowParameter();
                param.setFormId("gm_letterofguarantee");
                param.setPkId(letterOfGua.getPkValue());
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Both the bill status and the operation status are set to VIEW, so the letter
                // opens read-only.
                param.setBillStatus(BillOperationStatus.VIEW);
                param.setStatus(OperationStatus.VIEW);
                getView().showForm(param);
            }
        }
    }
}

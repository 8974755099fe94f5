/*
 * Helpers for bill list and form plugins. A hyperlink click on a bill list is traced to the
 * payment bills (cas_paybill) whose entries name the clicked bill as their source. The clicked
 * row's key is resolved first, then the matching payment ids are queried, and finally either one
 * bill or a filtered list is opened. Separately, the unlocked payment amount is computed on a data
 * model, and list column visibility is read from bit flags in the list's field configuration.
 */
package kd.tmc.cfm.formplugin.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 单据FormHelper
 */
public class CfmFormHelper {

    public static final Log logger = LogFactory.getLog(CfmFormHelper.class);

    public static void showPayBillList(HyperLinkClickArgs args, IFormView view) {
        // The default hyperlink handling is cancelled before any lookup, so it stays cancelled
        // even when no row id is found and nothing opens.
        args.setCancel(true);
        Object selectedId = getSelectedRowId(args);
        if (null == selectedId) {
            return;
        }
        QFilter filter = new QFilter("entry.e_sourcebillid", "=", selectedId);
        //获取付款单ID
        List<Object> payIds = QueryServiceHelper.queryPrimaryKeys("cas_paybill", new QFilter[] {filter}, "createtime desc", -1);
        // Duplicate ids are removed before counting, because the count decides between the detail
        // page and the list.
        showTargetBills(view, payIds.stream().distinct().collect(Collectors.toList()));
    }

    /**
     * @description 获取被选中行的单据Id
     * @param args HyperLinkClickArgs
     * @return Object 选中行的单据Id
     */
    private static Object getSelectedRowId(HyperLinkClickArgs args) {
        // The event source must be a BillList. Only the selected row whose row key equals the
        // clicked row index counts, and null comes back when nothing is selected or no selected
        // row matches.
        int rowIndex = args.getRowIndex();
        HyperLinkClickEvent event = args.getHyperLinkClickEvent();
        BillList billList = (BillList)event.getSource();
        ListSelectedRowCollection currentSelectedRowInfo = billList.getSelectedRows();
        if (EmptyUtil.isEmpty(currentSelectedRowInfo)) {
            return null;
        }
        List<Object> selectedIds = currentSelectedRowInfo.stream().filter(r -> rowIndex == r.getRowKey())
                .map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(selectedIds)){
            return null;
        }
        return selectedIds.get(0);

    }

    /**
     * @description 展示目标单据(付款单详情页或付款单单据列表)
     * @param view IFormView 视图
     * @param payIds List<Object> 付款单id(数量为1展示单据详情页,否则展示单据列表)
     */
    private static void showTargetBills(IFormView view, List<Object> payIds){
        // An empty id list is not treated separately: it falls through to the list view, filtered
        // on an empty id set.
        if (EmptyUtil.isNoEmpty(payIds) && payIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            // 显示付款单详情页
            showParameter.setPkId(payIds.get(0));
            showParameter.setFormId("cas_paybill");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            view.showForm(showParameter);
            return;
        }

        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("cas_paybill");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", payIds));
        // The list is opened with the custom parameter isTrack set to true.
        parameter.setCustomParam("isTrack", true);
        view.showForm(parameter);
    }

    public static void setUnlockPayAmt(IDataModel model, String amoutProp){
        // Models without an unlockpayamt property are left untouched.
        if(!model.getDataEntity().containsProperty("unlockpayamt")){
            return;
        }
        BigDecimal payAmt = Optional.ofNullable((BigDecimal)model.getValue(amoutProp)).orElse(BigDecimal.ZERO);
        BigDecimal lockPayAmt = Optional.ofNullable((BigDecimal)model.getValue("lockpayamt")).orElse(BigDecimal.ZERO);
        // Missing values count as zero, so pay 100 with lock 30 gives 70.
        BigDecimal unlockAmt = payAmt.subtract(lockPayAmt);
        String entityName = model.getDataEntityType().getName();
        // The Boolean casts unbox, so these bills are expected to carry isrelcash, and interest
        // bills also combineinst.
        if("cfm_repaymentbill".equals(entityName) && !(Boolean)model.getValue("isrelcash")){
            unlockAmt = BigDecimal.ZERO;
        }
        if("cfm_interestbill".equals(entityName) && ((Boolean)model.getValue("combineinst") ||
                !(Boolean)model.getValue("isrelcash") ||
                InterestbillctgEnum.isPrePayint((String)model.getValue("instbillctg")))){
            unlockAmt = BigDecimal.ZERO;
        }
        // A negative difference is stored as zero, so pay 100 with lock 120 gives 0 rather than
        // -20.
        TmcViewInputHelper.setValWithoutDataChanged(model, "unlockpayamt",
                unlockAmt.compareTo(BigDecimal.ZERO) > 0 ? unlockAmt : BigDecimal.ZERO);
    }

    // 判断列表字段是否可见（二进制位与操作）
    public static boolean getListColumnVisible(BillList billList, String field) {
        // 单据列表标准字段配置中的可见性配置
        final List<Map<String, Object>> list = billList.getListFieldsControlColumns();
        // 列表是否为选择状态
        final boolean isLookUp = billList.getContext() != null && billList.getContext().isLookup();
        // 单据展示是否为列表形式
        final boolean isList = billList.getView().getFormShowParameter() instanceof ListShowParameter;
        // 字段对应的配置
        final Optional<Map<String, Object>> fieldConfig = list.stream().filter(o -> field.equals(o.get("listFieldKey"))).findFirst();
        // A field with no entry in the list field configuration is reported as hidden.
        if(fieldConfig.isPresent()){
            final Map<String, Object> map = fieldConfig.get();
            return getColumnVisible(isList, isLookUp, (Integer) map.get("visible"));
        }else {
            return false;
        }
    }

    // 按展示形式取可见性配置中的对应位：非列表取第4位，列表选择状态取第2位，否则取第1位
    public static boolean getColumnVisible(boolean isList, boolean isLookUp, int visibleValue) {
        int mask;
        byte shift;
        if (!isList) {
            mask = 8;
            shift = 3;
        } else {
            mask = isLookUp ? 2 : 1;
            shift = 1;
        }

        int ret = visibleValue & mask;
        // A masked bit above shift sits at a higher position and is shifted down to 1. Bit 1
        // already equals 1, and 1 > 1 fails, so it is kept unshifted. For example, visible 5
        // (binary 101) gives 5&8=0 (hidden) on a non-list form, 5&1=1 (shown) in a plain list, and
        // 5&2=0 (hidden) in lookup.
        int bitVisibile = ret > shift ? ret >> shift : ret;
        return bitVisibile == 1;

    }

}

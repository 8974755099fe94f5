/*
 * The batch interest bill forms (cfm_intbill_batch_b, _e, _invest, _bond, cfm_intbill_batch_loan,
 * ifm_intbill_batch_loan, and the pre-interest cfm_intbill_batch_pre_b and cfm_intbill_batch_pre).
 * A new bill gets one "entry" row per loan bill whose interest the navigation dialog computed
 * (navparam "calcIntResult", a JSON map of loan bill id to its interest).
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.tmc.cfm.common.helper.FormParameterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class IntBillBatchEdit extends AbstractIntBillBatchEdit {

    @Override
    protected void loadIntDetail() {
        JSONObject navParam = JSON.parseObject(getView().getFormShowParameter().getCustomParams().get("navparam").toString());
        JSONObject calcIntResult = JSON.parseObject(navParam.getString("calcIntResult"));
        if (calcIntResult == null) {
            return;
        }
        String loanEntity = "ifm_intbill_batch_loan".equals(getParentFormId()) ? "ifm_loanbill" : "cfm_loanbill";
        IDataModel model = getModel();
        DataEntityPropertyCollection entryProps = FormParameterHelper.getDataEntityProperties(model, "entry");
        for (Map.Entry<?, ?> result : calcIntResult.entrySet()) {
            DynamicObject loanBill = TmcDataServiceHelper.loadSingle(Long.valueOf(result.getKey().toString()), loanEntity);
            JSONObject intInfo = (JSONObject) result.getValue();
            int row = model.createNewEntryRow("entry");
            model.setValue("loanbillid", loanBill.getPkValue(), row);
            model.setValue("loannum", loanBill.getString("billno"), row);
            model.setValue("currency", loanBill.getDynamicObject("currency"), row);
            if (entryProps.containsKey("loancurrency")) {
                model.setValue("loancurrency", loanBill.getDynamicObject("currency"), row);
            }
            model.setValue("interestamt", intInfo.getBigDecimal("amount"), row);
            model.setValue("intdetail_tag", intInfo.toJSONString(), row);
        }
    }

    @Override
    protected String getEntityName() {
        return getView().getEntityId();
    }
}

/*
 * Handles the toolbar of a business-confirmation bill. It refreshes the form after a successful
 * "businessconfirm" operation and drives the return flow. The return button opens the
 * cfm_confirm_back form without blocking, passing the bill id and entity id. When that form closes
 * with data, closedCallBack reloads the bill, writes the returned reason and runs the "back"
 * operation, then shows either the collected errors or a success message and refreshes. The
 * callback action id equals the form id, which links the two halves of the flow.
 */
package kd.tmc.cfm.formplugin.confirm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BusinessConfirmPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only clicks from the "toolbarap" toolbar reach itemClick; without this registration the
        // return button would do nothing.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_returnback".equals(itemKey)){
            backOp();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A refresh happens only for "businessconfirm" with a non-empty, successful result, so a
        // failed confirm leaves the form as it was.
        if ("businessconfirm".equals(operateKey) && !EmptyUtil.isEmpty(operationResult) &&  operationResult.isSuccess()){
            this.getView().invokeOperation("refresh");
        }
    }

    //退回功能
    private void backOp(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cfm_confirm_back");
        // The child form receives the current bill id and the entity id under the key
        // "businesstype", and it returns the same "billid" along with a "reason".
        showParameter.setCustomParam("billid",this.getModel().getValue("id"));
        showParameter.setCustomParam("businesstype",this.getView().getEntityId());
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        // The close callback's action id "cfm_confirm_back" is what closedCallBack matches on.
        // Changing one without the other would stop the return from ever running.
        showParameter.setCloseCallBack(new CloseCallBack(this,"cfm_confirm_back"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if("cfm_confirm_back".equals(e.getActionId())) {
            Map<String, Object> data = (Map)e.getReturnData();
            // Null return data means the child form closed without confirming, so nothing happens.
            if (null != data) {
                String entityName = this.getView().getEntityId();
                // The bill is loaded fresh from the database by the returned id, not taken from
                // the open form. An empty result means it was deleted in the meantime.
                DynamicObject[] load = BusinessDataServiceHelper.load(new Object[]{data.get("billid")}, MetadataServiceHelper.getDataEntityType(entityName));
                if (EmptyUtil.isEmpty(load)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("操作的数据已被删除，请检查。", "BusinessConfirmPlugin_0", "tmc-cfm-formplugin", new Object[0]));
                    return;
                }
                for (DynamicObject dynamicObject:load){
                    // String.valueOf turns a missing reason into the text "null" rather than
                    // leaving the field empty.
                    dynamicObject.set("returnreason", String.valueOf(data.get("reason")));
                }
                OperationResult result = OperationServiceHelper.executeOperate("back", entityName, load, OperateOption.create());
                List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
                // On failure, the individual error and validation messages are joined with line
                // breaks. If there are none, the result's overall message is shown instead.
                if (!result.isSuccess()) {
                    List<String> errorMessages = new ArrayList<>(errorInfos.size());
                    for (IOperateInfo iOperateInfo : errorInfos) {
                        errorMessages.add(iOperateInfo.getMessage());
                    }

                    if (!errorMessages.isEmpty()) {
                        this.getView().showErrorNotification(String.join("\n", errorMessages));
                    } else {
                        this.getView().showErrorNotification(result.getMessage());
                    }
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("退回成功。","BusinessConfirmPlugin_1","tmc-cfm-formplugin",new Object[0]));
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: running an operation on records of the stand-in store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entityId, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(operateKey, entityId, objs, option);
    }
}

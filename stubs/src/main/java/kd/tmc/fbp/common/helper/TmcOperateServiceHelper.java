/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: running an operation on records of an entity. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(operateKey, entityName, objs, option);
    }
}

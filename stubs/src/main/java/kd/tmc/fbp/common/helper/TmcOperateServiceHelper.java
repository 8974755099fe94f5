/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: running an operation on records of an entity. */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(operateKey, entityName, objs, option);
    }

    /** The operation on the stored records of the pks (missing ones are left out). */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
        return execOperate(operateKey, entityName, Arrays.stream(pks).map(pk -> Store.loadCopy(entityName, pk))
                .filter(Objects::nonNull).toArray(DynamicObject[]::new), option);
    }
}

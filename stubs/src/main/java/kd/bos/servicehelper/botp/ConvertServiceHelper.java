/* Stand-in for the host platform (kd.bos), written from this project's callers: pushing bills to another entity by the convert rule between them, and saving the targets. */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Convert;

public class ConvertServiceHelper {

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        OperationResult saved = Convert.pushAndSave(args.getSourceEntityNumber(), args.getTargetEntityNumber(),
                args.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray());
        ConvertOperationResult result = new ConvertOperationResult();
        result.setSuccess(saved.isSuccess());
        result.setMessage(saved.getMessage());
        result.getSuccessPkIds().addAll(saved.getSuccessPkIds());
        return result;
    }
}

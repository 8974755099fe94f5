/* Stand-in for the host platform (kd.bos), written from this project's callers: pushing bills to another entity by the convert rule between them, to show the targets (a bill form opens each by its pk, new and unsaved) or to save them. */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Convert;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        return result(Convert.pushToShow(args.getSourceEntityNumber(), args.getTargetEntityNumber(), sourceIds(args)));
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        return result(Convert.pushAndSave(args.getSourceEntityNumber(), args.getTargetEntityNumber(), sourceIds(args)));
    }

    private static Object[] sourceIds(PushArgs args) {
        return args.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    private static ConvertOperationResult result(OperationResult done) {
        ConvertOperationResult result = new ConvertOperationResult();
        result.setSuccess(done.isSuccess());
        result.setMessage(done.getMessage());
        result.getSuccessPkIds().addAll(done.getSuccessPkIds());
        return result;
    }
}

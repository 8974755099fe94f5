/* Stand-in for the host platform (kd.bos), written from this project's callers: the outcome of a push: success and the pks of the target bills it built (saved by a push-and-save). */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {

    public Set<Object> getTargetBillIds() {
        return new LinkedHashSet<>(getSuccessPkIds());
    }
}

/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: a business error of the treasury helpers, shown to the user. */
package kd.tmc.fbp.common.exception;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;

public class TmcBizException extends KDBizException {

    public TmcBizException(String message) {
        super(message);
    }

    /** An error of the code; its message is the first argument. */
    public TmcBizException(TmcErrorCode code, Object... args) {
        super(args.length == 0 ? code.name() : String.valueOf(args[0]));
    }
}

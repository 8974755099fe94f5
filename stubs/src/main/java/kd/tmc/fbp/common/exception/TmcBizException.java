/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: a business error of the treasury helpers, shown to the user. */
package kd.tmc.fbp.common.exception;

import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {

    public TmcBizException(String message) {
        super(message);
    }
}

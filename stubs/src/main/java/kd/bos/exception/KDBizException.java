/* Stand-in for the host platform (kd.bos), written from this project's callers: a business error shown to the user. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}

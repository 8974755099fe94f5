/* Stand-in for the host platform (kd.bos), written from this project's callers: the checks an operation ran; the stand-in's operations fail only on their checks. */
package kd.bos.entity.validate;

public class ValidateResultCollection {

    private final boolean success;

    public ValidateResultCollection(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}

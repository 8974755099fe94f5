/* Stand-in for the host platform (kd.bos), written from this project's callers: one error or validation message of an operation. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}

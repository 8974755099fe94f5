/* Stand-in for the host platform (kd.bos), written from this project's callers: an operation, as plug-ins see the source of its events. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {

    public abstract String getOperateKey();

    public abstract OperateOption getOption();
}

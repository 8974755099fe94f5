/* Stand-in for the host platform (kd.bos), written from this project's callers: an operation run from a form, as the source of the operation events. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    private final String operateKey;
    private final OperateOption option;

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    @Override
    public String getOperateKey() {
        return operateKey;
    }

    @Override
    public OperateOption getOption() {
        return option;
    }
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: the target bills a convert has built. */
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {

    private final ExtendedDataEntitySet targets;

    public AfterConvertEventArgs(ExtendedDataEntitySet targets) {
        this.targets = targets;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targets;
    }
}

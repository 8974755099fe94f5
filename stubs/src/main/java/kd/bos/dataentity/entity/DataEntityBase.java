/* Stand-in for the host platform (kd.bos), written from this project's callers: the base of data entities. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}

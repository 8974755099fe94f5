/* Stand-in for the host platform (kd.bos), written from this project's callers: a bill in a set of bills, with its place. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int billIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int billIndex) {
        this.dataEntity = dataEntity;
        this.billIndex = billIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getBillIndex() {
        return billIndex;
    }
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: an entry (or sub-entry) of an entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {

    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    /** The type of this entry's rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}

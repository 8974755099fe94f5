/* Stand-in for the host platform (kd.bos), written from this project's callers: the type of a header or an entry row. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propName) {
        return properties.get(propName);
    }

    public void registerProperty(IDataEntityProperty prop) {
        properties.add(prop);
        if (prop instanceof EntryProp) {
            ((EntryProp) prop).getDynamicCollectionItemPropertyType().parent = this;
        }
    }

    /** The type that holds this entry type (null for a header). */
    public DynamicObjectType getParent() {
        return parent;
    }

    /** This type's entry property of the given name, searched through sub-entries too. */
    public EntryProp findEntry(String entryName) {
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                EntryProp entry = (EntryProp) p;
                if (entry.getName().equals(entryName)) {
                    return entry;
                }
                EntryProp sub = entry.getDynamicCollectionItemPropertyType().findEntry(entryName);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /** The entry whose rows hold the field, or null when the field belongs to this type itself (or is unknown). */
    public EntryProp findEntryOfField(String fieldName) {
        if (properties.containsKey(fieldName)) {
            return null;
        }
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                EntryProp entry = (EntryProp) p;
                DynamicObjectType rowType = entry.getDynamicCollectionItemPropertyType();
                if (rowType.getProperties().containsKey(fieldName)) {
                    return entry;
                }
                EntryProp sub = rowType.findEntryOfField(fieldName);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }
}

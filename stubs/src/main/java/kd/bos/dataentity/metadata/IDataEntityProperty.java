/* Stand-in for the host platform (kd.bos), written from this project's callers: a property of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The caption of the property; its name when the metadata gives none. */
    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}

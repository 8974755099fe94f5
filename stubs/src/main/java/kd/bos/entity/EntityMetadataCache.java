/* Stand-in for the host platform (kd.bos), written from this project's callers: entity types by entity id (or by the id of a form of the entity), read from the metadata. */
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityId) {
        return Meta.entity(Meta.hasEntity(entityId) ? entityId : Meta.form(entityId).entityId);
    }
}

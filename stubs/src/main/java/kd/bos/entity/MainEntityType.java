/* Stand-in for the host platform (kd.bos), written from this project's callers: the header type of an entity, with its table alias and main org field. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String alias;
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The field that holds the bill's main org, "" when the entity has none. */
    public String getMainOrg() {
        return mainOrg == null ? "" : mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: whether a stored record of any entity points to a base data record (a basedata field of its header or entries holds it). */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entityId, Object pk) {
        for (MainEntityType type : Meta.entities()) {
            for (String path : refPaths(type, entityId, "")) {
                if (!Query.find(type.getName(), new QFilter[]{new QFilter(path, "=", pk)}).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> refPaths(DynamicObjectType type, String entityId, String prefix) {
        List<String> paths = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                paths.addAll(refPaths(((EntryProp) p).getDynamicCollectionItemPropertyType(), entityId, prefix + p.getName() + "."));
            } else if (p instanceof FieldProp && entityId.equals(((FieldProp) p).getBaseEntityId())) {
                paths.add(prefix + p.getName());
            }
        }
        return paths;
    }
}

/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: reads the rows of a bill list, one
 * page at a time, from the stand-in store: the records of its entity that pass its filters, with its columns.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class ListDataProvider {

    /** The list the provider reads for (its entity, columns and filters), set by the list that uses it. */
    MainEntityType entityType;
    final List<ListField> listFields = new ArrayList<>();
    QFilter[] filters = new QFilter[0];

    /** The rows start .. start+limit-1 of the list, as copies of the stored records. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection(entityType, null);
        List<DynamicObject> found = Query.find(entityType.getName(), filters);
        for (int i = start; i < Math.min(found.size(), start + limit); i++) {
            page.add(Store.copy(found.get(i)));
        }
        return page;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}

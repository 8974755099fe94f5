/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: reads the rows of a bill list, one
 * page at a time, from the stand-in store: copies of the records of the rows its list read, with its columns.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.standin.Store;

public class ListDataProvider {

    /** The list the provider reads for (its entity, columns and the pks of its rows), set by the list that uses it. */
    MainEntityType entityType;
    final List<ListField> listFields = new ArrayList<>();
    List<Object> rows = new ArrayList<>();

    /** The rows start .. start+limit-1 of the list, as copies of the stored records. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection(entityType, null);
        for (int i = start; i < Math.min(rows.size(), start + limit); i++) {
            page.add(Store.loadCopy(entityType.getName(), rows.get(i)));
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

/* Stand-in for the host platform (kd.bos), written from this project's callers: rows of values by field, for batchCreateNewEntryRow. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a field; the values given, if any, are not used (rows carry them, in field order). */
    public TableValueSetter addField(String field, Object... values) {
        fields.add(field);
        return this;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}

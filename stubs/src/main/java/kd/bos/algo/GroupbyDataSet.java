/* Stand-in for the host platform (kd.bos), written from this project's callers: a DataSet grouped by fields, with aggregates. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
    private final String[] groupFields;
    private final List<String> counts = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] groupFields) {
        this.groupFields = groupFields;
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : groupFields) {
                key.add(row.get(f));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
    }

    /** Adds the number of rows of each group, as field "count". */
    public GroupbyDataSet count() {
        counts.add("count");
        return this;
    }

    /** One row per group: the group fields and the aggregates. */
    public DataSet finish() {
        List<Row> out = new ArrayList<>();
        groups.forEach((key, rows) -> {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < groupFields.length; i++) {
                values.put(groupFields[i], key.get(i));
            }
            for (String c : counts) {
                values.put(c, rows.size());
            }
            out.add(new Row(values));
        });
        return new DataSet(out);
    }
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: rows of a query, iterated once, grouped and counted. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** The rows without repeats (equal values in every field). */
    public DataSet distinct() {
        List<Row> unique = new ArrayList<>();
        rows.stream().filter(r -> unique.stream().noneMatch(u -> u.values().equals(r.values()))).forEach(unique::add);
        return new DataSet(unique);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(rows, groupFields);
    }

    @Override
    public void close() {
    }
}

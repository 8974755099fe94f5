/* Stand-in for the host platform (kd.bos), written from this project's callers: the filters of a list about to be read; plug-ins add to them. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private final List<QFilter> qFilters;
    private QFilter mainOrgQFilter;
    private String fieldName;

    public SetFilterEvent(List<QFilter> qFilters, QFilter mainOrgQFilter) {
        this.qFilters = new ArrayList<>(qFilters);
        this.mainOrgQFilter = mainOrgQFilter;
    }

    /** The choices of a filter column (its field, "org.name") about to be read. */
    public SetFilterEvent(String fieldName) {
        this(new ArrayList<>(), null);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    /** Replaces the list's own main org permission filter. */
    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }
}

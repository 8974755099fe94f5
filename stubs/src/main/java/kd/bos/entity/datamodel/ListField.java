/* Stand-in for the host platform (kd.bos), written from this project's callers: a column of a bill list. */
package kd.bos.entity.datamodel;

public class ListField {

    private final String fieldName;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}

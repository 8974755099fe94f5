/* Stand-in for the host platform (kd.bos), written from this project's callers: a common (always shown) column of a filter container. */
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}

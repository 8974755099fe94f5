/* Stand-in for the host platform (kd.bos), written from this project's callers: a decimal or amount field (reads 0 when unset). */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
        this(null);
    }

    public DecimalProp(String name) {
        super(name, "decimal");
    }
}

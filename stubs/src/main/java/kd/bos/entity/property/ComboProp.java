/* Stand-in for the host platform (kd.bos), written from this project's callers: a combo (drop-down) field. */
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    public ComboProp(String name) {
        super(name, "combo");
    }
}

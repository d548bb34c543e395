// Stand-in for the platform: a text primary key.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {

    private static final long serialVersionUID = 1L;

    public VarcharProp(String name) {
        super(name);
    }
}

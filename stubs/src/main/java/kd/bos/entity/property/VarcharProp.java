// Stand-in for the platform: a text primary key.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {

    public VarcharProp(String name) {
        super(name);
    }
}

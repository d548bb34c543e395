// Stand-in for the platform: a plain field property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    private static final long serialVersionUID = 1L;

    public FieldProp() {
    }

    public FieldProp(String name) {
        super(name);
    }
}

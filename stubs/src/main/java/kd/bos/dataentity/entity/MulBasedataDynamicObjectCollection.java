// Stand-in for the platform: value of a multi-base-data field; each row holds the referenced data in "fbasedataid".
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        super(type, parent);
    }

    public DynamicObject addBasedata(Object idOrObject) {
        DynamicObject row = addNew();
        row.set("fbasedataid", idOrObject);
        return row;
    }
}

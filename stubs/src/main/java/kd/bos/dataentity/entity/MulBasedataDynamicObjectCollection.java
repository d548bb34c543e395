// Stand-in for the platform: value of a multi-base-data field; each row holds the referenced data in "fbasedataid".
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType type) {
        super(type);
    }

    public DynamicObject addBasedata(Object idOrObject) {
        DynamicObject row = addNew();
        row.set("fbasedataid", idOrObject);
        return row;
    }
}

// Stand-in for the platform: a property of the referenced base data carried along with a base-data field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class RefProp extends DynamicProperty {

    public RefProp(String name) {
        super(name);
    }
}

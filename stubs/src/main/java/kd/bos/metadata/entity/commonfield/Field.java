// Stand-in for the platform: a designer field item (its default value is not kept).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T extends DynamicProperty> extends EntityItem<T> {

    public void setDefaultValue(String defaultValue) {
    }
}

// Stand-in for the platform: a designer field item with its default value (text, as the designer keeps it).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T extends DynamicProperty> extends EntityItem<T> {

    private static final long serialVersionUID = 1L;

    private String defaultValue;

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}

// Stand-in for the platform: an item of designer entity metadata; T is the runtime property it gives the entity.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public abstract class EntityItem<T extends DynamicProperty> {

    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The runtime property of this item. */
    public T createProperty() {
        T p = newProperty();
        p.setDisplayName(new LocaleString(name != null ? name : key));
        return p;
    }

    protected abstract T newProperty();
}

// Stand-in for the platform: an item of designer entity metadata; T is the runtime property it gives the entity.
package kd.bos.metadata.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public abstract class EntityItem<T extends DynamicProperty> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String key;
    private String name;

    public String getId() {
        return id != null ? id : key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The runtime property of this item in entity entityNumber. */
    public T createProperty(String entityNumber) {
        T p = newProperty(entityNumber);
        p.setDisplayName(new LocaleString(name != null ? name : key));
        return p;
    }

    protected abstract T newProperty(String entityNumber);
}

// Stand-in for the platform: a data entity whose values are kept by property. A base-data field holds the referenced
// DynamicObject (set also takes a raw id, loaded when read); "<field>_id" answers its id; dotted names walk references
// (the first row of an entry); entries are DynamicObjectCollections.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.OrmStore;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Object[] values;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (int i = 0; i < values.length; i++) {
            DynamicProperty p = (DynamicProperty) type.getProperties().get(i);
            if (p instanceof MulBasedataProp) {
                values[i] = new MulBasedataDynamicObjectCollection(((MulBasedataProp) p).getDynamicCollectionItemPropertyType());
            } else if (p instanceof EntryProp) {
                values[i] = new DynamicObjectCollection(((EntryProp<?>) p).getDynamicCollectionItemPropertyType());
            } else {
                values[i] = p.getDefaultValue();
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey() != null ? (DynamicProperty) type.getPrimaryKey() : type.getProperty("id");
        return pk == null ? null : values[pk.getOrdinal()];
    }

    public Object get(int index) {
        return get((DynamicProperty) type.getProperties().get(index));
    }

    public Object get(DynamicProperty property) {
        Object value = values[property.getOrdinal()];
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = OrmStore.loadRef(((BasedataProp) property).getBaseEntityId(), value);
            if (ref != null) {
                values[property.getOrdinal()] = ref;
            }
            return ref;
        }
        return value;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        BasedataProp ref = refOfId(name);
        if (ref != null) {
            return ref.idOf(values[ref.getOrdinal()]);
        }
        int dot = name.indexOf('.');
        DynamicProperty head = dot > 0 ? type.getProperty(name.substring(0, dot)) : null;
        if (head != null) {
            String rest = name.substring(dot + 1);
            if (head instanceof BasedataProp && "id".equals(rest)) {
                return ((BasedataProp) head).idOf(values[head.getOrdinal()]);
            }
            Object v = get(head);
            if (v instanceof List) {
                v = ((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0);
            }
            return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
        }
        throw new KDBizException("property " + name + " not found in " + type.getName());
    }

    public void set(int index, Object value) {
        set((DynamicProperty) type.getProperties().get(index), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            p = refOfId(name);
        }
        if (p == null) {
            throw new KDBizException("property " + name + " not found in " + type.getName());
        }
        set(p, value);
    }

    public void set(DynamicProperty property, Object value) {
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = ((BasedataProp) property).idOf(value);
        }
        values[property.getOrdinal()] = value;
    }

    private BasedataProp refOfId(String name) {
        if (name.endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            return p instanceof BasedataProp ? (BasedataProp) p : null;
        }
        return null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || v.toString().trim().isEmpty()) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (int i = 0; i < values.length; i++) {
            Object v = values[i] instanceof DynamicObject ? ((DynamicObject) values[i]).getPkValue() : values[i];
            sb.append(i == 0 ? "" : ", ").append(type.getProperties().get(i).getName()).append('=').append(v);
        }
        return sb.append('}').toString();
    }
}

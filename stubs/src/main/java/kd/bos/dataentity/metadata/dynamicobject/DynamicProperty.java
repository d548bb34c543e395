// Stand-in for the platform: a property of a dynamic type; subclasses say how its value is stored in its column.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private LocaleString displayName;
    private String alias;
    private DynamicObjectType parent;
    private int ordinal = -1;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Column name: f + name unless set. */
    @Override
    public String getAlias() {
        return alias != null ? alias : "f" + name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** Value of the property in a new object. */
    public Object getDefaultValue() {
        return null;
    }

    /** SQL column type with its default, or null when the property has no column of its own. */
    public String getDbType() {
        return null;
    }

    public DataType getAlgoType() {
        return DataType.AnyType;
    }

    public Object toDbValue(Object value) {
        return value;
    }

    public Object fromDbValue(Object value) {
        return value;
    }
}

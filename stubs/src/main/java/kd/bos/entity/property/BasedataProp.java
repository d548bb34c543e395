// Stand-in for the platform: a base-data reference; the column holds the referenced id (long, or text when that entity's key is text).
package kd.bos.entity.property;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;
    private String displayProp = "name";

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public boolean isTextRef() {
        return EntityMetadataCache.isTextPk(baseEntityId);
    }

    @Override
    public String getDbType() {
        return isTextRef() ? "VARCHAR DEFAULT ' '" : "BIGINT DEFAULT 0";
    }

    @Override
    public DataType getAlgoType() {
        return isTextRef() ? DataType.StringType : DataType.LongType;
    }

    /** The id held by a value (a DynamicObject, a raw id or null). */
    public Object idOf(Object value) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (isTextRef()) {
            return id == null || id.toString().trim().isEmpty() ? null : id.toString();
        }
        if (id == null || "".equals(id)) {
            return null;
        }
        long l = id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim());
        return l == 0 ? null : l;
    }

    @Override
    public Object toDbValue(Object value) {
        Object id = idOf(value);
        return id != null ? id : isTextRef() ? " " : 0L;
    }

    @Override
    public Object fromDbValue(Object value) {
        return value instanceof String && ((String) value).trim().isEmpty() ? null : value;
    }
}

// Stand-in for the platform: a long integer field (also the default primary key "id").
package kd.bos.entity.property;

import kd.bos.algo.DataType;

public class LongProp extends FieldProp {

    public LongProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public String getDbType() {
        return "BIGINT DEFAULT 0";
    }

    @Override
    public DataType getAlgoType() {
        return DataType.LongType;
    }

    @Override
    public Object toDbValue(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }
}

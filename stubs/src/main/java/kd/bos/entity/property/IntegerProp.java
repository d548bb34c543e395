// Stand-in for the platform: an integer field.
package kd.bos.entity.property;

import kd.bos.algo.DataType;

public class IntegerProp extends FieldProp {

    public IntegerProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public String getDbType() {
        return "INT DEFAULT 0";
    }

    @Override
    public DataType getAlgoType() {
        return DataType.IntegerType;
    }

    @Override
    public Object toDbValue(Object value) {
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }
}

// Stand-in for the platform: a check-box field.
package kd.bos.entity.property;

import kd.bos.algo.DataType;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public String getDbType() {
        return "BOOLEAN DEFAULT FALSE";
    }

    @Override
    public DataType getAlgoType() {
        return DataType.BooleanType;
    }

    @Override
    public Object toDbValue(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        String s = value == null ? "" : value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}

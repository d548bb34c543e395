// Stand-in for the platform: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class DecimalProp extends FieldProp {

    public DecimalProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public String getDbType() {
        return "DECIMAL(23,10) DEFAULT 0";
    }

    @Override
    public DataType getAlgoType() {
        return DataType.BigDecimalType;
    }

    @Override
    public Object toDbValue(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
    }
}

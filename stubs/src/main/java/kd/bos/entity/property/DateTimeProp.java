// Stand-in for the platform: a date-time field (values are java.util.Date).
package kd.bos.entity.property;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataType;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name) {
        super(name);
    }

    @Override
    public String getDbType() {
        return "TIMESTAMP";
    }

    @Override
    public DataType getAlgoType() {
        return DataType.TimestampType;
    }

    @Override
    public Object toDbValue(Object value) {
        return value instanceof Date && !(value instanceof Timestamp) ? new Timestamp(((Date) value).getTime()) : value;
    }

    @Override
    public Object fromDbValue(Object value) {
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }
}

// Stand-in for the platform: a date field.
package kd.bos.entity.property;

import kd.bos.algo.DataType;

public class DateProp extends DateTimeProp {

    public DateProp(String name) {
        super(name);
    }

    @Override
    public DataType getAlgoType() {
        return DataType.DateType;
    }
}

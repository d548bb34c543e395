// Stand-in for the platform: the create-date field.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {

    public CreateDateProp(String name) {
        super(name);
    }

    @Override
    public Object toDbValue(Object value) {
        return super.toDbValue(value == null ? new java.util.Date() : value);
    }
}

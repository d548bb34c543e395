// Stand-in for the platform: a date-time field item.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateTimeField extends Field<DateTimeProp> {

    @Override
    protected DateTimeProp newProperty() {
        return new DateTimeProp(getKey());
    }
}

// Stand-in for the platform: a date-time field item.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateTimeField extends Field<DateTimeProp> {

    private static final long serialVersionUID = 1L;

    @Override
    protected DateTimeProp newProperty(String entityNumber) {
        return new DateTimeProp(getKey());
    }
}

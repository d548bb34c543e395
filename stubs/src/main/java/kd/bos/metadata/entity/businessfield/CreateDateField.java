// Stand-in for the platform: the create-date field item (filled with the save time when empty).
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.metadata.entity.commonfield.DateTimeField;

public class CreateDateField extends DateTimeField {

    private static final long serialVersionUID = 1L;

    @Override
    protected DateTimeProp newProperty(String entityNumber) {
        return new CreateDateProp(getKey());
    }
}

// Stand-in for the platform: the create-date field item (filled with the save time when empty).
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.metadata.entity.commonfield.DateTimeField;

public class CreateDateField extends DateTimeField {

    @Override
    protected DateTimeProp newProperty() {
        return new CreateDateProp(getKey());
    }
}

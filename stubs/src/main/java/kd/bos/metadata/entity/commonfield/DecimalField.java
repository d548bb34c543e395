// Stand-in for the platform: a decimal field item.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DecimalProp;

public class DecimalField extends Field<DecimalProp> {

    @Override
    protected DecimalProp newProperty() {
        return new DecimalProp(getKey());
    }
}

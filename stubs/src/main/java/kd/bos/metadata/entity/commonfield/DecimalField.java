// Stand-in for the platform: a decimal field item.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DecimalProp;

public class DecimalField extends Field<DecimalProp> {

    private static final long serialVersionUID = 1L;

    @Override
    protected DecimalProp newProperty(String entityNumber) {
        return new DecimalProp(getKey());
    }
}

// Stand-in for the platform: a long integer field item.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.LongProp;

public class BigIntField extends Field<LongProp> {

    @Override
    protected LongProp newProperty() {
        return new LongProp(getKey());
    }
}

// Stand-in for the platform: a long integer field item.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.LongProp;

public class BigIntField extends Field<LongProp> {

    private static final long serialVersionUID = 1L;

    @Override
    protected LongProp newProperty(String entityNumber) {
        return new LongProp(getKey());
    }
}
